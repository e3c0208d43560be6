/*
 * Afterburner view paired with ProductVersionsPresenter; its bundle is set to the given resources
 * before the FXML loads.
 */
package com.bi.downloadmanager.localcache;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class ProductVersionsView extends FXMLView implements View {

    public ProductVersionsView(ResourceBundle resourceBundle) {
        bundle = resourceBundle;
    }
}
