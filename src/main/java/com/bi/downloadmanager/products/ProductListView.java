/*
 * Stores the given resource bundle in afterburner's bundle field, so the product list FXML loads
 * with it.
 */
package com.bi.downloadmanager.products;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class ProductListView extends FXMLView implements View {
    public ProductListView(ResourceBundle bundle) {
        this.bundle = bundle;
    }
}
