package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One file of a product download
 */
@ApiModel(description = "One file of a product download")

public class DownloadFile {
    /**
     * Only url has a setter. The other fields are filled only from JSON through these annotations.
     */
    @JsonProperty("fileName")
    private String fileName = null;

    /**
     * null when the server omits the size.
     */
    @JsonProperty("fileSize")
    private Long fileSize = null;

    @JsonProperty("md5Checksum")
    private String md5Checksum = null;

    @JsonProperty("url")
    private String url = null;


    /**
     * File name, relative to the product directory
     * @return fileName
     **/
    @ApiModelProperty(example = "null", value = "File name, relative to the product directory")
    public String getFileName() {
        return fileName;
    }

    /**
     * File size in bytes
     * @return fileSize
     **/
    @ApiModelProperty(example = "null", value = "File size in bytes")
    public Long getFileSize() {
        return fileSize;
    }

    /**
     * MD5 checksum of the file as lower-case hex
     * @return md5Checksum
     **/
    @ApiModelProperty(example = "null", value = "MD5 checksum of the file as lower-case hex")
    public String getMd5Checksum() {
        return md5Checksum;
    }

    /**
     * Download URL of the file; may be empty, then it is built from the download info
     * @return url
     **/
    @ApiModelProperty(example = "null", value = "Download URL of the file; may be empty, then it is built from the download info")
    public String getUrl() {
        return url;
    }

    /**
     * Changing url changes equals and hashCode. Do not call this while the object sits in a
     * hash-based collection.
     */
    public void setUrl(String url) {
        this.url = url;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DownloadFile downloadFile = (DownloadFile) o;
        // url takes part in equality, so two entries for the same file differ when only their URLs
        // differ.
        return Objects.equals(this.fileName, downloadFile.fileName) &&
            Objects.equals(this.fileSize, downloadFile.fileSize) &&
            Objects.equals(this.md5Checksum, downloadFile.md5Checksum) &&
            Objects.equals(this.url, downloadFile.url);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals.
        return Objects.hash(fileName, fileSize, md5Checksum, url);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DownloadFile {\n");

        sb.append("    fileName: ").append(toIndentedString(fileName)).append("\n");
        sb.append("    fileSize: ").append(toIndentedString(fileSize)).append("\n");
        sb.append("    md5Checksum: ").append(toIndentedString(md5Checksum)).append("\n");
        sb.append("    url: ").append(toIndentedString(url)).append("\n");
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
