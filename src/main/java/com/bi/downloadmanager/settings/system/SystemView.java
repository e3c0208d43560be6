/*
 * FXML-backed view for the system settings, built with a resource bundle that the caller supplies.
 */
package com.bi.downloadmanager.settings.system;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class SystemView extends FXMLView implements View {

    public SystemView(ResourceBundle resources) {
        // Sets the inherited bundle field to the caller's bundle.
        bundle = resources;
    }
}
