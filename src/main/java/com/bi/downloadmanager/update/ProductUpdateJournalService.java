/*
 * Keeps a JSON marker file and a cached product file in a device directory, and finds update files
 * already on the device. Call setDeviceDir before any method that touches files, because every
 * path is resolved against that directory. createMarker takes a snapshot of the settings and
 * session values, and saveMarker writes that snapshot. loadUpdateMarkerFile reads a marker back,
 * hasBrokenUpdate checks whether one is present and removeUpdateMarker deletes it.
 * getCopiedProductUpdate keeps only the files whose size and checksum match a file of that name on
 * the device, and reports each one as a successful download.
 */
package com.bi.downloadmanager.update;

import com.bi.common.utils.FileUtils;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.misc.ComandStringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductUpdateJournalService {

    private static final Logger logger = LogManager.getLogger(ProductUpdateJournalService.class);
    /**
     * Used as the map key for the true group from groupingBy, meaning files that are present and
     * valid on the device.
     */
    private static final Boolean AVAILABLE = Boolean.TRUE;

    @Inject
    ConfigurationModel configurationModel;

    @Inject
    SessionModel sessionModel;

    @Inject
    SettingsModel settingsModel;

    /**
     * Set only by createMarker; saveMarker serializes whatever this holds at the time of the call.
     */
    private ProductUpdateMarker productUpdateMarker;
    /**
     * Stays null until setDeviceDir is called; path resolution against it fails before that.
     */
    private Path deviceDir;

    /**
     * Takes the manager UUID, action UUID and selected product as they are at this moment; later
     * changes to those properties do not reach this marker.
     */
    public void createMarker() {
        productUpdateMarker = new ProductUpdateMarker();
        productUpdateMarker.setDownloadManagerUuid(settingsModel.downloadManagerUuidProperty().get());
        productUpdateMarker.setActionUuid(sessionModel.actionUuidProperty().get());
        productUpdateMarker.setProduct(settingsModel.selectedProductProperty().get());
    }

    public void setDeviceDir(Path deviceDir) {
        this.deviceDir = deviceDir;
    }

    private Path getUpdateMarkerFile() {
        return deviceDir.resolve(configurationModel.getUpdateMarkerFile());
    }

    private Path getCachedProductFile() {
        return deviceDir.resolve(configurationModel.getCachedProductFileName());
    }

    /**
     * Deletes the marker first and then the cached product file; a missing file counts as success.
     * If the first delete throws, the second is skipped and false is returned.
     */
    public boolean removeUpdateMarker() {
        boolean markerRemoved = true;
        try {
            Files.deleteIfExists(getUpdateMarkerFile());
            Files.deleteIfExists(getCachedProductFile());
        } catch (IOException e) {
            logger.error("remove update marker file failed", e);
            markerRemoved = false;
        }
        return markerRemoved;
    }

    /**
     * Returns null if the file is missing, unreadable or not valid JSON for the marker type; the
     * error is logged, not thrown.
     */
    public ProductUpdateMarker loadUpdateMarkerFile() {
        ProductUpdateMarker productUpdateMarker = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            productUpdateMarker = mapper.readValue(
                Files.newInputStream(getUpdateMarkerFile(), StandardOpenOption.READ),
                ProductUpdateMarker.class
            );
        } catch (IOException e) {
            logger.error("load update marker file", e);
        }
        return productUpdateMarker;
    }

    /**
     * TRUNCATE_EXISTING keeps a shorter JSON document from leaving the tail of an older, longer
     * one in the file. Write failures are only logged.
     */
    public void saveMarker() {
        try (OutputStream markerStream = Files.
            newOutputStream(getUpdateMarkerFile(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(markerStream, productUpdateMarker);
        } catch (Exception e) {
            logger.error("error during writing marker file to device directory", e);
        }
    }

    /**
     * True while a marker file exists in the device directory, regardless of its content.
     */
    public boolean hasBrokenUpdate() {
        return Files.exists(getUpdateMarkerFile());
    }

    /**
     * Returns an empty list when there is no update. For three files where two exist on the device
     * with matching size and checksum, the result is two successful entries.
     */
    public List<DownloadResult> getCopiedProductUpdate(ProductUpdateInfo productUpdate) {
        List<DownloadResult> copiedDownloads = new ArrayList<>();
        if (productUpdate.hasUpdate()) {
            DownloadFiles downloadFiles = productUpdate.getDownloadFiles();
            Map<Boolean, List<DownloadFile>> groupedDownloadFiles = downloadFiles.getFiles().stream()
                .collect(Collectors.groupingBy(downloadFile -> hasFileOnDevice(downloadFile, deviceDir)));

            // groupingBy creates no key for an empty group, so this is null when no file is on the
            // device.
            List<DownloadFile> copiedDownloadFiles = groupedDownloadFiles.get(AVAILABLE);

            if (Objects.nonNull(copiedDownloadFiles)) {
                copiedDownloads = copiedDownloadFiles.stream()
                    .map(downloadFile -> createDownloadResult(downloadFile))
                    .collect(Collectors.toList());
            }
        }
        return copiedDownloads;
    }

    /**
     * Looks up the file by its plain name directly under the given directory.
     */
    private boolean hasFileOnDevice(DownloadFile downloadFile, Path pathForMapBundle) {

        Path fileOnDevice = pathForMapBundle.resolve(downloadFile.getFileName());
        boolean isOnDevice = Files.exists(fileOnDevice)
            && isValid(downloadFile, fileOnDevice);
        logger.debug("has file {} in cache? {}", downloadFile.getFileName(), isOnDevice);
        return isOnDevice;
    }

    private boolean isValid(DownloadFile downloadFile, Path fileOnDevice) {
        try (SeekableByteChannel seekableByteChannel = Files.newByteChannel(fileOnDevice)) {
            // Compares the size first, so the more costly checksum is computed only for files
            // whose byte count already matches.
            boolean hasSameSize = downloadFile.getFileSize().equals(seekableByteChannel.size());
            return hasSameSize && isChecksumEqualToFileOnDevice(downloadFile, fileOnDevice);
        } catch (IOException e) {
            // The path is passed through getNoPersonalInfoPath before it is logged. Any
            // IOException makes the file count as not present.
            logger.error("can't check validity of file" + ComandStringUtils.getNoPersonalInfoPath(fileOnDevice,
                configurationModel.getId(), deviceDir.toString()), e);
            return false;
        }
    }

    private boolean isChecksumEqualToFileOnDevice(DownloadFile downloadFile, Path fileOnDevice) throws IOException {
        String checksum = FileUtils.calculateChecksum(fileOnDevice.toFile());
        // Objects.equals compares the strings without throwing when either checksum is null.
        return Objects.equals(checksum, downloadFile.getMd5Checksum());
    }

    /**
     * Builds a result from the remote file metadata rather than the local file, uses the file name
     * as the display name and marks the result successful.
     */
    private DownloadResult createDownloadResult(DownloadFile downloadFile) {
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.checksum = downloadFile.getMd5Checksum();
        downloadResult.displayName = downloadFile.getFileName();
        downloadResult.fileName = downloadFile.getFileName();
        downloadResult.fileSize = downloadFile.getFileSize();
        downloadResult.success = true;
        return downloadResult;
    }
}
