/*
 * Holds the currently selected external storage device as observable properties: its info, its
 * root path, and a derived flag for whether a device is selected and present. Setting the info
 * also sets the path from it, and removal clears both. The flag is bound in postConstruct, so it
 * tracks the info only after the injector has called that method.
 */
package com.bi.downloadmanager.system;

import com.bi.common.driveinfodetector.ExternalStorageInfo;

import java.nio.file.Path;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;

public class ExternalDeviceModel {
    private final SimpleBooleanProperty hasSelectedDevicePresentProperty = new SimpleBooleanProperty();
    private final SimpleObjectProperty<ExternalStorageInfo> externalStorageInfo = new SimpleObjectProperty();
    private final SimpleObjectProperty<Path> deviceDirectory = new SimpleObjectProperty();

    @PostConstruct
    public void postConstruct() {
        // The binding recomputes when the info property changes to another value; a change in
        // isPresent on the same info object does not invalidate it.
        hasSelectedDevicePresentProperty.bind(externalStorageInfo.isNotNull()
                .and(Bindings.createBooleanBinding(() ->  externalStorageInfo.isNotNull().get()
                        && externalStorageInfo.getValue().isPresent(), externalStorageInfo)));
    }

    public ReadOnlyObjectProperty<ExternalStorageInfo>  externalStorageInfoProperty() {
        return externalStorageInfo;
    }

    public ReadOnlyObjectProperty<Path> deviceDirectoryProperty() {
        return deviceDirectory;
    }

    public void setDeviceDirectory(Path deviceDirectory) {
        this.deviceDirectory.set(deviceDirectory);
    }

    /**
     * The argument must be non-null, since its path is read right away; use removeSelectedDevice
     * to clear the selection.
     */
    public void setExternalStorageInfo(ExternalStorageInfo externalStorageInfo) {
        this.externalStorageInfo.set(externalStorageInfo);
        setDeviceDirectory(externalStorageInfo.getPath());
    }

    public boolean isSelectedDevicePresent() {
        return hasSelectedDevicePresentProperty.get();
    }

    /**
     * Compares paths with equals, so two info objects with the same mount path count as the same
     * device; the result is false when no directory is set, because no path equals null.
     */
    public boolean isCurrentSelectedDevice(ExternalStorageInfo storageDevice) {
        return storageDevice.getPath().equals(deviceDirectoryProperty().get());
    }

    public ReadOnlyBooleanProperty hasSelectedDeviceProperty() {
        return hasSelectedDevicePresentProperty;
    }

    public void removeSelectedDevice() {
        externalStorageInfo.set(null);
        deviceDirectory.set(null);
    }
}
