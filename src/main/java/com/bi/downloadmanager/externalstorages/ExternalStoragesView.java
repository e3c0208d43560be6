/*
 * FXML-backed page for external storages; the constructor sets the inherited bundle to the given
 * resources for its texts.
 */
package com.bi.downloadmanager.externalstorages;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

/**
 * View of the external storages page
 */
public class ExternalStoragesView extends FXMLView implements View {

    public ExternalStoragesView(final ResourceBundle resources) {
        bundle = resources;
    }
}
