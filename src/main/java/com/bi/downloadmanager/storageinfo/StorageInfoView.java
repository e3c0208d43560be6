/*
 * FXML view whose constructors set the resource bundle used for its texts; the Locale constructor
 * loads the bundle named resources for that locale.
 */
package com.bi.downloadmanager.storageinfo;

import com.airhacks.afterburner.views.FXMLView;

import java.util.Locale;
import java.util.ResourceBundle;

public class StorageInfoView extends FXMLView {

    public StorageInfoView(ResourceBundle resourceBundle) {
        this.bundle = resourceBundle;
    }

    public StorageInfoView(Locale locale) {
        this(ResourceBundle.getBundle("resources", locale));
    }

}
