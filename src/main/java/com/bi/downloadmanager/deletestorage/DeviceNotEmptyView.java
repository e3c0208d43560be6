/*
 * Afterburner FXML view whose constructor places the supplied resource bundle in the inherited
 * bundle field.
 */
package com.bi.downloadmanager.deletestorage;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class DeviceNotEmptyView extends FXMLView implements View {

    public DeviceNotEmptyView(ResourceBundle resources) {
        super.bundle = resources;
    }
}
