/*
 * Keeps the observable list of detected external devices, sorted by device ID after each single
 * add or remove, and a flag that is true while the list is not empty. The list is created in
 * postConstruct, so every other method needs that to have run first. Each mutator refreshes the
 * flag afterwards.
 */
package com.bi.downloadmanager.system;

import com.bi.common.driveinfodetector.ExternalStorageInfo;

import java.util.Comparator;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;

public class ExternalDevicesModel {
    private ObservableList<ExternalStorageInfo> externalDevices;
    private final SimpleBooleanProperty hasExternalDevicesProperty = new SimpleBooleanProperty();

    @PostConstruct
    public void postConstruct() {
        externalDevices = FXCollections.observableArrayList();
    }

    public ReadOnlyBooleanProperty hasExternalDevicesProperty() {
        return hasExternalDevicesProperty;
    }

    public void setHasExternalDevicesProperty() {
        hasExternalDevicesProperty.set(!externalDevices.isEmpty());
    }

    /**
     * Appends every given device with neither a duplicate check nor sorting, unlike
     * addExternalDevice.
     */
    public void setExternalDevices(ObservableList<ExternalStorageInfo> externalDevices) {
        this.externalDevices.addAll(externalDevices);
        setHasExternalDevicesProperty();
    }

    public ObservableList<ExternalStorageInfo> getExternalDevices() {
        return externalDevices;
    }

    public void addExternalDevice(ExternalStorageInfo externalDevice) {
        // Duplicates are found by ExternalStorageInfo equals. A listed device leaves the list
        // unchanged; otherwise, for example, adding D: to [F:] gives [D:, F:].
        if(!externalDevices.contains(externalDevice)) {
            externalDevices.add(externalDevice);
            FXCollections.sort(externalDevices, Comparator.comparing(ExternalStorageInfo::getDeviceID));
        }
        setHasExternalDevicesProperty();
    }

    public void removeExternalDevice(ExternalStorageInfo externalDevice) {
        externalDevices.remove(externalDevice);
        // Sorting after a removal also orders any entries put in unsorted through
        // setExternalDevices.
        FXCollections.sort(externalDevices, Comparator.comparing(ExternalStorageInfo::getDeviceID));
        setHasExternalDevicesProperty();
    }
}
