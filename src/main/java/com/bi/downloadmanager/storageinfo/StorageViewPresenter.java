/*
 * Fills a read-only info pane about the currently selected external storage device. On initialize,
 * the pane's visibility follows StoreInfoViewModel.visible, and the three key labels are bound to
 * localized texts through a property that holds the resource bundle. Each device change in
 * ExternalDeviceModel then calls updateStorageInfo, which refreshes the name, file system type,
 * space text and writable flag.
 */
package com.bi.downloadmanager.storageinfo;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.utils.Change;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class StorageViewPresenter implements Initializable {

    private static final String KEY_INFO_TYPE = "card.info.type";
    private static final String KEY_INFO_FREE_SIZE = "card.info.free";
    private static final String KEY_INFO_WRITABLE = "card.info.writable";
    private static final String KEY_YES = "app.message.yes";
    private static final String KEY_NO = "app.message.no";
    private static final String KEY_DEVICES_NO_NAME = "devices.not_name";
    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    @Inject
    StoreInfoViewModel storeInfoViewModel;

    @Inject
    ExternalDeviceModel externalDeviceModel;

    @FXML
    Pane storageInfoPane;

    @FXML
    Label storageNameLabel;

    @FXML
    Label typeKeyLabel;

    @FXML
    Label typeValueLabel;

    @FXML
    Label freeSizeKeyLabel;

    @FXML
    Label freeSizeValueLabel;

    @FXML
    Label writableKeyLabel;

    @FXML
    Label writableValueLabel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Wraps the bundle in a property so the label bindings can refer to it; getDeviceName also
        // reads the bundle from here.
        resourceProperty = new SimpleObjectProperty<>(resources);

        // The pane takes no mouse input and is skipped by focus traversal, so it never captures
        // clicks or tab focus meant for other controls.
        storageInfoPane.setMouseTransparent(true);
        storageInfoPane.setFocusTraversable(false);
        storageInfoPane.visibleProperty().bind(storeInfoViewModel.visible);

        bindTextPropertiesOfLabels();
        // updateStorageInfo receives the device info held in this property.
        Change.bindValue(externalDeviceModel.externalStorageInfoProperty(), this::updateStorageInfo);
    }

    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(resourceProperty, typeKeyLabel, KEY_INFO_TYPE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, freeSizeKeyLabel, KEY_INFO_FREE_SIZE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, writableKeyLabel, KEY_INFO_WRITABLE);
    }

    private void updateStorageInfo(ExternalStorageInfo storageInfo) {
        storageInfoPane.requestFocus();
        storageNameLabel.setText(getDeviceName(storageInfo));
        typeValueLabel.setText(storageInfo.getFileSystemType());
        freeSizeValueLabel.setText(storageInfo.getTotalSpaceDisplayName());
        // Holds a resource key, not display text; the binding below turns it into text from the
        // current bundle.
        String writable = storageInfo.isWritable() ? KEY_YES : KEY_NO;
        // Binding again replaces the label's previous binding, because a JavaFX property keeps
        // only one unidirectional binding.
        writableValueLabel.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(writable), resourceProperty));
    }

    private String getDeviceName(ExternalStorageInfo storageInfo) {
        String name = storageInfo.getName();
        // A null or empty name falls back to the localized text for an unnamed device.
        if (StringUtils.isEmpty(name)) {
            name = resourceProperty.get().getString(KEY_DEVICES_NO_NAME);
        }
        // Backslashes are stripped from the device ID, which is appended in parentheses with a
        // trailing space; for example, name USB and ID E:\ give "USB (E:) ".
        name += " (" + storageInfo.getDeviceID().replace("\\", "") + ") ";
        return name;
    }
}
