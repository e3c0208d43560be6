package com.bi.downloadmanager.footer;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.DebugViewModel;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsView;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.Change;
import com.bi.downloadmanager.utils.ExternalLinkService;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.View;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Presenter for the footer.
 */
public class FooterPresenter implements Initializable {

    private static final String KEY_DLM_ID = "app.ID";
    private static final String KEY_APP_VERSION = "app.version";
    private static final String KEY_APP_LINKS_PROVIDER = "app.links.provider";
    private static final String KEY_APP_LINKS_LEGAL_NOTICES = "app.links.legal_notices";
    private static final String KEY_APP_LINKS_PRIVACY = "app.links.privacy";
    private static final String KEY_APP_LINKS_EXPORT = "app.links.export";
    private static final String TEXT_FOSS = "FOSS";
    private static final String LOCALE_DE = "de_DE";

    @Inject
    NavigationService navigationService;
    @Inject
    ExternalLinkService externalLinkService;
    @Inject
    ConfigurationModel configurationModel;
    @Inject
    SessionModel sessionModel;
    @Inject
    SettingsModel settingsModel;
    @Inject
    DebugViewModel debugViewModel;

    @FXML
    AnchorPane footerAnchorPane;
    @FXML
    HBox dmIdHBox;
    @FXML
    Labeled versionLabel;
    @FXML
    Labeled versionSuffixLabel;
    @FXML
    Label dmIdLabel;
    @FXML
    Label providerPrefixLabel;
    @FXML
    Labeled providerLink;
    @FXML
    Labeled legalLink;
    @FXML
    Labeled privacyLink;
    @FXML
    Labeled exportLink;
    @FXML
    Labeled fossLink;

    /**
     * Keyed by the clicked control itself; filled once in initialize, so URLs do not follow later
     * changes to the session locale or language.
     */
    private HashMap<Control, String> labelToLinkMapping;
    private SimpleObjectProperty<ResourceBundle> resourceProperty;
    /**
     * Positions matter: indices 0 to 3 hold the provider, legal, privacy and export keys that
     * bindTextPropertiesOfLabels reads by index.
     */
    private final List<String> localeKeysForLinks = new ArrayList<>();

    /**
     * Initialize the footer.
     * @param location
     * @param resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must exist before the key list is bound and before setDownloadManagerUuid runs, because
        // both bind against this property.
        resourceProperty = new SimpleObjectProperty<>(resources);
        prepareLocaleKeysForLinks();
        bindTextPropertiesOfLabels();
        // Only non-release builds get the debug toggle, and only a click with Ctrl held fires it.
        if (!configurationModel.getIsRelease()) {
            versionSuffixLabel.setOnMouseClicked(event -> toggleDebugViewWhenControlDown(event));
            versionLabel.setOnMouseClicked(event -> toggleDebugViewWhenControlDown(event));
        }
        labelToLinkMapping = new HashMap<>();
        // The prefix is computed again here, so it carries the year current at initialization.
        labelToLinkMapping.put(providerPrefixLabel, getProviderPrefix());
        labelToLinkMapping.put(providerLink, getCopyrightURL());
        labelToLinkMapping.put(legalLink, getLegalURL());
        labelToLinkMapping.put(privacyLink, getPrivacyURL());
        labelToLinkMapping.put(exportLink, getExportLink());
        labelToLinkMapping.put(fossLink, getFossURL());

        // The listener runs on each view change and passes the previous and new view to the style
        // swap.
        navigationService.currentViewProperty().addListener((observable, oldValue, newValue) -> this.changeUuidBackgrounds(oldValue, newValue));

        // Change.bindValue receives the settings UUID property and calls setDownloadManagerUuid
        // with its value.
        Change.bindValue(settingsModel.downloadManagerUuidProperty(), this::setDownloadManagerUuid);
    }

    private void toggleDebugViewWhenControlDown(MouseEvent event) {
        if (event.isControlDown()) {
            debugViewModel.toggle();
        }
    }

    private void bindTextPropertiesOfLabels() {
        // Indices follow the insertion order in prepareLocaleKeysForLinks; reordering that list
        // would put the wrong text on these links.
        LabeledUtils.bindTextPropertyOf(resourceProperty, providerLink, localeKeysForLinks.get(0));
        LabeledUtils.bindTextPropertyOf(resourceProperty, legalLink, localeKeysForLinks.get(1));
        LabeledUtils.bindTextPropertyOf(resourceProperty, privacyLink, localeKeysForLinks.get(2));
        LabeledUtils.bindTextPropertyOf(resourceProperty, exportLink, localeKeysForLinks.get(3));
        LabeledUtils.bindTextPropertyOf(resourceProperty, versionLabel, KEY_APP_VERSION);
        // These three texts are set once rather than bound, so a later bundle change does not
        // update them.
        providerPrefixLabel.setText(getProviderPrefix());
        fossLink.setText(TEXT_FOSS);
        versionSuffixLabel.setText(getVersionSuffix());
    }

    private void prepareLocaleKeysForLinks() {
        Collections.addAll(localeKeysForLinks, KEY_APP_LINKS_PROVIDER, KEY_APP_LINKS_LEGAL_NOTICES,
                KEY_APP_LINKS_PRIVACY, KEY_APP_LINKS_EXPORT, TEXT_FOSS);
    }

    private String getProviderPrefix() {
        // Uses the default time zone and locale calendar, so the year can differ from UTC around
        // New Year.
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        return "© " + year + " ";
    }

    private String getVersionSuffix() {
        // Example: version number 1.2 with label beta gives ": 1.2 beta"; with an empty label it
        // gives ": 1.2".
        String versionSuffix = ": " + configurationModel.getVersionNumber();
        if (!configurationModel.getVersionLabel().isEmpty()) {
            versionSuffix = versionSuffix + " " + configurationModel.getVersionLabel();
        }
        return versionSuffix;
    }

    private void changeUuidBackgrounds(View oldView, View newView) {
        // Reference comparison; if the same view instance is reported again, styles stay
        // untouched.
        if (oldView != newView) {
            String removeCss = "dmIdSettings";
            String addCss = "dmIdMain";
            // Matches only the exact SettingsView class, not subclasses; every other view gets the
            // main styling.
            if (newView.getClass().equals(SettingsView.class)) {
                removeCss = "dmIdMain";
                addCss = "dmIdSettings";
            }
            this.changeUuidCss(removeCss, addCss);
        }
    }

    /**
     * The HBox uses the name with a Bar suffix and the label the bare name, e.g. entering settings
     * removes dmIdMainBar and dmIdMain and adds dmIdSettingsBar and dmIdSettings.
     */
    private void changeUuidCss(String removeCss, String addCss) {
        dmIdHBox.getStyleClass().remove(removeCss + "Bar");
        dmIdLabel.getStyleClass().remove(removeCss);
        dmIdHBox.getStyleClass().add(addCss + "Bar");
        dmIdLabel.getStyleClass().add(addCss);
    }

    private void setDownloadManagerUuid(UUID downloadManagerUuid) {
        // Calling bind again replaces the previous binding, so each new UUID takes over the label;
        // the text is the bundle entry for app.ID, a colon and the UUID in upper case.
        dmIdLabel.textProperty().bind(
                new ResourceTextBinding(new SimpleObjectProperty<>(KEY_DLM_ID), resourceProperty)
                        .concat(": ")
                        .concat(downloadManagerUuid.toString().toUpperCase())
        );
    }

    private String getLegalURL() {
        String url = configurationModel.getLegalEnURL();
        // Only the exact locale de_DE selects the German URL; plain de or de_AT fall back to the
        // English one.
        if (sessionModel.getLocale().toString().equals(LOCALE_DE)) {
            url = configurationModel.getLegalURL();
        }
        return url;
    }

    private String getCopyrightURL() {
        String url = configurationModel.getCopyrightEnURL();
        if (sessionModel.getLocale().toString().equals(LOCALE_DE)) {
            url = configurationModel.getCopyrightURL();
        }
        return url;
    }

    private String getPrivacyURL() {
        // String.replace swaps every literal occurrence; e.g. a template {0}/privacy/{1} with
        // server S and language de becomes S/privacy/de.
        return configurationModel.getPrivacyLink()
                .replace("{0}", configurationModel.getServerUrl())
                .replace("{1}", sessionModel.getLanguage());
    }

    private String getExportLink() {
        // Filled the same way as the privacy link: {0} becomes the server URL and {1} the session
        // language.
        return configurationModel.getExportURL()
                .replace("{0}", configurationModel.getServerUrl())
                .replace("{1}", sessionModel.getLanguage());
    }

    private String getFossURL() {
        return configurationModel.getFossURL();
    }

    /**
     * Handles a clicking on a Link in the footer.
     * @param mouseEvent
     */
    public void handleLinkClicked(MouseEvent mouseEvent) {
        Object source = mouseEvent.getSource();
        // Controls absent from the map yield null, and StringUtils.isNotEmpty rejects both null
        // and empty strings, so such clicks do nothing.
        String linkToOpen = labelToLinkMapping.get(source);
        if (StringUtils.isNotEmpty(linkToOpen)) {
            externalLinkService.openLinkInBrowser(linkToOpen);
        }
    }

}
