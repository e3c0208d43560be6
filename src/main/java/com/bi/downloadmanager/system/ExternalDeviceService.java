/*
 * Starts the external storage polling service at construction and mirrors its detected devices
 * into ExternalDevicesModel. It also clears ExternalDeviceModel's selection when the selected
 * device disappears. Change events from the service list are read on the thread that fires them,
 * and each add or remove is scheduled onto the FX thread. The class also scans a device's root
 * folder for entries that are not the update marker, not hidden and not under System Volume
 * Information, either as a yes/no check or as a list computed asynchronously.
 */
package com.bi.downloadmanager.system;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.common.driveinfodetector.ExternalStorageInfoService;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalDeviceService {

    private static final Logger logger = LogManager.getLogger(ExternalDeviceService.class);
    private static final String LOAD_DEVICE_SERVICE = "LOAD DEVICE SERVICE";
    private static final String SYSTEM_VOLUME_INFORMATION_DIR = "System Volume Information";

    @Inject
    ConfigurationModel configurationModel;

    @Inject
    ExternalDeviceModel externalDeviceModel;

    @Inject
    ExternalDevicesModel externalDevicesModel;

    @Inject
    ExternalStorageInfoService externalStorageInfoService;

    @PostConstruct
    void postConstruct() {
        // Times service startup under the LOAD DEVICE SERVICE key and logs the elapsed time at
        // debug level.
        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_DEVICE_SERVICE);
        externalStorageInfoService.setPollingInterval(configurationModel.getDevicePollingIntervalValue());
        externalStorageInfoService.startService();
        ObservableList<ExternalStorageInfo> externalStorageList = externalStorageInfoService.getExternalStorageInfoList();
        // The listener is attached before the current list is copied, so a device added between
        // these two steps still reaches the model; addExternalDevice skips a device that is
        // already listed.
        externalStorageList.addListener(this::updateDriveList);
        // Copies the devices already detected at startup; later changes arrive only through the
        // listener.
        setExternalDevices(externalStorageInfoService.getExternalStorageInfoList());
        stopWatch.log(LOAD_DEVICE_SERVICE, logger::debug);
    }

    @PreDestroy
    public void preDestroy() {
        shutdownExternalStorageInfoService();
    }

    private void updateDriveList(ListChangeListener.Change change) {
        // Change events arrive from the polling thread, which goes on changing the list: the change
        // is read there while it is current, and models bound to the UI are updated on the FX
        // thread.
        internalUpdate(change);
    }

    private void internalUpdate(ListChangeListener.Change change) {
        // One change can carry several added and removed ranges, and next() steps through each of
        // them in turn.
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().stream().forEach(storageInfo -> {
                    ExternalStorageInfo externalStorageInfo = (ExternalStorageInfo) storageInfo;
                    // Each added device becomes its own FX task, so devices reach the model in
                    // runLater queue order.
                    Platform.runLater(() -> addExternalDevice(externalStorageInfo));
                });
            }

            if (change.wasRemoved()) {
                change.getRemoved().stream().forEach(storageInfo -> {
                    ExternalStorageInfo externalStorageInfo = (ExternalStorageInfo) storageInfo;
                    Platform.runLater(() -> {
                        // The check compares paths, so the selection is cleared even when the
                        // removed info is a different object with the same path.
                        if (externalDeviceModel.isCurrentSelectedDevice(externalStorageInfo)) {
                            removeSelectedDevice();
                        }
                        removeExternalDevice(externalStorageInfo);
                    });
                });
            }
        }
    }

    /**
     * Also called from preDestroy, so the polling service stops when this bean is destroyed.
     */
    public void shutdownExternalStorageInfoService() {
        externalStorageInfoService.shutdownService();
    }


    private void setExternalDevices(ObservableList<ExternalStorageInfo> externalStorageList) {
        externalDevicesModel.setExternalDevices(externalStorageList);
    }

    public void addExternalDevice(ExternalStorageInfo externalDevice) {
        externalDevicesModel.addExternalDevice(externalDevice);
    }

    public void removeExternalDevice(ExternalStorageInfo externalDevice) {
        externalDevicesModel.removeExternalDevice(externalDevice);
    }

    public void setSelectedDevice(ExternalStorageInfo selectedDevice) {
        externalDeviceModel.setExternalStorageInfo(selectedDevice);
    }

    public void removeSelectedDevice() {
        externalDeviceModel.removeSelectedDevice();
    }

    /**
     * Returns true at the first root entry that passes all three filters; a null path, or a folder
     * that listFiles cannot read and so returns null for, gives false.
     */
    public boolean hasNotAllowedFiles(Path devicePath) {
        if (Objects.nonNull(devicePath)) {
            File[] folderFiles = devicePath.toFile().listFiles();
            if (Objects.nonNull(folderFiles)) {
                return Arrays.stream(folderFiles)
                        .map(File::toPath)
                        .filter(this::isNotUpdateFile)
                        .filter(this::isNotHiddenFile)
                        .filter(this::isNotSystemInformationFile)
                        .findAny()
                        .isPresent();
            }
        }
        return false;
    }

    /**
     * Runs on the common fork-join pool through supplyAsync. The future holds an empty list for a
     * null or unreadable path; otherwise it holds every root entry that passes the same filters as
     * hasNotAllowedFiles.
     */
    public CompletableFuture<List<Path>> getNotAllowedRootFiles(Path devicePath) {
        return CompletableFuture.supplyAsync(() -> {
            List<Path> deleteList = new ArrayList<>();
            if (Objects.nonNull(devicePath)) {
                File[] folderFiles = devicePath.toFile().listFiles();
                if (Objects.nonNull(folderFiles)) {
                    return Arrays.stream(folderFiles)
                            .map(File::toPath)
                            .filter(this::isNotUpdateFile)
                            .filter(this::isNotHiddenFile)
                            .filter(this::isNotSystemInformationFile)
                            .collect(Collectors.toList());
                }
            }
            return deleteList;
        });
    }

    /**
     * File.isHidden follows the platform rule: the hidden attribute on Windows, or a leading dot
     * on Unix-like systems.
     */
    private boolean isNotHiddenFile(Path path) {
        return !path.toFile().isHidden();
    }

    boolean isUpdateFile(Path path) {
        // A directory is compared by the empty string instead of its own name, so a folder named
        // like the marker file is not treated as the update file.
        String fileName = Files.isDirectory(path) ? "" : path.getFileName().toString();
        return configurationModel.getUpdateMarkerFile().equals(fileName);
    }

    private boolean isNotUpdateFile(Path path) {
        return !isUpdateFile(path);
    }

    private boolean isNotSystemInformationFile(Path path) {
        return !isSystemInformationFile(path);
    }

    private boolean isSystemInformationFile(Path path) {
        // A substring test on the whole path string: D:\System Volume Information matches, and so
        // would any other path containing that text.
        return path.toFile().getPath().indexOf(SYSTEM_VOLUME_INFORMATION_DIR) > -1;
    }

}
