package com.bi.downloadmanager.localcache;

import com.airhacks.afterburner.views.I18NFXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

/**
 * The bundle must be set before the FXML loads, for localised label texts.
 */
public class ProductVersionsView extends I18NFXMLView implements View {

    public ProductVersionsView(ResourceBundle resourceBundle) {
        bundle = resourceBundle;
    }
}
