/*
 * FXML-backed view whose texts come from a resource bundle that the caller hands in.
 */
package com.bi.downloadmanager.settings.localcache;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class LocalCacheView extends FXMLView implements View {

    public LocalCacheView(ResourceBundle resources) {
        // Assigns the bundle field inherited from FXMLView.
        bundle = resources;
    }
}
