/*
 * Describes, for one map data type, the installed and available map versions with their byte
 * sizes, update flags and region, as a Jackson-bound bean. Each property has a fluent method that
 * sets it and returns the same instance for chaining, alongside a plain getter and setter. The
 * nested enum maps the type's JSON text to a constant through fromValue. Equality, hashing and the
 * multi-line text form all cover the same nine fields, so a new field must be added to all three.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Installation details for map data of a given type
 */
@ApiModel(description = "Installation details for map data of a given type")

public class MapInstallationDetails {
    /**
     * Gets or Sets mapDataType
     */
    public enum MapDataTypeEnum {

        /**
         * Each constant's JSON text equals its own name, so toString and fromValue round-trip:
         * BASE_MAP_DIFF prints as BASE_MAP_DIFF and that text parses back to it.
         */
        BASE_MAP_DIFF("BASE_MAP_DIFF"),
        
        BASE_MAP_REPLACEMENT("BASE_MAP_REPLACEMENT"),
        
        SDS("SDS"),
        
        COMMON("COMMON");

        private String value;

        MapDataTypeEnum(String value) {
          this.value = value;
        }

        @Override
        public String toString() {
          return String.valueOf(value);
        }

        /**
         * Jackson calls this to turn the JSON text into a constant; it scans all four constants in
         * declaration order and compares case-sensitively, so "sds", any unknown text or a null
         * input yields null instead of an exception.
         */
        @JsonCreator
        public static MapDataTypeEnum fromValue(String text) {
          for (MapDataTypeEnum b : MapDataTypeEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
              return b;
            }
          }
          return null;
        }
    }

    @JsonProperty("mapDataType")
    private MapDataTypeEnum mapDataType = null;

    @JsonProperty("installedMap")
    private String installedMap = null;

    @JsonProperty("installedMapSize")
    private Long installedMapSize = null;

    @JsonProperty("availableMap")
    private String availableMap = null;

    @JsonProperty("availableMapSize")
    private Long availableMapSize = null;

    /**
     * Unlike the other fields this starts as false, so a response that omits upTodate leaves it
     * false rather than null; it can still be set to null explicitly.
     */
    @JsonProperty("upTodate")
    private Boolean upTodate = false;

    /**
     * Also defaults to false rather than null when the key is absent from the JSON.
     */
    @JsonProperty("otaUpdatePossible")
    private Boolean otaUpdatePossible = false;

    @JsonProperty("regionCode")
    private String regionCode = null;

    @JsonProperty("regionDescription")
    private String regionDescription = null;


    /**
     * Fluent form of setMapDataType that returns this, so calls chain, for example new
     * MapInstallationDetails().mapDataType(MapDataTypeEnum.SDS).regionCode(code).
     */
    public MapInstallationDetails mapDataType(MapDataTypeEnum mapDataType) {
        this.mapDataType = mapDataType;
        return this;
    }

    
    /**
     * Get mapDataType
     * @return mapDataType
     **/
    @ApiModelProperty(example = "null", value = "")
    public MapDataTypeEnum getMapDataType() {
        return mapDataType;
    }

    /**
     * Setters store the value as given without checks; a null mapDataType is allowed and is also
     * what results when fromValue met unknown text.
     */
    public void setMapDataType(MapDataTypeEnum mapDataType) {
        this.mapDataType = mapDataType;
    }

    public MapInstallationDetails installedMap(String installedMap) {
        this.installedMap = installedMap;
        return this;
    }

    
    /**
     * Get installedMap
     * @return installedMap
     **/
    @ApiModelProperty(example = "null", value = "")
    public String getInstalledMap() {
        return installedMap;
    }

    public void setInstalledMap(String installedMap) {
        this.installedMap = installedMap;
    }

    /**
     * Sizes are boxed Longs, so an absent size stays null and is distinct from a size of zero.
     */
    public MapInstallationDetails installedMapSize(Long installedMapSize) {
        this.installedMapSize = installedMapSize;
        return this;
    }

    
    /**
     * Size of installed map in byte
     * @return installedMapSize
     **/
    @ApiModelProperty(example = "null", value = "Size of installed map in byte")
    public Long getInstalledMapSize() {
        return installedMapSize;
    }

    public void setInstalledMapSize(Long installedMapSize) {
        this.installedMapSize = installedMapSize;
    }

    public MapInstallationDetails availableMap(String availableMap) {
        this.availableMap = availableMap;
        return this;
    }

    
    /**
     * Get availableMap
     * @return availableMap
     **/
    @ApiModelProperty(example = "null", value = "")
    public String getAvailableMap() {
        return availableMap;
    }

    public void setAvailableMap(String availableMap) {
        this.availableMap = availableMap;
    }

    public MapInstallationDetails availableMapSize(Long availableMapSize) {
        this.availableMapSize = availableMapSize;
        return this;
    }

    
    /**
     * Size of available map in byte
     * @return availableMapSize
     **/
    @ApiModelProperty(example = "null", value = "Size of available map in byte")
    public Long getAvailableMapSize() {
        return availableMapSize;
    }

    public void setAvailableMapSize(Long availableMapSize) {
        this.availableMapSize = availableMapSize;
    }

    public MapInstallationDetails upTodate(Boolean upTodate) {
        this.upTodate = upTodate;
        return this;
    }

    
    /**
     * Get upTodate
     * @return upTodate
     **/
    @ApiModelProperty(example = "null", value = "")
    public Boolean getUpTodate() {
        return upTodate;
    }

    public void setUpTodate(Boolean upTodate) {
        this.upTodate = upTodate;
    }

    public MapInstallationDetails otaUpdatePossible(Boolean otaUpdatePossible) {
        this.otaUpdatePossible = otaUpdatePossible;
        return this;
    }

    
    /**
     * Get otaUpdatePossible
     * @return otaUpdatePossible
     **/
    @ApiModelProperty(example = "null", value = "")
    public Boolean getOtaUpdatePossible() {
        return otaUpdatePossible;
    }

    public void setOtaUpdatePossible(Boolean otaUpdatePossible) {
        this.otaUpdatePossible = otaUpdatePossible;
    }

    public MapInstallationDetails regionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    
    /**
     * Region code of the included map details
     * @return regionCode
     **/
    @ApiModelProperty(example = "null", value = "Region code of the included map details")
    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public MapInstallationDetails regionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
        return this;
    }

    
    /**
     * Textual description of the region code in requested locale
     * @return regionDescription
     **/
    @ApiModelProperty(example = "null", value = "Textual description of the region code in requested locale")
    public String getRegionDescription() {
        return regionDescription;
    }

    public void setRegionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
    }


    /**
     * Two instances are equal only when they are of exactly the same class and all nine fields
     * match; Objects.equals treats two nulls as equal, so two freshly built instances compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapInstallationDetails mapInstallationDetails = (MapInstallationDetails) o;
        return Objects.equals(this.mapDataType, mapInstallationDetails.mapDataType) &&
            Objects.equals(this.installedMap, mapInstallationDetails.installedMap) &&
            Objects.equals(this.installedMapSize, mapInstallationDetails.installedMapSize) &&
            Objects.equals(this.availableMap, mapInstallationDetails.availableMap) &&
            Objects.equals(this.availableMapSize, mapInstallationDetails.availableMapSize) &&
            Objects.equals(this.upTodate, mapInstallationDetails.upTodate) &&
            Objects.equals(this.otaUpdatePossible, mapInstallationDetails.otaUpdatePossible) &&
            Objects.equals(this.regionCode, mapInstallationDetails.regionCode) &&
            Objects.equals(this.regionDescription, mapInstallationDetails.regionDescription);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, keeping equal objects on equal hash
        // codes; the two field lists must stay in step.
        return Objects.hash(mapDataType, installedMap, installedMapSize, availableMap, availableMapSize, upTodate, otaUpdatePossible, regionCode, regionDescription);
    }

    /**
     * Builds one line per field inside a class header, for logging; nested values pass through
     * toIndentedString so their own line breaks stay indented under the field name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class MapInstallationDetails {\n");
        
        sb.append("    mapDataType: ").append(toIndentedString(mapDataType)).append("\n");
        sb.append("    installedMap: ").append(toIndentedString(installedMap)).append("\n");
        sb.append("    installedMapSize: ").append(toIndentedString(installedMapSize)).append("\n");
        sb.append("    availableMap: ").append(toIndentedString(availableMap)).append("\n");
        sb.append("    availableMapSize: ").append(toIndentedString(availableMapSize)).append("\n");
        sb.append("    upTodate: ").append(toIndentedString(upTodate)).append("\n");
        sb.append("    otaUpdatePossible: ").append(toIndentedString(otaUpdatePossible)).append("\n");
        sb.append("    regionCode: ").append(toIndentedString(regionCode)).append("\n");
        sb.append("    regionDescription: ").append(toIndentedString(regionDescription)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the word null rather than failing on a toString call.
        if (o == null) {
            return "null";
        }
        // Every line break gets four spaces after it, so a value of a, newline, b prints its b on
        // a new line indented by four spaces, lining up under the field.
        return o.toString().replace("\n", "\n    ");
    }
}
