/*
 * Drives the update screen. Each time the view becomes current it locks navigation, starts
 * watching the selected device, resets the updater and asynchronously fetches the selected
 * product's file list, then restores a broken update, updates from the local cache or starts a
 * normal download. Progress bars, percentages, file names and the pause/play text are bound to
 * properties of the injected DeviceUpdater, so the updater's state drives the UI. Each
 * action-status change decides button visibility, error styling, unlocking of navigation and the
 * completion dialog. Failures become an error status taken from the DeviceConnectException error
 * code, or an error dialog that exits the application.
 */
package com.bi.downloadmanager.download;

import com.bi.common.update.ActionStatus;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.localcache.LocalCacheService;
import com.bi.downloadmanager.log.ActionType;
import com.bi.downloadmanager.log.UserActionLogger;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.DeviceConnectException;
import com.bi.downloadmanager.system.ErrorCode;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.bindings.PercentageBinding;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadPresenter implements Initializable {

    final Logger logger = LogManager.getLogger(DownloadPresenter.class);

    /**
     * Timer name for the StopWatch; start and log must use the same string so the measured span
     * covers all of initialize.
     */
    private static final String LOAD_DOWNLOAD_VIEW = "LOAD DOWNLOAD VIEW";

    /**
     * Resource-bundle keys, either resolved through resourceProperty or handed to
     * NavigationService for its dialogs.
     */
    private static final String KEY_UPDATE_TITLE = "product.update.title";
    private static final String KEY_PRODUCT_UPDATE_NOT_POSSIBLE = "product.msg.update_not_possible";
    private static final String KEY_UPDATE_ATTENTION = "product.update.attention";
    private static final String KEY_UPDATE_PROCESS_STATE = "product.update.process_status";
    private static final String KEY_UPDATE_PROCESS_STEP_DOWNLOAD = "product.update.process_step_download";
    private static final String KEY_UPDATE_PROCESS_STEP_DOWNLOAD_TOTAL = "product.update.process_step_download_total";
    private static final String KEY_UPDATE_PROCESS_STEP_COPY = "product.update.process_step_copy";
    private static final String KEY_UPDATE_PROCESS_STEP_COPY_TOTAL = "product.update.process_step_copy_total";
    private static final String KEY_UPDATE_PROCESS_STEP_TOTAL = "product.update.process_step_total";
    private static final String KEY_UPDATE_PLAY = "player.label.play";
    private static final String KEY_UPDATE_PAUSE = "player.label.pause";
    private static final String PRODUCT_UPDATE_COMPLETE_BTN = "product.update_complete_btn";
    private static final String PRODUCT_UPDATE_COMPLETE = "product.update_complete";
    private static final String PRODUCT_UPDATE_COMPLETE_TEXT = "product.update_complete_text";

    /**
     * Style classes swapped on statusTextLabel by setUpdateStatusCSS; setAll drops every other
     * class the label had.
     */
    private static final String CSS_CLASS_GREY_12 = "grey-12";
    private static final String CSS_CLASS_ERROR_MESSAGE = "errorMessage";

    @Inject
    NavigationService navigationService;
    @Inject
    SubNavigationService subNavigationService;
    @Inject
    DeviceUpdater deviceUpdaterService;
    @Inject
    ExternalDeviceModel externalDeviceModel;
    @Inject
    UserActionLogger userActionLogger;
    @Inject
    ComandDataUpdateService comandDataService;
    @Inject
    SettingsModel settingsModel;
    @Inject
    LocalCacheService localCacheService;

    /**
     * Filled by the FXML loader, so these are usable from initialize onwards.
     */
    @FXML
    Label updateTitleLabel;
    @FXML
    Label updateAttention;
    @FXML
    Label statusLabel;
    @FXML
    Label statusTextLabel;

    @FXML
    Label downloadSingleLabel;
    @FXML
    Label downloadSingleFileLabel;
    @FXML
    Label downloadSinglePercentLabel;

    @FXML
    Label downloadTotalPercentLabel;
    @FXML
    Label downloadTotalLabel;

    @FXML
    Label copyLabel;
    @FXML
    Label copyTotalLabel;
    @FXML
    Label copySingleFileLabel;
    @FXML
    Label copySinglePercentLabel;

    @FXML
    Label totalLabel;
    @FXML
    Label copyTotalPercentLabel;
    @FXML
    Label totalPercentLabel;

    @FXML
    ProgressBar downloadSingleProgressBar;
    @FXML
    ProgressBar downloadTotalProgressBar;

    @FXML
    ProgressBar copySingleProgressBar;
    @FXML
    ProgressBar copyTotalProgressBar;

    @FXML
    ProgressBar totalProgressBar;

    /**
     * Spinner shown only while the update runs and the status is not an error; see
     * setUpdateStatusCSS.
     */
    @FXML
    ProgressIndicator progressStatus;

    /**
     * Pause/play toggle; its text follows whether the update is running, its visibility and
     * disabled state follow the action status.
     */
    @FXML
    Button updateButton;

    /**
     * Holds the bundle as an observable so the text bindings can take it as a source; it is
     * created in initialize and null before that.
     */
    private SimpleObjectProperty<ResourceBundle> resourceProperty;
    /**
     * File list of the selected product, set when the fetch in prepareAndStartUpdate delivers and
     * reused when the button starts a fresh update; null until then.
     */
    private ProductUpdateInfo selectedProductUpdateInfo;

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        final StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_DOWNLOAD_VIEW);

        // Must exist before the binding helpers below, which all read resourceProperty.
        resourceProperty = new SimpleObjectProperty<>(resources);

        bindTextPropertiesOfLabels();

        // bind the status label to the action status
        final ReadOnlyObjectProperty<ActionStatus> actionStatusProperty = deviceUpdaterService.actionStatusProperty();
        statusTextLabel.textProperty().bind(new ResourceTextBinding(actionStatusProperty, resourceProperty));
        // Every status change first reveals the status text, then adjusts the button and dialogs,
        // then restyles the label and spinner.
        actionStatusProperty.addListener((observable, oldValue, newValue) -> {
            statusTextLabel.setVisible(true);
            handleActionStatus(newValue);
            setUpdateStatusCSS(newValue);
        });

        initializeProgressBindings();

        // One listener instance is kept so the very same object can be removed on leaving the
        // view; a second evaluation of the method reference would create a different object that
        // removeListener would not find.
        final InvalidationListener checkSelectedDeviceHandler = this::checkSelectedDeviceHandler;
        // Fires whenever DownloadView gains or loses its place as the current sub view, so every
        // entry starts a new update run.
        subNavigationService.addViewListener(DownloadView.class, currentView -> {
            if (currentView) {
                // Navigation stays locked until handleActionStatus sees an error status; the
                // finished path instead shows a dialog that exits the application.
                navigationService.lockNavigation();
                externalDeviceModel.hasSelectedDeviceProperty()
                        .addListener(checkSelectedDeviceHandler);
                userActionLogger.startAction(ActionType.UPDATE);
                // The updater is reset before the fetch begins, so the start call in
                // prepareAndStartUpdate works on fresh updater state.
                deviceUpdaterService.reset();
                prepareAndStartUpdate();
            } else {
                // Leaving the view stops the device-removal check, so later device changes no
                // longer cancel an update.
                externalDeviceModel.hasSelectedDeviceProperty()
                        .removeListener(checkSelectedDeviceHandler);
            }
        });

        stopWatch.log(LOAD_DOWNLOAD_VIEW, logger::debug);
    }

    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(resourceProperty, updateTitleLabel, KEY_UPDATE_TITLE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, updateAttention, KEY_UPDATE_ATTENTION);
        LabeledUtils.bindTextPropertyOf(resourceProperty, statusLabel, KEY_UPDATE_PROCESS_STATE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, downloadSingleLabel, KEY_UPDATE_PROCESS_STEP_DOWNLOAD);
        LabeledUtils.bindTextPropertyOf(resourceProperty, downloadTotalLabel, KEY_UPDATE_PROCESS_STEP_DOWNLOAD_TOTAL);
        LabeledUtils.bindTextPropertyOf(resourceProperty, copyLabel, KEY_UPDATE_PROCESS_STEP_COPY);
        LabeledUtils.bindTextPropertyOf(resourceProperty, copyTotalLabel, KEY_UPDATE_PROCESS_STEP_COPY_TOTAL);
        LabeledUtils.bindTextPropertyOf(resourceProperty, totalLabel, KEY_UPDATE_PROCESS_STEP_TOTAL);

        // The labels above stay bound, but these tooltips are read once from the bundle present
        // during initialize; getString throws MissingResourceException for an absent key, which
        // would abort initialize.
        downloadSingleLabel
                .setTooltip(new Tooltip(resourceProperty.get().getString(KEY_UPDATE_PROCESS_STEP_DOWNLOAD)));
        downloadTotalLabel
                .setTooltip(new Tooltip(resourceProperty.get().getString(KEY_UPDATE_PROCESS_STEP_DOWNLOAD_TOTAL)));
        copyLabel
                .setTooltip(new Tooltip(resourceProperty.get().getString(KEY_UPDATE_PROCESS_STEP_COPY)));
        copyTotalLabel
                .setTooltip(new Tooltip(resourceProperty.get().getString(KEY_UPDATE_PROCESS_STEP_COPY_TOTAL)));
        totalLabel
                .setTooltip(new Tooltip(resourceProperty.get().getString(KEY_UPDATE_PROCESS_STEP_TOTAL)));
    }

    /**
     * Each bar and its percent label are bound to the same updater property, so the number and the
     * bar always show the same fraction.
     */
    private void initializeProgressBindings() {
        downloadSingleProgressBar.progressProperty().bind(deviceUpdaterService.downloadProgressProperty());
        downloadSingleFileLabel.textProperty().bind(deviceUpdaterService.downloadMessageProperty());
        downloadSinglePercentLabel
                .textProperty()
                .bind(new PercentageBinding(deviceUpdaterService.downloadProgressProperty()));

        downloadTotalProgressBar.progressProperty().bind(deviceUpdaterService.combinedDownloadProgressProperty());
        downloadTotalPercentLabel
                .textProperty()
                .bind(new PercentageBinding(deviceUpdaterService.combinedDownloadProgressProperty()));

        copySingleProgressBar.progressProperty().bind(deviceUpdaterService.copyProgressProperty());
        copySingleFileLabel.textProperty().bind(deviceUpdaterService.copyMessageProperty());
        copySinglePercentLabel
                .textProperty()
                .bind(new PercentageBinding(deviceUpdaterService.copyProgressProperty()));

        copyTotalProgressBar.progressProperty().bind(deviceUpdaterService.combinedCopyProgressProperty());
        copyTotalPercentLabel
                .textProperty()
                .bind(new PercentageBinding(deviceUpdaterService.combinedCopyProgressProperty()));

        totalProgressBar.progressProperty().bind(deviceUpdaterService.combinedTotalProgressProperty());
        totalPercentLabel
                .textProperty()
                .bind(new PercentageBinding(deviceUpdaterService.combinedTotalProgressProperty()));

        // This selects a resource key, not text: the pause key while the update runs, the play key
        // otherwise; ResourceTextBinding turns the key into text.
        final StringBinding buttonLabelKey = Bindings
                .when(deviceUpdaterService.isUpdateRunningProperty())
                .then(KEY_UPDATE_PAUSE)
                .otherwise(KEY_UPDATE_PLAY);
        // Bridges the StringBinding into an ObjectProperty, the form handed to ResourceTextBinding
        // here.
        final ObjectProperty<String> buttonLabelKeyProperty = new SimpleObjectProperty<>();
        buttonLabelKeyProperty.bind(buttonLabelKey);

        this.updateButton
                .textProperty()
                .bind(new ResourceTextBinding(buttonLabelKeyProperty, resourceProperty));
    }

    /**
     * Picks one of three start paths once the file list arrives. Example: a non-null broken
     * product restores it; otherwise with the local-cache setting on and a cached copy for the id
     * the cache is used; with the setting on but nothing cached, a normal download starts.
     */
    private void prepareAndStartUpdate() {
        // Requires a selected product; its id is the product key sent with the request.
        comandDataService
                .getFileListForDownload(settingsModel.selectedProductProperty().get().getId())
                .thenAccept(UI.callLater(productUpdateInfo -> {
                    try {
                        logger.info("prepare and start update");
                        selectedProductUpdateInfo = productUpdateInfo;

                        // The same id serves as the part number for the download directory, the
                        // cache lookup and a broken-update restore.
                        final String partNumber = settingsModel.selectedProductProperty().get().getId();
                        // Set before any branch runs, so whichever start path follows sees the
                        // directory for this part number.
                        deviceUpdaterService.updateDownloadDirectory(partNumber);

                        if (isBrokenUpdate()) {
                            deviceUpdaterService.restoreBrokenUpdate(selectedProductUpdateInfo, partNumber);
                        } else {
                            final boolean hasCachedProduct = localCacheService.hasCachedProduct(partNumber);

                            if (settingsModel.doUseLocalCacheProperty().get() && hasCachedProduct) {
                                deviceUpdaterService.startUpdateFromLocalCache(selectedProductUpdateInfo, partNumber);
                            } else {
                                deviceUpdaterService.startUpdate(selectedProductUpdateInfo);
                            }
                        }

                    } catch (Exception exception) {
                        // Errors raised while starting inside this callback are handled here and
                        // do not pass on to whenComplete.
                        logger.error("prepareAndStartUpdate", exception);
                        errorHandling(exception);
                    }
                }))
                .whenComplete((productUpdateInfo, throwable) -> {
                    // Receives failures of the fetch or of the stage above; on success the
                    // throwable is null and nothing happens.
                    if (Objects.nonNull(throwable)) {
                        logger.error("prepareAndStartUpdate", throwable);
                        errorHandling(throwable);
                    }
                });
    }

    /**
     * handle the download build/send exceptions and set the action status
     *
     * @param throwable {@link DeviceConnectException}
     */
    protected void errorHandling(Throwable throwable) {
        try {
            userActionLogger.errorDuringAction();
            // A throwable that is not a DeviceConnectException fails this cast and falls to the
            // catch below, which shows the update-not-possible dialog instead of setting a status.
            DeviceConnectException exception = (DeviceConnectException) throwable;
            logger.error("errorCode: {} statusCode: {}", exception.getErrorCode(), exception.getStatusCode());

            UI.callLater(() -> {
                // Mapping: NOT_ONLINE or SERVICE_UNAVAILABLE give PROXY_ERROR when the settings'
                // active property is true and NOT_ONLINE_ERROR otherwise; CONNECTION_LOST gives
                // CONNECTION_LOST_ERROR; NO_PROXY gives PROXY_ERROR; any other code keeps
                // COPY_RETRY_ERROR.
                ActionStatus state = ActionStatus.COPY_RETRY_ERROR;
                if (exception.getErrorCode().equals(ErrorCode.NOT_ONLINE) ||
                        exception.getErrorCode().equals(ErrorCode.SERVICE_UNAVAILABLE)) {
                    state = settingsModel.activeProperty().get() ? ActionStatus.PROXY_ERROR : ActionStatus.NOT_ONLINE_ERROR;
                } else if (exception.getErrorCode().equals(ErrorCode.CONNECTION_LOST)) {
                    state = ActionStatus.CONNECTION_LOST_ERROR;
                } else if (exception.getErrorCode().equals(ErrorCode.NO_PROXY)) {
                    state = ActionStatus.PROXY_ERROR;
                }
                // Setting the status triggers the presenter's own status listener: for example
                // CONNECTION_LOST_ERROR keeps the button visible and unlocks navigation, while
                // COPY_RETRY_ERROR hides the button.
                deviceUpdaterService.setActionStatusProperty(state);
            });
        } catch (Exception exception) {
            logger.error(exception);
            showUpdateNotPossibleErrorMessage();
        }
    }

    /**
     * Error dialog whose button ends the whole application through closeApplication.
     */
    protected void showUpdateNotPossibleErrorMessage() {
        navigationService.showError(
                KEY_UPDATE_TITLE,
                KEY_PRODUCT_UPDATE_NOT_POSSIBLE,
                PRODUCT_UPDATE_COMPLETE_BTN, this::closeApplication);
    }


    /**
     * decide if it is a broken update
     */
    private boolean isBrokenUpdate() {
        // Any non-null value counts; the value itself is not inspected here.
        return Objects.nonNull(settingsModel.brokenProductProperty().get());
    }

    /**
     * handle the selected device changes. if we remove the selected device while running an update we will cancel our
     * update actions and change the view back to the external storages view.
     */
    private void checkSelectedDeviceHandler(Observable change) {
        logger.debug("selected device exists? {}", externalDeviceModel.hasSelectedDeviceProperty().get());
        // Cancels only when no device is selected and the updater already has a status, so a
        // device change before any status exists is ignored.
        if (!externalDeviceModel.hasSelectedDeviceProperty().get() &&
                deviceUpdaterService.actionStatusProperty().isNotNull().get()) {
            logger.debug("Cancel update and change view");
            deviceUpdaterService.cancelUpdate();
            userActionLogger.cancelAction();

            // The view switch is deferred onto the JavaFX application thread instead of running
            // inside the change notification.
            Platform.runLater(() -> subNavigationService.navigate(ExternalStoragesView.class));
        }
    }

    /**
     * Pauses a running update; otherwise resumes, starts a broken update or starts a fresh one, in
     * that order of precedence.
     */
    public void handleUpdateButtonAction(ActionEvent actionEvent) {
        if (deviceUpdaterService.isUpdateRunning()) {
            pauseUpdate();
        } else {
            startOrResumeUpdate();
        }
    }

    private void pauseUpdate() {
        deviceUpdaterService.stopUpdate();
    }

    private void startOrResumeUpdate() {
        if (deviceUpdaterService.isUpdateInProgress()) {
            deviceUpdaterService.resumeUpdate();
        } else if (deviceUpdaterService.hasBrokenUpdate()) {
            deviceUpdaterService.startBrokenUpdate();
        } else {
            // A fresh start reuses the file list fetched on entering the view, which is still null
            // if that fetch has not delivered.
            deviceUpdaterService.startUpdate(selectedProductUpdateInfo);
        }
    }

    private void handleActionStatus(final ActionStatus newValue) {
        // The button is first made visible and enabled, then each status narrows that; statuses
        // not listed below keep these defaults.
        updateButton.setVisible(true);
        updateButton.setDisable(false);

        if (ActionStatus.FINISHED.equals(newValue)) {
            updateButton.setVisible(false);
            // The finished status hides the button and shows the completion dialog.
            updateFinishedInUI();
        } else if (ActionStatus.COPY.equals(newValue)
                || ActionStatus.LOCAL_CACHE_UPDATE.equals(newValue)
                || ActionStatus.BROKEN_UPDATE.equals(newValue)) {
            updateButton.setVisible(false);
        } else if (ActionStatus.DOWNLOAD_RETRY.equals(newValue)) {
            // The button stays visible but cannot be pressed.
            updateButton.setDisable(true);
        } else if (ActionStatus.COPY_RETRY_ERROR.equals(newValue)) {
            updateButton.setVisible(false);
        } else if (isErrorStatus(newValue)) {
            updateButton.setVisible(true);
            userActionLogger.errorDuringAction();
            navigationService.unlockNavigation();
        }
    }

    private void setUpdateStatusCSS(final ActionStatus actionStatus) {
        ObservableList<String> labelStyleClasses = statusTextLabel.getStyleClass();

        Boolean progressVisible = true;

        // Error statuses take the error style and hide the spinner; all other statuses, null
        // included, take the grey style.
        if (isErrorStatus(actionStatus)) {
            progressVisible = false;
            labelStyleClasses.setAll(CSS_CLASS_ERROR_MESSAGE);
        } else {
            labelStyleClasses.setAll(CSS_CLASS_GREY_12);
        }

        // The spinner shows only while the update runs and the status is not an error. A new
        // binding is built on each status change because the constant side never changes, and
        // binding again replaces the previous binding; binding managed as well means a hidden
        // spinner takes no layout space.
        BooleanBinding progressStatusBinding = deviceUpdaterService.isUpdateRunningProperty().and(constantOf(progressVisible));
        progressStatus.visibleProperty().bind(progressStatusBinding);
        progressStatus.managedProperty().bind(progressStatusBinding);
    }

    private boolean isErrorStatus(ActionStatus actionStatus) {
        // COPY_RETRY_ERROR counts as an error here, although handleActionStatus handles it before
        // this check.
        return Objects.equals(ActionStatus.ERROR, actionStatus) ||
                Objects.equals(ActionStatus.PROXY_ERROR, actionStatus) ||
                Objects.equals(ActionStatus.NOT_ONLINE_ERROR, actionStatus) ||
                Objects.equals(ActionStatus.CONNECTION_LOST_ERROR, actionStatus) ||
                Objects.equals(ActionStatus.COPY_RETRY_ERROR, actionStatus);
    }

    private void updateFinishedInUI() {
        // The success record is written in the same deferred step that requests the completion
        // dialog, whose button exits the application.
        UI.callLater(() -> {
            navigationService.showInfo(
                    PRODUCT_UPDATE_COMPLETE,
                    PRODUCT_UPDATE_COMPLETE_TEXT,
                    PRODUCT_UPDATE_COMPLETE_BTN, this::closeApplication);

            userActionLogger.successAction();
        });
    }

    /**
     * A binding with no dependencies, so once computed it is never invalidated and always returns
     * the given value.
     */
    private BooleanBinding constantOf(final boolean defaultValue) {
        return new BooleanBinding() {
            @Override
            protected boolean computeValue() {
                return defaultValue;
            }
        };
    }

    private void closeApplication() {
        // Shuts down the JavaFX application; used as the callback of both the completion and the
        // error dialog.
        Platform.exit();
    }
}
