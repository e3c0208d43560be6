package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Where the files of a product are downloaded from
 */
@ApiModel(description = "Where the files of a product are downloaded from")

public class DownloadInfo {
    @JsonProperty("url")
    private String url = null;


    /**
     * Base URL of the files, ending with a slash; a file's URL is this URL followed by its file name
     * @return url
     **/
    @ApiModelProperty(example = "null", value = "Base URL of the files, ending with a slash; a file's URL is this URL followed by its file name")
    public String getUrl() {
        return url;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass instead of instanceof, so an instance of a subclass never equals a
        // DownloadInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DownloadInfo downloadInfo = (DownloadInfo) o;
        // Two instances whose url is null are equal.
        return Objects.equals(this.url, downloadInfo.url);
    }

    @Override
    public int hashCode() {
        // Uses only url, matching equals.
        return Objects.hash(url);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DownloadInfo {\n");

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
        // Continuation lines get four spaces, so a multi-line value stays inside the braces of
        // toString.
        return o.toString().replace("\n", "\n    ");
    }
}
