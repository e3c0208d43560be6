/*
 * Decides whether a download fits by comparing a required byte count with the space that the file
 * stores of a temp directory and a device directory report. The boolean checks call getUsableSpace
 * or getTotalSpace, which look up the store through the replaceable fileStoreProvider function. A
 * failed lookup or query is logged and reported as 0 bytes, so the check then fails for any
 * non-negative required size.
 */
package com.bi.downloadmanager.download;

import io.swagger.client.model.Product;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpaceRequiredCheck {
    private final Logger logger = LogManager.getLogger(SpaceRequiredCheck.class);
    private final long requiredSize;
    private final Path tempDir;
    private final Path deviceDir;
    /**
     * This field is package-private and not final, so code in the same package can swap in another
     * lookup. It returns null when Files.getFileStore throws.
     */
    Function<Path, FileStore> fileStoreProvider = path -> {
        FileStore fileStore = null;
        try {
            fileStore = Files.getFileStore(path);
        } catch (IOException e) {
            logger.error("fileStoreProvider", e);
        }
        return fileStore;
    };
    /**
     * Both fields are final and zero, so the subtractions below leave requiredSize unchanged.
     */
    private final long alreadyDownloadFilesSize = 0;
    private final long alreadyCopiedFilesSize = 0;

    public SpaceRequiredCheck(Product product, Path tempDir, Path deviceDir) {
        // Throws NumberFormatException when the packet size is not a decimal long.
        this.requiredSize = Long.parseLong(product.getPacketSize());
        this.tempDir = tempDir;
        this.deviceDir = deviceDir;
    }
    public SpaceRequiredCheck(long pRequiredSize, Path pTempDir, Path pDeviceDir) {
        this.requiredSize = pRequiredSize;
        this.tempDir = pTempDir;
        this.deviceDir = pDeviceDir;
    }

    public boolean hasEnoughSpaceForDownload(){
        // The test is strictly greater: with 500 bytes required and exactly 500 usable, this
        // returns false.
        return getTempFreeSpace() > requiredSize - alreadyDownloadFilesSize;
    }

    public long getTempFreeSpace() {
        return getUsableSpace(tempDir);
    }
    public boolean hasEnoughSpaceForUpdateToDevice(){
        // Compares against the total capacity of the device store, not the usable space that
        // getDeviceFreeSpace reports.
        return getDeviceTotalSize() > requiredSize - alreadyCopiedFilesSize;
    }

    public long getDeviceFreeSpace() {
        return getUsableSpace(deviceDir);
    }

    public long getDeviceTotalSize() {
        return getTotalSpace(deviceDir);
    }

    public boolean hasEnoughSpace(){
        return hasEnoughSpaceForDownload() && hasEnoughSpaceForUpdateToDevice();
    }


    public long getRequiredSize() {
        return requiredSize;
    }

    public Path getTempDir() {
        return tempDir;
    }

    public Path getDeviceDir() {
        return deviceDir;
    }

    private long getUsableSpace(Path path){
        FileStore fileStore = fileStoreProvider.apply(path);
        if (Objects.nonNull(fileStore)){
            try{
                return fileStore.getUsableSpace();
            } catch (IOException e){
                logger.error("getUsableSpace", e);
            }
        }
        return 0;
    }

    private long getTotalSpace(Path path){
        FileStore fileStore = fileStoreProvider.apply(path);
        if (Objects.nonNull(fileStore)){
            try{
                return fileStore.getTotalSpace();
            } catch (IOException e){
                logger.error("getTotalSpace", e);
            }
        }
        return 0;
    }
}
