/*
 * Holds the JSON answer listing a product's files together with the download info they come from.
 * Both fields are read by Jackson through their annotations and can be replaced by the setters or
 * the fluent files method. Equality, hashing and toString combine both fields.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Files to download for a product
 */
@ApiModel(description = "Files to download for a product")

public class DownloadFiles {
    @JsonProperty("downloadInfo")
    private DownloadInfo downloadInfo = null;

    /**
     * Starts as an empty list, so a parsed answer without "files" yields no entries rather than
     * null; a setter can still store null.
     */
    @JsonProperty("files")
    private List<DownloadFile> files = new ArrayList<DownloadFile>();


    /**
     * Where the files are downloaded from
     * @return downloadInfo
     **/
    @ApiModelProperty(example = "null", value = "Where the files are downloaded from")
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    /**
     * Same effect as setFiles but returns this, so calls can be chained.
     */
    public DownloadFiles files(List<DownloadFile> files) {
        this.files = files;
        return this;
    }

    /**
     * Files of the product
     * @return files
     **/
    @ApiModelProperty(example = "null", value = "Files of the product")
    public List<DownloadFile> getFiles() {
        // Returns the stored list itself, so changes made by a caller change this object.
        return files;
    }

    public void setFiles(List<DownloadFile> files) {
        this.files = files;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DownloadFiles downloadFiles = (DownloadFiles) o;
        // List equality is element by element in order, so the same files in a different order are
        // not equal.
        return Objects.equals(this.downloadInfo, downloadFiles.downloadInfo) &&
            Objects.equals(this.files, downloadFiles.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(downloadInfo, files);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DownloadFiles {\n");

        sb.append("    downloadInfo: ").append(toIndentedString(downloadInfo)).append("\n");
        // The list prints on its label's line, and each nested file's own line breaks are indented
        // by four more spaces.
        sb.append("    files: ").append(toIndentedString(files)).append("\n");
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
