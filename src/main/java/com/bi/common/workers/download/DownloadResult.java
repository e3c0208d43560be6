package com.bi.common.workers.download;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One file of an update in the local cache. Equal when file name, checksum and size agree; the
 * path and the concrete class (e.g. a CopyResult) are not compared.
 */
public class DownloadResult {

    public String fileName;
    /** MD5 from the server, lower-case hex. */
    public String checksum;
    public String displayName;
    /** The file in the local cache; null when built from the journal. */
    public Path path;
    /**
     * This may be null. CopyFileTask then uses the size on disk.
     */
    public Long fileSize;
    public boolean success;

    public Long getFileSize() {
        return fileSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadResult)) {
            return false;
        }
        final DownloadResult other = (DownloadResult) o;
        // displayName and success are not compared either, so a failed and a successful result for
        // the same file are equal.
        return Objects.equals(fileName, other.fileName) && Objects.equals(checksum, other.checksum)
                && Objects.equals(fileSize, other.fileSize);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. The two must change together.
        return Objects.hash(fileName, checksum, fileSize);
    }
}
