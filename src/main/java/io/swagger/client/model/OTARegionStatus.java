package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Installation status of one OTA region
 */
@ApiModel(description = "Installation status of one OTA region")

public class OTARegionStatus {
    @JsonProperty("regionCode")
    private String regionCode = null;

    @JsonProperty("regionDescription")
    private String regionDescription = null;

    @JsonProperty("mapInstallationDetails")
    private List<MapInstallationDetails> mapInstallationDetails = new ArrayList<MapInstallationDetails>();


    public OTARegionStatus regionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    /**
     * Region code
     * @return regionCode
     **/
    @ApiModelProperty(example = "null", value = "Region code")
    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public OTARegionStatus regionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
        return this;
    }

    /**
     * textual representation of the region code in given locale
     * @return regionDescription
     **/
    @ApiModelProperty(example = "null", value = "textual representation of the region code in given locale")
    public String getRegionDescription() {
        return regionDescription;
    }

    public void setRegionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
    }

    public OTARegionStatus mapInstallationDetails(List<MapInstallationDetails> mapInstallationDetails) {
        this.mapInstallationDetails = mapInstallationDetails;
        return this;
    }

    public OTARegionStatus addMapInstallationDetailsItem(MapInstallationDetails mapInstallationDetailsItem) {
        this.mapInstallationDetails.add(mapInstallationDetailsItem);
        return this;
    }

    /**
     * Installation details of all map data of the region
     * @return mapInstallationDetails
     **/
    @ApiModelProperty(example = "null", value = "Installation details of all map data of the region")
    public List<MapInstallationDetails> getMapInstallationDetails() {
        return mapInstallationDetails;
    }

    public void setMapInstallationDetails(List<MapInstallationDetails> mapInstallationDetails) {
        this.mapInstallationDetails = mapInstallationDetails;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OTARegionStatus oTARegionStatus = (OTARegionStatus) o;
        return Objects.equals(this.regionCode, oTARegionStatus.regionCode) &&
            Objects.equals(this.regionDescription, oTARegionStatus.regionDescription) &&
            Objects.equals(this.mapInstallationDetails, oTARegionStatus.mapInstallationDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionCode, regionDescription, mapInstallationDetails);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class OTARegionStatus {\n");

        sb.append("    regionCode: ").append(toIndentedString(regionCode)).append("\n");
        sb.append("    regionDescription: ").append(toIndentedString(regionDescription)).append("\n");
        sb.append("    mapInstallationDetails: ").append(toIndentedString(mapInstallationDetails)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
