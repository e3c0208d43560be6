/*
 * Holds one JSON-bound file system type string; because nulls are excluded on serialization, an
 * instance whose value was never set writes out as an empty object.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * File system type information
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileSystemType {
    
    @JsonProperty("fileSystemType")
    String fileSystemType = null;

    public String getFileSystemType() {
        return fileSystemType;
    }

    public void setFileSystemType(String fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

}
