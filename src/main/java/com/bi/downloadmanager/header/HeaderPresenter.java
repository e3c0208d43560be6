/*
 * Drives the header: binds localized title and button texts, shows either the title or the device
 * controls depending on login state, and handles settings, support, logout and device clicks. The
 * device button toggles the storage info panel's shared visible property, and each change made
 * here also restyles the device box. Navigating to another view closes the panel and any
 * invalidation of device selection hides it. The support link is built from a configured template,
 * the server URL and a supported language.
 */
package com.bi.downloadmanager.header;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.settings.SettingsView;
import com.bi.downloadmanager.storageinfo.StoreInfoViewModel;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.ExternalLinkService;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import javax.inject.Inject;

/**
 * Presenter for the header.
 */
public class HeaderPresenter implements Initializable {

    private static final String KEY_DM_TITLE = "login.dm.title";
    private static final String KEY_CARD_NOT_FOUND = "top.card_not_found";
    private static final String KEY_CARD_FOUND = "top.card_found";
    private static final String KEY_MENU_SUPPORT = "top.menu.support";
    private static final String KEY_MENU_SETTINGS = "top.menu.settings";
    private static final String KEY_MENU_LOGOUT = "top.menu.logout";

    @Inject
    SessionModel sessionModel;
    @Inject
    ConfigurationModel configurationModel;
    @Inject
    NavigationService navigationService;
    @Inject
    ExternalDeviceModel externalDeviceModel;
    @Inject
    StoreInfoViewModel storageInfoViewModel;
    @Inject
    ExternalLinkService externalLinkService;

    @FXML
    AnchorPane headerAnchorPane;
    @FXML
    HBox dmTitleBox;
    @FXML
    Label dmTitleLabel;
    @FXML
    HBox settingsHBox;
    @FXML
    Button settingsButton;
    @FXML
    HBox deviceHBox;
    @FXML
    Button deviceFoundButton;
    @FXML
    Button logoutButton;
    @FXML
    Button supportButton;

    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    public void initialize(final URL location, final ResourceBundle resources) {
        resourceProperty = new SimpleObjectProperty<>(resources);
        headerAnchorPane.setMinWidth(configurationModel.getMinWidth());
        this.bindTextPropertiesOfLabels();
        // While navigation is locked the settings box ignores mouse input, so the settings button
        // cannot be clicked.
        settingsHBox.mouseTransparentProperty().bind(navigationService.isNavigationLockedProperty());
        // True only when a session key exists and a device is selected; the title area and the
        // device area are bound to opposite values.
        BooleanBinding isUserLogin = sessionModel.getSessionKey().isNotNull()
                .and(externalDeviceModel.hasSelectedDeviceProperty());
        dmTitleBox.visibleProperty().bind(isUserLogin.not());
        // Binding managed alongside visible keeps the hidden node from taking layout space.
        dmTitleBox.managedProperty().bind(isUserLogin.not());
        dmTitleLabel.visibleProperty().bind(isUserLogin.not());
        dmTitleLabel.managedProperty().bind(isUserLogin.not());
        deviceHBox.visibleProperty().bind(isUserLogin);
        deviceHBox.managedProperty().bind(isUserLogin);
        deviceFoundButton.visibleProperty().bind(isUserLogin);
        deviceFoundButton.managedProperty().bind(isUserLogin);
        this.setStyleDeviceFoundButton();

        this.navigationService.currentViewProperty().addListener((observable, oldView, newView) -> {
            this.closeStorageInfoPanel();
        });

        // hideStorageInfoPanel takes an Observable, so it fits InvalidationListener as a method
        // reference and fires on any invalidation of device selection.
        InvalidationListener invalidationListener = this::hideStorageInfoPanel;
        this.externalDeviceModel.hasSelectedDeviceProperty().addListener(invalidationListener);
    }

    private void setStyleDeviceFoundButton() {
        // The inline -fx-graphic style switches the button icon between the found and not-found
        // images as device selection changes.
        SimpleStringProperty deviceFoundProperty = new SimpleStringProperty("-fx-graphic: " + "url(/assets/images/ic_speicherkarte.png);");
        SimpleStringProperty deviceNotFoundProperty = new SimpleStringProperty("-fx-graphic: " + "url(/assets/images/ic_speicherkarte_notfound.png);");
        deviceFoundButton.styleProperty().bind(Bindings.when(this.externalDeviceModel.hasSelectedDeviceProperty())
                .then(deviceFoundProperty)
                .otherwise(deviceNotFoundProperty));
    }

    private void bindTextPropertiesOfLabels() {
        // The title is recomputed whenever the bundle property changes.
        dmTitleLabel.textProperty().bind(Bindings.createStringBinding(this::renderTitle, resourceProperty));
        SimpleObjectProperty<String> deviceFoundMode = new SimpleObjectProperty<>();
        // This property holds a key rather than text, so the device button label follows both
        // device selection and the bundle.
        deviceFoundMode.bind(Bindings.when(externalDeviceModel.hasSelectedDeviceProperty()).then(KEY_CARD_FOUND).otherwise(KEY_CARD_NOT_FOUND));
        LabeledUtils.bindTextPropertyOf(resourceProperty, supportButton, KEY_MENU_SUPPORT);
        LabeledUtils.bindTextPropertyOf(resourceProperty, settingsButton, KEY_MENU_SETTINGS);
        LabeledUtils.bindTextPropertyOf(resourceProperty, deviceFoundButton, deviceFoundMode);
        LabeledUtils.bindTextPropertyOf(resourceProperty, logoutButton, KEY_MENU_LOGOUT);
    }

    private String renderTitle() {
        // ResourceBundle.getString throws MissingResourceException if the bundle lacks the title
        // key.
        return this.resourceProperty.get().getString(KEY_DM_TITLE);
    }

    public void deviceClicked(final MouseEvent mouseEvent) {
        // Without a selected device the click is ignored, so the panel cannot be opened empty.
        if (!this.externalDeviceModel.hasSelectedDeviceProperty().get()) {
            return;
        }
        final BooleanProperty visible = storageInfoViewModel.visible;
        visible.setValue(!visible.getValue());
        // Styles the box after the toggle so its look matches the new visibility.
        this.updateDeviceBoxStyle(visible.getValue());
    }

    private void updateDeviceBoxStyle(boolean isVisible) {
        String cssDeviceBox = "buttonBox";

        if (isVisible) {
            // Visible panel gives buttonBoxActive, hidden gives buttonBox.
            cssDeviceBox = "buttonBoxActive";
        }
        changePaneStyle(deviceHBox, cssDeviceBox);
    }

    public void hideStorageInfoPanel(final Observable observable) {
        BooleanProperty visible = storageInfoViewModel.visible;
        // Sets hidden and restyles even when the panel was already hidden.
        visible.setValue(Boolean.FALSE);
        this.updateDeviceBoxStyle(visible.getValue());
    }

    private void closeStorageInfoPanel() {
        // Boolean.TRUE.equals treats a null value as not visible, and the box is only restyled
        // when the panel was actually open.
        if (Boolean.TRUE.equals(this.storageInfoViewModel.visible.getValue())) {
            this.storageInfoViewModel.visible.setValue(false);
            this.updateDeviceBoxStyle(false);
        }
    }

    private void changePaneStyle(Pane pane, String cssClass) {
        // Clearing removes every style class, including any from FXML, so the pane ends with
        // exactly the one class given.
        pane.getStyleClass().clear();
        pane.getStyleClass().add(cssClass);
    }

    public void settingButtonClicked(final MouseEvent event) {
        this.navigationService.navigate(SettingsView.class);
    }

    public void logoutButtonClicked(final MouseEvent mouseEvent) {
        // Ends the whole JavaFX application instead of clearing the session.
        Platform.exit();
    }

    public void supportButtonClicked(MouseEvent mouseEvent) {
        this.externalLinkService.openLinkInBrowser(this.getHelpAndSupportURL());
    }

    private String getHelpAndSupportURL() {
        // Only de and zh are passed through; any other language, e.g. fr, falls back to en.
        String lang = "en";
        if (sessionModel.getLanguage().equals("de")) {
            lang = sessionModel.getLanguage();
        } else if (sessionModel.getLanguage().equals("zh")) {
            lang = sessionModel.getLanguage();
        }
        // Placeholders as in the footer: {0} takes the server URL and {1} the chosen language.
        return configurationModel.getHelpAndSupportLink()
                .replace("{0}", configurationModel.getServerUrl())
                .replace("{1}", lang);
    }

}
