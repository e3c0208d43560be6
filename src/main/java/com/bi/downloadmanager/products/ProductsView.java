package com.bi.downloadmanager.products;

import com.airhacks.afterburner.views.I18NFXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

/**
 * The bundle is assigned before the FXML view is loaded.
 */
public class ProductsView extends I18NFXMLView implements View {
    public ProductsView(ResourceBundle bundle) {
        this.bundle = bundle;
    }
}
