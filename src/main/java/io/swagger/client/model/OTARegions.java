/*
 * Carries the selected and the available OTA region entries plus a count of how many regions may
 * be selected, together with a metadata object, as a Jackson-bound bean. Both region lists start
 * empty so the add methods work on a new instance; the fluent list methods and setters swap in the
 * caller's list reference. Equality, hashing and the indented text form all use the same four
 * fields and delegate to the nested values' own equals, hashCode and toString.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The selected and available OTARegions for a given vin and userid
 */
@ApiModel(description = "The selected and available OTARegions for a given vin and userid")

public class OTARegions {
    /**
     * Unlike the lists, metadata starts as null, so code reading it must handle its absence.
     */
    @JsonProperty("metadata")
    private Metadata metadata = null;

    /**
     * Both region lists are initialized to empty ArrayLists, so a response missing either key
     * leaves an empty list rather than null.
     */
    @JsonProperty("selectedOTARegions")
    private List<OTARegionStatus> selectedOTARegions = new ArrayList<OTARegionStatus>();

    @JsonProperty("availableOTARegions")
    private List<OTARegionStatus> availableOTARegions = new ArrayList<OTARegionStatus>();

    /**
     * Boxed so an absent count stays null; the documented range is at least 1, with values above 1
     * meaning several regions may be selected, but nothing here enforces it.
     */
    @JsonProperty("numberOfSelectableOTARegions")
    private Integer numberOfSelectableOTARegions = null;


    public OTARegions metadata(Metadata metadata) {
        this.metadata = metadata;
        return this;
    }

    
    /**
     * Get metadata
     * @return metadata
     **/
    @ApiModelProperty(example = "null", value = "")
    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public OTARegions selectedOTARegions(List<OTARegionStatus> selectedOTARegions) {
        this.selectedOTARegions = selectedOTARegions;
        return this;
    }

    /**
     * Appends to the currently held list, which must be non-null and support add; after
     * selectedOTARegions(null) this throws a NullPointerException.
     */
    public OTARegions addSelectedOTARegionsItem(OTARegionStatus selectedOTARegionsItem) {
        this.selectedOTARegions.add(selectedOTARegionsItem);
        return this;
    }

    
    /**
     * Selected OTA regions with installation information
     * @return selectedOTARegions
     **/
    @ApiModelProperty(example = "null", value = "Selected OTA regions with installation information")
    public List<OTARegionStatus> getSelectedOTARegions() {
        return selectedOTARegions;
    }

    public void setSelectedOTARegions(List<OTARegionStatus> selectedOTARegions) {
        this.selectedOTARegions = selectedOTARegions;
    }

    public OTARegions availableOTARegions(List<OTARegionStatus> availableOTARegions) {
        this.availableOTARegions = availableOTARegions;
        return this;
    }

    /**
     * Same rule as the selected list: the add goes into whatever list the setter or fluent method
     * last stored, so a list the caller passed in is modified in place.
     */
    public OTARegions addAvailableOTARegionsItem(OTARegionStatus availableOTARegionsItem) {
        this.availableOTARegions.add(availableOTARegionsItem);
        return this;
    }

    
    /**
     * Available OTA regions with installation information
     * @return availableOTARegions
     **/
    @ApiModelProperty(example = "null", value = "Available OTA regions with installation information")
    public List<OTARegionStatus> getAvailableOTARegions() {
        return availableOTARegions;
    }

    public void setAvailableOTARegions(List<OTARegionStatus> availableOTARegions) {
        this.availableOTARegions = availableOTARegions;
    }

    public OTARegions numberOfSelectableOTARegions(Integer numberOfSelectableOTARegions) {
        this.numberOfSelectableOTARegions = numberOfSelectableOTARegions;
        return this;
    }

    
    /**
     * Number of selectable OTA regions, min &#x3D; 1 (one selectable), &gt; 1 (multiple selectable)
     * @return numberOfSelectableOTARegions
     **/
    @ApiModelProperty(example = "null", value = "Number of selectable OTA regions, min = 1 (one selectable), > 1 (multiple selectable)")
    public Integer getNumberOfSelectableOTARegions() {
        return numberOfSelectableOTARegions;
    }

    public void setNumberOfSelectableOTARegions(Integer numberOfSelectableOTARegions) {
        this.numberOfSelectableOTARegions = numberOfSelectableOTARegions;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OTARegions otaRegions = (OTARegions) o;
        // Compares both lists element by element in order, so the same regions listed in another
        // order make the objects unequal.
        return Objects.equals(this.metadata, otaRegions.metadata) &&
            Objects.equals(this.selectedOTARegions, otaRegions.selectedOTARegions) &&
            Objects.equals(this.availableOTARegions, otaRegions.availableOTARegions) &&
            Objects.equals(this.numberOfSelectableOTARegions, otaRegions.numberOfSelectableOTARegions);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, so equal instances give equal hash codes.
        return Objects.hash(metadata, selectedOTARegions, availableOTARegions, numberOfSelectableOTARegions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class OTARegions {\n");
        
        sb.append("    metadata: ").append(toIndentedString(metadata)).append("\n");
        sb.append("    selectedOTARegions: ").append(toIndentedString(selectedOTARegions)).append("\n");
        sb.append("    availableOTARegions: ").append(toIndentedString(availableOTARegions)).append("\n");
        sb.append("    numberOfSelectableOTARegions: ").append(toIndentedString(numberOfSelectableOTARegions)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Null fields print as null, and multi-line nested values get four spaces after each line
        // break so they indent under their field name.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
