/*
 * Controller for the client-update FXML view. On initialization it wraps the supplied resource
 * bundle and a message key in observable properties, then hands them to LabeledUtils for the
 * header label, the message label and the update button.
 */
package com.bi.clientupdate;

import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class ClientUpdatePresenter implements Initializable {

    private final static String KEY_UPDATE = "product_list.update";

    @FXML
    Pane updatePane;

    @FXML
    Button updateButton;

    @FXML
    Label updateMessageLabel;

    @FXML
    Label updateHeaderLabel;

    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    private SimpleObjectProperty<String> updateMessageKey;

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        this.resourceProperty = new SimpleObjectProperty<>(resources);
        // The message label gets this key property itself rather than a string, while the header
        // label and the button share the constant KEY_UPDATE.
        this.updateMessageKey = new SimpleObjectProperty<>();

        this.updateMessageKey.setValue("app.find_update.customer");

        // Runs after both properties are created; calling it earlier would hand LabeledUtils null
        // fields instead of properties.
        bindTextPropertiesOfLabels();

    }

    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(this.resourceProperty, this.updateHeaderLabel, KEY_UPDATE);
        LabeledUtils.bindTextPropertyOf(this.resourceProperty, this.updateMessageLabel, this.updateMessageKey);
        LabeledUtils.bindTextPropertyOf(this.resourceProperty, this.updateButton, KEY_UPDATE);
    }
}
