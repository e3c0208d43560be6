package com.bi.common.driveinfodetector;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One mounted removable storage as seen at one poll. Two infos are equal when they have the same
 * root path; {@link #hasSameState(ExternalStorageInfo)} also compares the other values.
 */
public class ExternalStorageInfo {

    private final String name;
    private final String deviceID;
    private final Path path;
    private final String fileSystemType;
    private final boolean writable;
    private final boolean present;
    private final String totalSpaceDisplayName;

    /**
     * path must not be null, because deviceID is derived from it and equals and hashCode rely on
     * it.
     */
    ExternalStorageInfo(final String name, final Path path, final String fileSystemType, final boolean writable,
                               final boolean present, final String totalSpaceDisplayName) {
        this.name = name;
        this.deviceID = path.toString();
        this.path = path;
        this.fileSystemType = fileSystemType;
        this.writable = writable;
        this.present = present;
        this.totalSpaceDisplayName = totalSpaceDisplayName;
    }

    /** Volume or folder name; may be empty. */
    public String getName() {
        return name;
    }

    /** The root path as text, e.g. "E:\" or "/media/user/STICK". */
    public String getDeviceID() {
        return deviceID;
    }

    public Path getPath() {
        return path;
    }

    /** {@link java.nio.file.FileStore#type()}, e.g. "vfat" or "exfat". */
    public String getFileSystemType() {
        return fileSystemType;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isPresent() {
        return present;
    }

    /** Total capacity, formatted like "15 GB". */
    public String getTotalSpaceDisplayName() {
        return totalSpaceDisplayName;
    }

    boolean hasSameState(final ExternalStorageInfo other) {
        // equals compares only the path, so the remaining values are checked here. A null other
        // fails at equals before any field is read.
        return equals(other) && Objects.equals(name, other.name)
                && Objects.equals(fileSystemType, other.fileSystemType) && writable == other.writable
                && present == other.present && Objects.equals(totalSpaceDisplayName, other.totalSpaceDisplayName);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExternalStorageInfo)) {
            return false;
        }
        // Equality and hash use only the path. A list lookup therefore finds a storage even after
        // its label or writability changed.
        return path.equals(((ExternalStorageInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "ExternalStorageInfo{name=" + name + ", path=" + path + ", fileSystemType=" + fileSystemType
                + ", writable=" + writable + ", totalSpace=" + totalSpaceDisplayName + "}";
    }
}
