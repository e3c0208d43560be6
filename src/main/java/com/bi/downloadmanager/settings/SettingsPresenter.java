package com.bi.downloadmanager.settings;

import com.bi.common.proxy.ProxyCheckResult;
import com.bi.common.proxy.ProxyDetection;
import com.bi.common.settings.xml.SettingsProxy;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.settings.localcache.LocalCacheView;
import com.bi.downloadmanager.settings.system.SystemView;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.utils.Change;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.ComandStringUtils;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for the settings-UI
 * Shows buttons, tab pane and messages for the user.
 * Can be used for storing the required settings for DM.
 *
 */
public class SettingsPresenter implements Initializable {

    private final Logger logger = LogManager.getLogger(SettingsPresenter.class);

    private static final String LOAD_SETTINGS_VIEW = "LOAD SETTINGS VIEW";

    private static final String KEY_PROXY_SERVER_TAB = "settings.proxyserver";
    private static final String KEY_LOCAL_CACHE_TAB = "settings.localCache";

    private static final String KEY_SAVE_BUTTON = "app.links.save";
    private static final String KEY_BACK_BUTTON = "app.links.back";

    private static final String KEY_SAVE_SUCCESS = "settings.msg.save_success";
    private static final String KEY_NOT_ONLINE = "app.message.not_online";
    private static final String KEY_NOT_ONLINE_PROXY = "app.message.not_online_proxy";

    private static final String CSS_CLASS_SUCCESS = "successMessage";
    private static final String CSS_CLASS_ERROR_MESSAGE = "errorMessage";

    // Sleep time in milliseconds
    private static final int ANIMATION_TIME_FOR_PROGRESS_INDICATOR = 500;

    @Inject
    NavigationService navigationService;

    @Inject
    SettingsService settingsService;

    @Inject
    SettingsModel settingsModel;

    @Inject
    ExternalDeviceModel externalDeviceModel;

    @FXML
    AnchorPane settingsPane;

    @FXML
    AnchorPane system;

    @FXML
    AnchorPane localCache;

    @FXML
    TabPane tabs;

    @FXML
    Tab systemTab;

    @FXML
    Tab localCacheTab;

    @FXML
    Button saveButton;

    @FXML
    Button backButton;

    @FXML
    Label messageLabel;

    // indicator visible during connection test
    @FXML
    ProgressIndicator saveProgressIndicator;

    @Inject
    ProxyDetection proxyDetection;

    @Inject
    ConfigurationModel configurationModel;

    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    private final SimpleObjectProperty<String> messageProperty = new SimpleObjectProperty<>(null);

    // track active Tab
    private final SimpleBooleanProperty localCacheTabIsActive = new SimpleBooleanProperty(Boolean.FALSE);

    // result of the last proxy connection test
    private final SimpleBooleanProperty proxyConnectionTestSuccessful = new SimpleBooleanProperty(Boolean.TRUE);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        resourceProperty = new SimpleObjectProperty<>(resources);
        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_SETTINGS_VIEW);

        bindTextPropertiesOfLabels();
        handleTabs(resources);
        handleProperties();
        handleButtonsEvents();

        // The back button stays hidden while the user still has to change or accept the cache
        // directory.
        BooleanBinding backButtonVisibleBinding = settingsModel.userRequiredToChangeOrAcceptCacheProperty().isEqualTo(Boolean.FALSE);
        backButton.visibleProperty().bind(backButtonVisibleBinding);

        // Whenever that requirement becomes true, the local cache tab is forced to the front.
        Change.bindValue(settingsModel.userRequiredToChangeOrAcceptCacheProperty(), this::changeToLocalCacheRequired);

        stopWatch.log(LOAD_SETTINGS_VIEW, logger::debug);
    }

    /**
     * Open Tab for change of local cache directory.
     * @param requiredToChangeCache flag if the user is required or not to change local cache directory.
     */
    private void changeToLocalCacheRequired(boolean requiredToChangeCache) {
        if (requiredToChangeCache) {
            tabs.getSelectionModel().select(localCacheTab);
        }
    }

    private void bindTextPropertiesOfLabels() {
        systemTab.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_PROXY_SERVER_TAB), resourceProperty));
        localCacheTab.textProperty().bind(new ResourceTextBinding(new SimpleObjectProperty<>(KEY_LOCAL_CACHE_TAB), resourceProperty));

        LabeledUtils.bindTextPropertyOf(resourceProperty, messageLabel, messageProperty);
        LabeledUtils.bindTextPropertyOf(resourceProperty, saveButton, KEY_SAVE_BUTTON);
        LabeledUtils.bindTextPropertyOf(resourceProperty, backButton, KEY_BACK_BUTTON);
    }

    private void handleTabs(ResourceBundle resources) {
        system.getChildren().add(new SystemView(resources).getView());
        systemTab.setContent(system);

        localCache.getChildren().add(new LocalCacheView(resources).getView());
        localCacheTab.setContent(localCache);
        // The local cache tab is locked exactly when the back button is disabled, which is during
        // saves, cache deletion, or after a failed proxy test.
        localCacheTab.disableProperty().bind(backButton.disableProperty());

        ReadOnlyObjectProperty<Tab> selectedTab = tabs.getSelectionModel().selectedItemProperty();
        // Switching tabs clears the status message, so a message from one tab never shows on the
        // other.
        selectedTab.addListener((observable, oldTab, newTab) -> resetStatusMessage());

        // The save button uses this flag to decide which settings to save.
        localCacheTabIsActive.bind(selectedTab.isEqualTo(localCacheTab));
    }

    private void handleProperties() {
        messageLabel.visibleProperty().bind(messageProperty.isNotNull());

        // reset message when localCachePath has changed
        settingsModel.localCachePathProperty().addListener((observable, oldValue, newValue) ->
                resetStatusMessage());

        // bindings to control accessibility of elements when the server is being tested, or a local cache removal takes place
        BooleanBinding saveButtonDisabled = settingsModel.updatingProxyFieldsFromFile()
                .or(settingsModel.connectingThroughProxySaveProperty())
                .or(settingsModel.deleteLocalCacheProperty())
                .or(settingsModel.activeProperty().and(settingsModel.addressProperty().isNull()));

        saveButton.disableProperty().bind(saveButtonDisabled);

        // progress indicator is only visible while saving is in progress
        saveProgressIndicator.visibleProperty().bind(settingsModel.connectingThroughProxySaveProperty());

        // After a failed proxy test the back button stays disabled until a later test succeeds,
        // which also keeps navigation locked through the listener below.
        BooleanBinding backButtonDisabled = proxyConnectionTestSuccessful.not()
                .or(settingsModel.connectingThroughProxySaveProperty())

                .or(settingsModel.deleteLocalCacheProperty());
        backButton.disableProperty().bind(backButtonDisabled);

        // Navigation locking follows the back button's disabled state, so every condition that
        // disables it also locks navigation.
        backButton.disableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                navigationService.lockNavigation();
            } else {
                navigationService.unlockNavigation();
            }
        });

        // reset status message when the editing state of address or port changes
        settingsModel.addressOrPortEditingStartedProperty().addListener((observable, oldValue, newValue) ->
                resetStatusMessage());
    }

    private void handleButtonsEvents() {
        // save all changes made via the UI
        saveButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // UI-RUN LATER: show progress indicator while saving
            showIndicator(true);

            // Only the tab that is currently visible gets saved, never both tabs together.
            if(localCacheTabIsActive.not().get()) {
                saveProxySettings();
            } else {
                saveLocalCacheSettings();
            }
        });

        backButton.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> navigationService.navigateBack());
    }

    private void saveLocalCacheSettings() {
        // save new cache path to settings.xml in a background thread
        CompletableFuture.supplyAsync(() -> {
            // The log call is skipped when no path is set, but the cache is still marked accepted
            // and saved.
            if( Objects.nonNull(settingsModel.localCachePathProperty().get()) ) {
                logger.debug("Saving new cache path \"{}\" to settings.xml started",
                        ComandStringUtils.getNoPersonalInfoPath(settingsModel.localCachePathProperty().get(), configurationModel.getId(), configurationModel.getDownloadFolder()));
            }
            // Acceptance is recorded on the UI thread before writing to file, and it stays
            // recorded even if the save fails.
            UI.callLater(this::localCacheAccepted);
            return saveToFile(SettingsService.SaveType.CACHE);
        }).thenAccept(fileSaved -> {
            // hide progress indicator
            showIndicator(false);

            // When the save fails, no message is shown.
            if (fileSaved) {
                setSuccessMessageInUI();
            }
        });
    }

    private void saveProxySettings() {
        // Reset so that later edits to the address or port trigger the listener again and clear
        // the message.
        settingsModel.addressOrPortEditingStartedProperty().set(false);
        // Log saving of new proxy settings to settings.xml
        logger.debug("Saving new proxy settings \"{}:{}\" to settings.xml started",
                settingsModel.addressProperty().get(), settingsModel.portProperty().get());

        // Lock navigation to other scenes
        navigationService.lockNavigation();
        // set proxy connection false at the beginning
        proxyConnectionTestSuccessful.set(false);

        // Test the health-url of back-end server using proxy entries in a background thread
        CompletableFuture.supplyAsync(this::testConnectionWithProxyEntries)
                .thenAccept(isServerOnline -> {
                    // hide progress indicator
                    showIndicator(false);

                    // write proxy settings to file only if the online-check was successful
                    if (isServerOnline) {
                        // The success message depends on the write, but the test is still marked
                        // successful and navigation unlocked even if writing fails.
                        if (saveToFile(SettingsService.SaveType.PROXY)) {
                            setSuccessMessageInUI();
                        }
                        // UI-RUN LATER: mark connection test successful and unlock navigation
                        UI.callLater(() -> {
                            proxyConnectionTestSuccessful.set(true);
                            navigationService.unlockNavigation();
                        });
                    } else {
                        // save only the update process settings as we are not online
                        saveToFile(SettingsService.SaveType.UPDATE_PROCESS);
                        // UI-RUN LATER: set cascading-style-sheet for error message if server could not been reached and set text-root depending on proxy-status
                        UI.callLater(() -> {
                            setMessageStatusCSS(CSS_CLASS_ERROR_MESSAGE);
                            // The error text depends on the proxy flag: one message when a proxy
                            // is active, another when the connection is direct.
                            String serverErrorMessage = settingsModel.activeProperty().get() ? KEY_NOT_ONLINE_PROXY : KEY_NOT_ONLINE;
                            messageProperty.set(serverErrorMessage);
                        });

                    }

                });
    }

    /**
     * Shows/hides Progressindicator
     *
     * @param visible show/hide it.
     */
    private void showIndicator(boolean visible) {
        // Showing is deferred to the UI thread. Hiding first waits 500 ms on the calling thread,
        // which is the async worker in both save paths, so the indicator stays visible at least
        // that long.
        if (visible) {
            UI.callLater(() -> {
                settingsModel.connectingThroughProxySaveProperty().set(true);
                resetStatusMessage();
            });
        } else {
            try {
                Thread.sleep(ANIMATION_TIME_FOR_PROGRESS_INDICATOR);
            } catch (InterruptedException e) {
                logger.debug("Thread-sleep error at Animation of Progress-Indicator {}", e.getMessage());
                // The interrupt flag is restored so code further up can still see it.
                Thread.currentThread().interrupt();
            }
            UI.callLater(() -> settingsModel.connectingThroughProxySaveProperty().set(false));
        }
        // Disable/Enable tab changing
        UI.callLater(() -> systemTab.disableProperty().set(visible));
    }

    /** function to establish a test connection with, or without proxy-entries.
     * Uses the SettingsProxy created by SettingsService.createSettingsProxy()
     * @return boolean connectionSuccess - the result of a proxy connection test check.
     */
    private boolean testConnectionWithProxyEntries() {
        SettingsProxy settingsProxy = settingsService.createSettingsProxy(settingsModel);
        // The check goes against the configured health URL, using a proxy built from the model's
        // current address, port and active fields.
        ProxyCheckResult proxyCheckResult = proxyDetection.testConnection(configurationModel.getHealthCheckURL(), settingsProxy.toJavaProxy());
        return proxyCheckResult.isConnectionSuccessful();
    }

    // calls the function in SettingService.saveSettingsToFile() to write new data to disk
    private boolean saveToFile(SettingsService.SaveType saveType) {
        return settingsService.saveSettingsToFile(saveType);
    }

    // UI-RUN LATER: set cascading-style-sheet and text for success message when saving data was successful
    private void setSuccessMessageInUI() {
        UI.callLater(() -> {
            setMessageStatusCSS(CSS_CLASS_SUCCESS);
            messageProperty.set(KEY_SAVE_SUCCESS);
        });
    }

    private void setMessageStatusCSS(String messageStatus) {
        ObservableList<String> messageLabelStyleClasses = messageLabel.getStyleClass();
        // Replaces all style classes, so the success and error styles never apply at the same
        // time.
        messageLabelStyleClasses.setAll(messageStatus);
    }

    private void resetStatusMessage() {
        // A null message hides the label because of the isNotNull binding on its visibility.
        UI.callLater(() -> messageProperty.set(null));
    }

    private void localCacheAccepted() {
        settingsModel.hasLocalCacheAcceptedProperty().set(Boolean.TRUE);
        // Setting this to false makes the back button visible again through the binding in
        // initialize.
        settingsModel.userRequiredToChangeOrAcceptCacheProperty().set(Boolean.FALSE);
    }
}
