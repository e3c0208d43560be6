/*
 * Fills the product detail panel. The caption labels take their text from resource keys through a
 * property holding the resource bundle, and the value labels show the fields of whichever product
 * is selected in the settings model. initialize binds the captions first and then registers a
 * listener, so the values change only when the selected product changes. Until then they keep
 * whatever the FXML gave them. ProductListPresenter sets that selection when a table row is
 * chosen.
 */
package com.bi.downloadmanager.products;

import com.bi.downloadmanager.settings.SettingsModel;

import io.swagger.client.model.Product;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import javax.inject.Inject;

import static com.bi.downloadmanager.utils.misc.LabeledUtils.bindTextPropertyOf;

public class ProductInfoPresenter implements Initializable {
    private static final String KEY_MARKET = "card.info.market";
    private static final String KEY_PART_NUMBER = "product.partnumber";
    private static final String KEY_TYPE = "card.info.type";
    private static final String KEY_DISK = "card.info.disk";
    private static final String KEY_NTG = "card.info.ntg";
    private static final String KEY_VERSION = "card.info.version";
    private static final String KEY_FILE_SIZE = "product.filesize";
    private static final String KEY_AVAILABLE_SINCE = "product.available_since";

    @Inject
    SettingsModel settingsModel;

    @FXML
    Label partNumberLabel;

    @FXML
    Label partNumberValue;

    @FXML
    Label typeLabel;

    @FXML
    Label typeValue;

    @FXML
    Label discLabel;

    @FXML
    Label discValue;

    @FXML
    Label ntgLabel;

    @FXML
    Label ntgValue;

    @FXML
    Label marketLabel;

    @FXML
    Label marketValue;

    @FXML
    Label versionLabel;

    @FXML
    Label versionValue;

    @FXML
    Label packetSizeLabel;

    @FXML
    Label packetSizeValue;

    @FXML
    Label availableSinceLabel;

    @FXML
    Label availableSinceValue;

    /**
     * Holds the bundle passed to initialize; both the caption bindings and the disc value read
     * their text from it.
     */
    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must exist before bindTextPropertiesOfLabels runs, because each caption binding is built
        // on this property.
        resourceProperty = new SimpleObjectProperty<>(resources);
        bindTextPropertiesOfLabels();
        // A change listener reacts only to later changes, so a product selected before this view
        // loads is not shown until the selection changes again.
        settingsModel.selectedProductProperty().addListener((observable, oldValue, newValue) -> updateProductInfo(newValue));
    }

    private void bindTextPropertiesOfLabels() {
        bindTextPropertyOf(resourceProperty, partNumberLabel, KEY_PART_NUMBER);
        bindTextPropertyOf(resourceProperty, typeLabel, KEY_TYPE);
        bindTextPropertyOf(resourceProperty, discLabel, KEY_DISK);
        bindTextPropertyOf(resourceProperty, ntgLabel, KEY_NTG);
        bindTextPropertyOf(resourceProperty, marketLabel, KEY_MARKET);
        bindTextPropertyOf(resourceProperty, versionLabel, KEY_VERSION);
        bindTextPropertyOf(resourceProperty, packetSizeLabel, KEY_FILE_SIZE);
        bindTextPropertyOf(resourceProperty, availableSinceLabel, KEY_AVAILABLE_SINCE);
    }

    /**
     * Copies the product's fields into the value labels as plain text, except the disc value.
     */
    private void updateProductInfo(Product product) {
        partNumberValue.setText(product.getId());
        typeValue.setText(product.getFileSystemTypesAsString());
        // The disk note is used as a resource key rather than shown directly, so the disc text is
        // looked up in the bundle like the captions.
        bindTextPropertyOf(resourceProperty, discValue, product.getDiskNote());
        ntgValue.setText(product.getNtg());
        marketValue.setText(product.getMarket());
        versionValue.setText(product.getVersion());
        packetSizeValue.setText(product.getFormatPacketSize());
        availableSinceValue.setText(product.getAvailableSince());
    }
}
