/*
 * Stores the given resource bundle in afterburner's bundle field, so the products screen FXML
 * loads with it.
 */
package com.bi.downloadmanager.products;

import com.airhacks.afterburner.views.FXMLView;
import com.bi.downloadmanager.utils.View;

import java.util.ResourceBundle;

public class ProductsView extends FXMLView implements View {
    public ProductsView(ResourceBundle bundle) {
        this.bundle = bundle;
    }
}
