/*
 * Holds the file set of a product update and the total byte size it needs. The size is worked out
 * once, when the object is built.
 */
package com.bi.downloadmanager.update;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;

import java.util.Objects;

public class ProductUpdateInfo {

    private final DownloadFiles downloadFiles;
    /**
     * Fixed at construction from the same file set, so later changes to that list are not
     * reflected here.
     */
    private final long requiredSize;

    public ProductUpdateInfo(DownloadFiles downloadFiles) {
        this.downloadFiles = downloadFiles;
        this.requiredSize = calculateSize(downloadFiles);
    }

    public DownloadFiles getDownloadFiles() {
        return downloadFiles;
    }

    public long getRequiredSize() {
        return requiredSize;
    }

    /**
     * Sums every file size, so two files of 100 and 250 bytes give 350; an empty list or no file
     * set gives 0.
     */
    private long calculateSize(DownloadFiles downloadFiles) {
        long updateSize = 0L;

        if (Objects.nonNull(downloadFiles) && !downloadFiles.getFiles().isEmpty()) {
            updateSize = downloadFiles.getFiles().stream().mapToLong(DownloadFile::getFileSize).sum();
        }

        return updateSize;
    }

    /**
     * Uses the same null and empty test as calculateSize, so a zero result from getRequiredSize
     * goes with false here whenever the list holds files.
     */
    public boolean hasUpdate() {
        return Objects.nonNull(downloadFiles) && !downloadFiles.getFiles().isEmpty();
    }
}
