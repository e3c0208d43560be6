/*
 * Groups, for one region, its code and description with a list of per-map-type installation
 * details, as a Jackson-bound bean. The list starts empty, so addMapInstallationDetailsItem works
 * on a new instance, while the fluent list method and the setter replace the list reference
 * outright. Equality, hashing and the text form cover the same three fields.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Installation status for map data of a given region
 */
@ApiModel(description = "Installation status for map data of a given region")

public class MapStatus {
    @JsonProperty("regionCode")
    private String regionCode = null;

    @JsonProperty("regionDescription")
    private String regionDescription = null;

    /**
     * Starts as an empty ArrayList rather than null, so a response without this key still yields
     * an empty list.
     */
    @JsonProperty("mapInstallationDetails")
    private List<MapInstallationDetails> mapInstallationDetails = new ArrayList<MapInstallationDetails>();


    public MapStatus regionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    
    /**
     * Region code of the BASE_MAP_REPLACEMENT
     * @return regionCode
     **/
    @ApiModelProperty(example = "null", value = "Region code of the BASE_MAP_REPLACEMENT")
    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public MapStatus regionDescription(String regionDescription) {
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

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show through;
     * passing null makes a later addMapInstallationDetailsItem call fail with a
     * NullPointerException.
     */
    public MapStatus mapInstallationDetails(List<MapInstallationDetails> mapInstallationDetails) {
        this.mapInstallationDetails = mapInstallationDetails;
        return this;
    }

    /**
     * Appends to whichever list is currently held, which must be non-null and support add; a list
     * that does not support add throws UnsupportedOperationException here.
     */
    public MapStatus addMapInstallationDetailsItem(MapInstallationDetails mapInstallationDetailsItem) {
        this.mapInstallationDetails.add(mapInstallationDetailsItem);
        return this;
    }

    
    /**
     * Installation details of all map data, e.g. BASE_MAP_REPLACEMENT, SDS, ...
     * @return mapInstallationDetails
     **/
    @ApiModelProperty(example = "null", value = "Installation details of all map data, e.g. BASE_MAP_REPLACEMENT, SDS, ...")
    public List<MapInstallationDetails> getMapInstallationDetails() {
        // Returns the internal list directly, so edits through the returned reference change this
        // object.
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
        MapStatus mapStatus = (MapStatus) o;
        // List equality is element by element and order-sensitive, using
        // MapInstallationDetails.equals, so the same details in another order are not equal.
        return Objects.equals(this.regionCode, mapStatus.regionCode) &&
            Objects.equals(this.regionDescription, mapStatus.regionDescription) &&
            Objects.equals(this.mapInstallationDetails, mapStatus.mapInstallationDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionCode, regionDescription, mapInstallationDetails);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class MapStatus {\n");
        
        sb.append("    regionCode: ").append(toIndentedString(regionCode)).append("\n");
        sb.append("    regionDescription: ").append(toIndentedString(regionDescription)).append("\n");
        // The list prints via its own toString, and toIndentedString then indents the line breaks
        // of each nested details block by four spaces.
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
