package io.swagger.client.model;

import com.bi.common.utils.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;

/**
 * A downloadable product (map update package). The derived getters (formatted size, version
 * number, joined file-system types, disk-note property) are not part of the JSON, so a Product
 * written with a plain ObjectMapper reads back.
 */
@ApiModel(description = "A downloadable product")

public class Product {
    @JsonProperty("id")
    private String id = null;

    @JsonProperty("ntg")
    private String ntg = null;

    @JsonProperty("market")
    private String market = null;

    @JsonProperty("version")
    private String version = null;

    @JsonProperty("packetSize")
    private String packetSize = null;

    @JsonProperty("availableSince")
    private String availableSince = null;

    @JsonProperty("fileSystemTypes")
    private List<FileSystemType> fileSystemTypes = new ArrayList<FileSystemType>();

    /**
     * Resource-bundle key of the disk note. JSON reads and writes this String; the UI binds
     * diskNoteProperty, which mirrors it in both directions.
     */
    @JsonProperty("diskNote")
    private String diskNote = null;

    @JsonIgnore
    private final transient SimpleObjectProperty<String> diskNoteProperty = new SimpleObjectProperty<String>();

    {
        // Runs after the field initializers above, so diskNoteProperty already exists. The
        // listener fires only on a change, so every new value set on the property reaches the JSON
        // field.
        diskNoteProperty.addListener((observable, oldValue, newValue) -> diskNote = newValue);
    }


    /**
     * Part number of the product
     * @return id
     **/
    @ApiModelProperty(example = "null", value = "Part number of the product")
    public String getId() {
        return id;
    }

    /**
     * Head-unit generation the product is made for
     * @return ntg
     **/
    @ApiModelProperty(example = "null", value = "Head-unit generation the product is made for")
    public String getNtg() {
        return ntg;
    }

    /**
     * Market (region) of the product
     * @return market
     **/
    @ApiModelProperty(example = "null", value = "Market (region) of the product")
    public String getMarket() {
        return market;
    }

    /**
     * Version text of the product
     * @return version
     **/
    @ApiModelProperty(example = "null", value = "Version text of the product")
    public String getVersion() {
        return version;
    }

    /**
     * Size of all files of the product in bytes, as decimal digits
     * @return packetSize
     **/
    @ApiModelProperty(example = "null", value = "Size of all files of the product in bytes, as decimal digits")
    public String getPacketSize() {
        return packetSize;
    }

    /**
     * Release date, format dd.MM.yyyy
     * @return availableSince
     **/
    @ApiModelProperty(example = "null", value = "Release date, format dd.MM.yyyy")
    public String getAvailableSince() {
        return availableSince;
    }

    /**
     * File-system types a device must have for this product
     * @return fileSystemTypes
     **/
    @ApiModelProperty(example = "null", value = "File-system types a device must have for this product")
    public List<FileSystemType> getFileSystemTypes() {
        return fileSystemTypes;
    }

    /**
     * Disk note as observable resource-bundle key, for binding in the UI; setting it changes the
     * "diskNote" JSON value too.
     * @return diskNote property
     **/
    @JsonIgnore
    @ApiModelProperty(example = "null", value = "Resource-bundle key of the disk note")
    public SimpleObjectProperty<String> getDiskNote() {
        return diskNoteProperty;
    }

    public void setDiskNote(String diskNote) {
        // Sets the field itself because setting the property to the value it already holds fires
        // no change event, and the field would keep any other value.
        this.diskNote = diskNote;
        this.diskNoteProperty.set(diskNote);
    }

    /**
     * Packet size as display text, e.g. "12 MB"; empty when no size is known.
     * @return formatted packet size
     */
    @JsonIgnore
    public String getFormatPacketSize() {
        // Null and "" give "". Any other text that is not decimal digits, including blanks, makes
        // Long.parseLong throw NumberFormatException.
        if (packetSize == null || packetSize.isEmpty()) {
            return "";
        }
        return StringUtils.formatFileSize(Long.parseLong(packetSize));
    }

    /**
     * The digits of the version as a number ("v2.10" gives 210), the rule of
     * LocalCacheProduct.getVersionNumber; 0 when the version has no digit.
     * @return version number
     */
    @JsonIgnore
    public int getVersionNumber() {
        // Every non-digit is dropped, so "2.1" gives 21 and "2.10" gives 210. The number orders
        // versions only when their formats match. Beyond 2147483647, e.g. "1.2.3.4.5.6.7.8.9.10"
        // giving 12345678910, Integer.parseInt throws NumberFormatException.
        String digits = version == null ? "" : version.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The file-system types joined with ", ", e.g. "vfat, exfat"; empty when there are none.
     * @return joined file-system types
     */
    @JsonIgnore
    public String getFileSystemTypesAsString() {
        // Null names are skipped here; otherwise they would appear as "null".
        return fileSystemTypeNames().stream()
            .filter(Objects::nonNull)
            .collect(Collectors.joining(", "));
    }

    /**
     * FileSystemType has no value equality, so equals and hashCode compare the type names.
     */
    private List<String> fileSystemTypeNames() {
        // A null list counts as empty, so a null list and an empty list make equal Products.
        if (fileSystemTypes == null) {
            return new ArrayList<String>();
        }
        // Null entries map to null names and keep their positions. The comparison goes by order,
        // so the same types in another order make Products unequal.
        return fileSystemTypes.stream()
            .map(type -> type == null ? null : type.getFileSystemType())
            .collect(Collectors.toList());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Product product = (Product) o;
        // Compares the diskNote field, which the listener keeps in step with the property.
        return Objects.equals(this.id, product.id) &&
            Objects.equals(this.ntg, product.ntg) &&
            Objects.equals(this.market, product.market) &&
            Objects.equals(this.version, product.version) &&
            Objects.equals(this.packetSize, product.packetSize) &&
            Objects.equals(this.availableSince, product.availableSince) &&
            Objects.equals(this.fileSystemTypeNames(), product.fileSystemTypeNames()) &&
            Objects.equals(this.diskNote, product.diskNote);
    }

    @Override
    public int hashCode() {
        // Uses the same members as equals, type names included, so equal Products hash alike.
        return Objects.hash(id, ntg, market, version, packetSize, availableSince, fileSystemTypeNames(), diskNote);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Product {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    ntg: ").append(toIndentedString(ntg)).append("\n");
        sb.append("    market: ").append(toIndentedString(market)).append("\n");
        sb.append("    version: ").append(toIndentedString(version)).append("\n");
        sb.append("    packetSize: ").append(toIndentedString(packetSize)).append("\n");
        sb.append("    availableSince: ").append(toIndentedString(availableSince)).append("\n");
        // Uses the joined names, so null entries don't show here.
        sb.append("    fileSystemTypes: ").append(toIndentedString(getFileSystemTypesAsString())).append("\n");
        sb.append("    diskNote: ").append(toIndentedString(diskNote)).append("\n");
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
