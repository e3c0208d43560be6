/*
 * Runs the local cache section of the settings screen: a checkbox that turns the cache on or off,
 * the current cache directory with a browse button to move it, a table of cached products with a
 * delete button, and an error label. initialize wires all bindings and listeners once, and later
 * user actions go through NavigationService confirmation dialogs whose Yes/No callbacks call the
 * matching handler. Deletions run on a CompletableFuture pool thread, and their results come back
 * through callLater before they touch controls or model properties. State shared between these
 * steps lives in SettingsModel properties and in the fields that carry a choice from one dialog
 * step to the next.
 */
package com.bi.downloadmanager.settings.localcache;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.download.SpaceRequiredCheck;
import com.bi.downloadmanager.localcache.LocalCacheProduct;
import com.bi.downloadmanager.localcache.LocalCacheService;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsService;
import com.bi.downloadmanager.settings.SettingsView;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.bindings.MessageFormatBinding;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.ComandStringUtils;
import com.bi.overlaydialog.OverlayDialogButton;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.bi.common.utils.StringUtils.formatFileSize;
import static com.bi.downloadmanager.utils.Change.bindValue;
import static com.bi.downloadmanager.utils.UI.callLater;
import static com.bi.downloadmanager.utils.misc.LabeledUtils.bindTextPropertyOf;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.nonNull;
import static javafx.beans.binding.Bindings.when;

public class LocalCachePresenter implements Initializable {
    private static final Logger logger = LogManager.getLogger(
        LocalCachePresenter.class);
    /**
     * Label under which the StopWatch times initialize, from start to the final log call.
     */
    private static final String LOAD_CACHE_VIEW = "LOAD CACHE VIEW";

    private static final String KEY_LOCAL_CACHE = "settings.localCache";

    private static final String KEY_CHOOSE_DIR = "settings.localCacheDir.chooseDir";
    private static final String KEY_DO_USE_LOCAL_CACHE_CHECKBOX = "settings.useLocalCache";
    private static final String KEY_LOCAL_CACHE_DIR = "settings.directory";

    private static final String KEY_PROCESS_STEP_DELETE = "product.update.process_step_delete";

    private static final String KEY_DELETE_LOCAL_CACHE = "settings.delete_local_cache";
    private static final String KEY_ACCESS_DENIED = "settings.writeAccessDenied.title";
    private static final String KEY_ACCESS_DENIED_MSG = "settings.writeAccessDenied.message";

    private static final String KEY_CANCEL_BTN = "app.message.cancel";

    //Local-cache table
    private static final String KEY_PART_NUMBER = "product.partnumber";
    private static final String KEY_MARKET = "card.info.market";
    private static final String KEY_NTG = "card.info.ntg";
    private static final String KEY_VERSION = "card.info.version";
    private static final String KEY_FILE_SIZE = "product.filesize";
    private static final String KEY_YES = "app.message.yes";
    private static final String KEY_NO = "app.message.no";
    private static final String KEY_LOCAL_STORAGE_NO_SPACE = "local_storage.msg.space_not_available";
    private static final String KEY_NO_USE_LOCAL_CACHE = "settings.directory" +
        ".confirm.noUseLocalCache";

    private static final String KEY_DIRECTORY_IN_USE = "settings.localCacheDir.chooseDirInUse";
    private static final String KEY_CONTINUE_BTN = "player.label.continue";

    private static final String KEY_CONFIRM_CHANGE_DIRECTORY = "settings.directory.confirm.changeDir";


    @Inject
    NavigationService navigationService;

    @Inject
    SettingsModel settingsModel;

    @Inject
    LocalCacheService localCacheService;

    @Inject
    SettingsService settingsService;

    @Inject
    ConfigurationModel configurationModel;

    //fx ids
    @FXML
    CheckBox doUseLocalCacheCheckBox;
    @FXML
    Label chooseDirLabel;
    @FXML
    Label directoryLabel;
    @FXML
    Label processStepDeleteLabel;
    @FXML
    Label localCacheDir;
    @FXML
    Label localCacheMsgText;
    @FXML
    Button browseButton;
    @FXML
    Button deleteButton;
    @FXML
    HBox productListHBox;
    @FXML
    HBox deleteTickerBox;
    @FXML
    ProgressIndicator progressDeleteText;

    //Local Cache table View
    @FXML
    TableView<LocalCacheProduct> cachedProductTableView;

    /**
     * Cache path last applied from the model or saved after a move; handleChangeDoUseLocalCache
     * only asks for confirmation when this is set.
     */
    private Path lastSavedLocalCachePath;
    /**
     * Candidate directory held between the browse dialog and the Yes callback; set back to null
     * after a successful save, after a failure, or when the chosen path equals the current one.
     */
    private Path newLocalCachePath;


    /**
     * Resource key of the text the message label shows; MessageFormatBinding resolves it against
     * resourceProperty and fills in messageParamsProperty.
     */
    private SimpleStringProperty errorMessageText;
    /**
     * Format arguments for errorMessageText; index 0 is the required size and index 1 the free
     * size when the no-space message is shown.
     */
    private ObservableList messageParamsProperty;

    /**
     * Backs the table items and the visibility of productListHBox, so replacing or clearing it
     * updates both at once.
     */
    private SimpleListProperty<LocalCacheProduct> localCacheProducts;
    /**
     * Row picked for deletion; the selection listener ignores a cleared selection, so this keeps
     * the last picked row until deleteCachedProductNo resets it.
     */
    private LocalCacheProduct selectedCachedProduct = null;

    /**
     * Wraps the bundle in an observable so that every ResourceTextBinding and MessageFormatBinding
     * can depend on it.
     */
    private SimpleObjectProperty<ResourceBundle> resourceProperty;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_CACHE_VIEW);

        // These properties must exist before the label bindings and the table are built, since
        // both bind to them.
        resourceProperty = new SimpleObjectProperty<>(resources);
        localCacheProducts = new SimpleListProperty<>();
        errorMessageText = new SimpleStringProperty();
        messageParamsProperty = FXCollections.observableArrayList();

        bindTextPropertiesOfLabels();

        createLocalCacheProductTableView();

        //listener
        doUseLocalCacheCheckBox
            .selectedProperty()
            .addListener((observable, oldValue, newValue) ->
                handleChangeDoUseLocalCache(newValue));

        // Shows an empty string rather than "null" when no cache path is set.
        localCacheDir
            .textProperty()
            .bind(when(settingsModel.localCachePathProperty()
                    .isNotNull())
                    .then(settingsModel.localCachePathProperty()
                            .asString())
                    .otherwise(""));

        // bind error message label
        final BooleanBinding localCacheMsgBinding = settingsModel.userRequiredToChangeCacheProperty()
            .or(settingsModel.localCacheNotEnoughSpaceProperty());
        // The message shows only while either flag is true; when both are false the label is empty
        // whatever errorMessageText holds.
        localCacheMsgText.textProperty().bind(when(localCacheMsgBinding)
            .then(new MessageFormatBinding(resourceProperty, errorMessageText, messageParamsProperty))
            .otherwise(""));

        // set listener for error property
        settingsModel.userRequiredToChangeCacheProperty().addListener((observable, oldValue, newValue) -> setErrorMessage());
        // setErrorMessage also runs when a flag turns false; if the other flag is still true, the
        // label then shows the access-denied key.
        settingsModel.localCacheNotEnoughSpaceProperty().addListener((observable, oldValue, newValue) -> setErrorMessage());
        // a flag raised before this view existed (the settings are loaded in the background)
        if (localCacheMsgBinding.get()) {
            setErrorMessage();
        }

        // Holds the resource key of the directory chooser's title so ResourceTextBinding can
        // translate it.
        SimpleObjectProperty<String> titleProperty = new SimpleObjectProperty<>(KEY_CHOOSE_DIR);

        // Moving the cache is blocked while hasBrokenUpdateProperty is true.
        browseButton.disableProperty().bind(settingsModel.hasBrokenUpdateProperty());
        browseButton.setOnAction(event -> {
            //open new DirectoryChooser
            final DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.titleProperty().bind(new ResourceTextBinding(titleProperty, resourceProperty));

            // The chooser opens in the current cache directory only if one is set, the user is not
            // being forced to change it, and the folder still exists on disk.
            if (nonNull(settingsModel.localCachePathProperty().get()) && !settingsModel.userRequiredToChangeCacheProperty().get()) {
                File defaultDirectory = settingsModel.localCachePathProperty().get().toFile();
                if (defaultDirectory.exists()) {
                    directoryChooser.setInitialDirectory(defaultDirectory);
                }
            }
            // No owner window is passed; a cancelled dialog returns null and nothing changes.
            File dir = directoryChooser.showDialog(null);
            if (nonNull(dir)) {
                changeLocalCacheDirectory(dir);
            }
        });

        // Starts disabled; the table selection listener enables it once a row is chosen.
        deleteButton.disableProperty().setValue(TRUE);
        deleteButton.setOnAction(event -> deleteButtonClicked());

        // Both visible and managed follow the delete flag, so the progress box takes no layout
        // space when idle.
        deleteTickerBox.visibleProperty().bind(settingsModel.deleteLocalCacheProperty());
        deleteTickerBox.managedProperty().bind(settingsModel.deleteLocalCacheProperty());

        // Each value of the model's cache path goes to applyLocalCacheSettingsInUI, which syncs
        // the checkbox, lastSavedLocalCachePath and the service's working directory.
        bindValue(settingsModel.localCachePathProperty(), this::applyLocalCacheSettingsInUI);

        bindValue(settingsModel.userRequiredToChangeOrAcceptCacheProperty(), this::changeToLocalCacheRequiredHandler);

        // The product list is read again from the service each time SettingsView becomes active,
        // so the table reflects downloads made elsewhere.
        navigationService.addViewListener(SettingsView.class, (isActive) -> {
            if (isActive) {
                localCacheProducts.set(getCachedProductObservableList());
                logger.info("find local cache products {}", localCacheProducts.size());
            }
        });

        stopWatch.log(LOAD_CACHE_VIEW,logger::debug);
    }

    private void bindTextPropertiesOfLabels() {
        bindTextPropertyOf(resourceProperty, chooseDirLabel, KEY_CHOOSE_DIR);
        bindTextPropertyOf(resourceProperty, doUseLocalCacheCheckBox, KEY_DO_USE_LOCAL_CACHE_CHECKBOX);
        bindTextPropertyOf(resourceProperty, directoryLabel, KEY_LOCAL_CACHE_DIR);
        bindTextPropertyOf(resourceProperty, processStepDeleteLabel, KEY_PROCESS_STEP_DELETE);
        bindTextPropertyOf(resourceProperty, deleteButton, KEY_DELETE_LOCAL_CACHE);
    }

    /**
     * Setting the checkbox here fires the checkbox listener added in initialize, which writes the
     * value back to the model; lastSavedLocalCachePath is updated only after that.
     */
    private void applyLocalCacheSettingsInUI(Path localCachePath) {
        doUseLocalCacheCheckBox.setSelected(settingsModel.isDoUseLocalCache().get());
        lastSavedLocalCachePath = localCachePath;
        localCacheService.setWorkingDirectory(localCachePath);
    }

    /**
     * Syncs the checkbox to the model whenever a change or acceptance is required, but shows the
     * access-denied popup only when a change is strictly required.
     */
    private void changeToLocalCacheRequiredHandler(boolean requiredToChangeCache) {
        if (requiredToChangeCache) {
            doUseLocalCacheCheckBox.setSelected(settingsModel.isDoUseLocalCache().get());
            if (settingsModel.userRequiredToChangeCacheProperty().get()) {
                showErrorPopup();
            }
        }
    }

    /**
     * Each column header is bound to a resource key through ResourceTextBinding, so headers follow
     * the bundle in resourceProperty.
     */
    private void createLocalCacheProductTableView() {
        SimpleObjectProperty<String> partNumberProperty = new SimpleObjectProperty<>(KEY_PART_NUMBER);
        SimpleObjectProperty<String> ntgProperty = new SimpleObjectProperty<>(KEY_NTG);
        SimpleObjectProperty<String> marketProperty = new SimpleObjectProperty<>(KEY_MARKET);
        SimpleObjectProperty<String> versionProperty = new SimpleObjectProperty<>(KEY_VERSION);
        SimpleObjectProperty<String> packetSizeProperty = new SimpleObjectProperty<>(KEY_FILE_SIZE);

        // create column
        TableColumn<LocalCacheProduct, String> partNumberCol = new TableColumn("partNumber");
        partNumberCol.textProperty().bind(new ResourceTextBinding(partNumberProperty, resourceProperty));
        partNumberCol.prefWidthProperty().set(95);
        // PropertyValueFactory reads the named property from each LocalCacheProduct by reflection,
        // through a partNumberProperty method or else a getPartNumber getter.
        partNumberCol.setCellValueFactory(new PropertyValueFactory("partNumber"));

        TableColumn<LocalCacheProduct, String> ntgCol = new TableColumn();
        ntgCol.textProperty().bind(new ResourceTextBinding(ntgProperty, resourceProperty));
        ntgCol.prefWidthProperty().set(65);
        ntgCol.setCellValueFactory(new PropertyValueFactory("ntg"));

        TableColumn<LocalCacheProduct, String> marketCol = new TableColumn();
        marketCol.textProperty().bind(new ResourceTextBinding(marketProperty, resourceProperty));
        marketCol.prefWidthProperty().set(150);
        marketCol.setCellValueFactory(new PropertyValueFactory("market"));

        TableColumn<LocalCacheProduct, String> versionCol = new TableColumn();
        versionCol.textProperty().bind(new ResourceTextBinding(versionProperty, resourceProperty));
        versionCol.prefWidthProperty().set(65);
        versionCol.setCellValueFactory(new PropertyValueFactory("version"));

        TableColumn<LocalCacheProduct, String> packetSizeCol = new TableColumn();
        packetSizeCol.textProperty().bind(new ResourceTextBinding(packetSizeProperty, resourceProperty));
        packetSizeCol.prefWidthProperty().set(75);
        // call is overridden to return the size formatted by ComandStringUtils instead of the raw
        // packetSize value.
        packetSizeCol.setCellValueFactory(new PropertyValueFactory<LocalCacheProduct, String>("packetSize") {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<LocalCacheProduct, String> column) {
                return new SimpleStringProperty(ComandStringUtils.formatFileSize(column.getValue().getPacketSize()));
            }
        });

        // set properties for table view
        cachedProductTableView.setEditable(false);
        // A resize policy that always returns true accepts every column resize without changing
        // other columns.
        cachedProductTableView.setColumnResizePolicy(param -> true);
        // add columns
        cachedProductTableView.getColumns()
            .addAll(partNumberCol, ntgCol, marketCol, versionCol, packetSizeCol);

        // set selection properties for table view
        cachedProductTableView.getSelectionModel()
            .setSelectionMode(SelectionMode.SINGLE);

        // add listener to selection model
        cachedProductTableView.getSelectionModel().selectedItemProperty()
            .addListener((observable, oldValue, newValue) -> {
                // A cleared selection arrives as null and is ignored, so the button and
                // selectedCachedProduct keep their state.
                if (nonNull(newValue)) {
                    deleteButton.disableProperty().setValue(FALSE);
                    selectedCachedProduct = newValue;
                }
            });

        // binding property and load data into the management table
        cachedProductTableView.itemsProperty().bind(localCacheProducts);

        // The whole table area is hidden and takes no layout space while the list is empty.
        productListHBox.visibleProperty().bind(localCacheProducts.sizeProperty().greaterThan(0));
        productListHBox.managedProperty().bind(localCacheProducts.sizeProperty().greaterThan(0));
    }

    /**
     * Chooses the message key for the error label: the no-space key with required and free sizes
     * when space is short, otherwise the access-denied key.
     */
    private void setErrorMessage() {
        if (settingsModel.localCacheNotEnoughSpaceProperty().get()) {
            // SpaceRequiredCheck is built from the required size and cache path held in the model,
            // and gives both the required size and the free size it measured.
            SpaceRequiredCheck spaceRequiredCheck = new SpaceRequiredCheck(settingsModel.localCacheRequiredSizeProperty().get(),
                settingsModel.localCachePathProperty().get(), null);
            errorMessageText.set(KEY_LOCAL_STORAGE_NO_SPACE);
            messageParamsProperty.add(0, formatFileSize(spaceRequiredCheck.getRequiredSize()));
            messageParamsProperty.add(1, formatFileSize(spaceRequiredCheck.getTempFreeSpace()));
        } else {
            errorMessageText.set(KEY_ACCESS_DENIED_MSG);
        }
    }

    /**
     * Unchecking asks for confirmation only when a cache path has been applied and the table holds
     * products; with nothing cached the model is switched off at once.
     */
    private void handleChangeDoUseLocalCache(boolean isChecked) {
        if (!isChecked) {
            if (nonNull(lastSavedLocalCachePath) && !localCacheProducts.isEmpty()) {
                logger.debug("local cache deactivated, confirm dialog");
                showNoUseLocalCacheConfirmDialog();
            } else {
                settingsModel.doUseLocalCacheProperty().set(FALSE);
            }
        } else {
            logger.debug("activate local cache");
            settingsModel.doUseLocalCacheProperty().set(TRUE);
        }
    }

    /**
     * Does nothing while no row is picked; otherwise the dialog shows the product's full path, the
     * cache path resolved with its part number, e.g. /cache plus A12 gives /cache/A12.
     */
    private void deleteButtonClicked() {
        if (selectedCachedProduct != null) {
            String selectedCachedProductAsString = settingsModel.localCachePathProperty().get().resolve(selectedCachedProduct.getPartNumber()).toString();
            showDeleteCachedProductConfirmDialog(selectedCachedProductAsString);
        }
    }

    private void showDeleteCachedProductConfirmDialog(String message) {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(KEY_YES, this::deleteCachedProductYes));
        buttons.add(new OverlayDialogButton(KEY_NO, this::deleteCachedProductNo));

        navigationService.showErrorConfirmDialogWithMessage(KEY_DELETE_LOCAL_CACHE, message, buttons);
    }

    /**
     * Sets the delete flag first so the progress box shows, and closes the dialog before the
     * deletion starts on a pool thread.
     */
    private void deleteCachedProductYes() {
        settingsModel.deleteLocalCacheProperty().setValue(TRUE);
        navigationService.closeDialog();

        CompletableFuture
            .supplyAsync(() -> localCacheService.deleteCachedProducts(List.of(selectedCachedProduct)))
            .whenComplete((deleteSucceed, error) -> callLater(() -> {
                        settingsModel.deleteLocalCacheProperty().setValue(FALSE);
                        deleteButton.disableProperty().setValue(TRUE);
                        localCacheProducts.set(getCachedProductObservableList());
                        checkRequiredSizeAndRefreshErrorMessage();
                        logger.debug("{} cached products in local cache", localCacheProducts.size());
                    }
            ))
            .whenComplete((deleteSucceed, throwable) -> {
                if (nonNull(throwable)) {
                    logger.error(throwable);
                }
            });
    }

    /**
     * A fresh list is built on every call, so setting it on localCacheProducts replaces the table
     * contents as a whole.
     */
    private ObservableList<LocalCacheProduct> getCachedProductObservableList() {
        return FXCollections.observableArrayList(localCacheService.getCachedProducts());
    }

    /**
     * Clears both the stored row and the table selection so a later Delete click needs a new pick.
     */
    private void deleteCachedProductNo() {
        selectedCachedProduct = null;
        cachedProductTableView.getSelectionModel().clearSelection();
        deleteButton.disableProperty().setValue(TRUE);
        navigationService.closeDialog();
    }

    private void showNoUseLocalCacheConfirmDialog() {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(KEY_YES, this::deleteLocalCacheYes));
        buttons.add(new OverlayDialogButton(KEY_NO, this::deleteLocalCacheNo));

        navigationService.showErrorConfirmDialog(KEY_LOCAL_CACHE, KEY_NO_USE_LOCAL_CACHE, buttons);
    }

    /**
     * Deletes the whole cache on a pool thread; the UI step runs whether or not the deletion
     * failed, so the cache ends up switched off and the CACHE settings are saved either way.
     */
    private void deleteLocalCacheYes() {
        settingsModel.deleteLocalCacheProperty().setValue(TRUE);
        CompletableFuture
            .supplyAsync(() -> localCacheService.deleteEntireLocalCache())
            .whenComplete((deleteSucceed, throwable) -> {
                if (nonNull(throwable)) {
                    logger.error(throwable);
                }
                callLater(() -> {
                    localCacheProducts.clear();
                    settingsModel.deleteLocalCacheProperty().setValue(FALSE);
                    settingsModel.doUseLocalCacheProperty().set(FALSE);
                    settingsService.saveSettingsToFile(SettingsService.SaveType.CACHE);
                });
            });
    }

    /**
     * Rechecking the box fires the checkbox listener, which sets doUseLocalCache back to TRUE in
     * the model.
     */
    private void deleteLocalCacheNo() {
        logger.debug("local cache remains active");
        doUseLocalCacheCheckBox
            .selectedProperty()
            .setValue(TRUE);
    }

    /**
     * The cache always lives in a folder named after the download folder: with a download folder
     * named dl, choosing /media/usb gives /media/usb/dl, while choosing /media/usb/dl keeps it as
     * is.
     */
    private void changeLocalCacheDirectory(File dir) {
        String downloadDirectory = configurationModel.getDownloadFolder();
        if (!dir.getName().equals(downloadDirectory)) {
            newLocalCachePath = dir.toPath().resolve(downloadDirectory);
        } else {
            newLocalCachePath = dir.toPath();
        }

        Path localCachePath = settingsModel.localCachePathProperty().get();

        // Choosing the same path as the current one needs no dialog and drops the candidate.
        if (!newLocalCachePath.equals(localCachePath)) {
            boolean newLocalCachePathValidated = validateNewLocalCache();
            if (!newLocalCachePathValidated) {
                informUserToChangeLocalCacheDirectory(newLocalCachePath.toString());
            } else {
                showChangeLocalCacheDirectoryConfirmDialog();
            }
        } else {
            logger.debug("no action, because same local cache path");
            newLocalCachePath = null;
        }
    }

    /**
     * Turns an IOException or SecurityException from the model's check into false; any other
     * exception is not caught and passes to the caller.
     */
    private boolean validateNewLocalCache() {
        boolean newLocalCachePathValidated = true;
        try {
            settingsModel.validateLocalCachePath(newLocalCachePath);
        } catch (IOException | SecurityException e) {
            newLocalCachePathValidated = false;
        }
        return newLocalCachePathValidated;
    }

    /**
     * The message is built from resolved resource strings rather than keys, in the form "<cache
     * label> ( <path> ) <in use text>! " followed by a new line and the choose-directory text.
     */
    private void informUserToChangeLocalCacheDirectory(String newLocalCacheDirectory) {
        callLater(() -> {
            String message = resourceProperty
                    .get().getString(KEY_LOCAL_CACHE) + " ( " + newLocalCacheDirectory + " ) "
                    + resourceProperty.get().getString(KEY_DIRECTORY_IN_USE) + "! \n"
                    + resourceProperty.get().getString(KEY_CHOOSE_DIR);
            navigationService
                    .showCombinedError(KEY_ACCESS_DENIED, message,
                            KEY_CONTINUE_BTN, this::closePopup);
        });
    }

    private void showChangeLocalCacheDirectoryConfirmDialog() {
        List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(KEY_YES, this::changeLocalCacheDirectoryYes));
        buttons.add(new OverlayDialogButton(KEY_NO, this::closePopup));

        navigationService.showErrorConfirmDialog(KEY_LOCAL_CACHE,
            KEY_CONFIRM_CHANGE_DIRECTORY, buttons);
    }

    /**
     * The path is validated a second time because the directory may have changed while the dialog
     * was open; a failure goes to the catch block, which hides the progress box, drops the
     * candidate and shows the access-denied popup.
     */
    private void changeLocalCacheDirectoryYes() {
        try {
            settingsModel.deleteLocalCacheProperty().setValue(TRUE);
            logger.debug("check new local cache path {}", getNoPersonalInfoPath(newLocalCachePath));
            settingsModel.validateLocalCachePath(newLocalCachePath);
            // When a change is not forced, the old cache contents are deleted before the new path
            // is saved, while the service's working directory still points at the old location.
            if (!settingsModel.userRequiredToChangeCacheProperty().get()) {
                CompletableFuture
                    .supplyAsync(() -> {
                        // When access to the old location is denied, deletion is skipped and
                        // reported as success so the new path is still saved.
                        if (TRUE.equals(settingsModel.userRequiredToChangeOrAcceptCacheProperty().get())) {
                            logger.debug("skip delete local cache entries, because access to backup is denied");
                            return true;
                        }
                        return localCacheService.deleteEntireLocalCache();
                    })
                    .whenComplete((deleteSucceed, error) -> saveSettingsAfterChangeLocalCacheDirectoryInUI())
                    .whenComplete((deleteSucceed, throwable) -> {
                        if (nonNull(throwable)) {
                            logger.error(throwable);
                        }
                    });
            } else {
                saveSettingsAfterChangeLocalCacheDirectoryInUI();
            }
        } catch (Exception e) {
            logger.error("change local cache path {} failure", getNoPersonalInfoPath(newLocalCachePath), e);
            settingsModel.deleteLocalCacheProperty().setValue(FALSE);
            newLocalCachePath = null;
            showErrorPopup();
        }
    }

    /**
     * Reads newLocalCachePath inside the callLater task and only nulls it there, so the candidate
     * must stay set until this task has run.
     */
    private void saveSettingsAfterChangeLocalCacheDirectoryInUI() {
        callLater(() -> {
            try {
                // The model applies the new path first; the saved path and the service's working
                // directory are then taken from the model rather than from the candidate.
                settingsModel.chooseLocalCachePath(newLocalCachePath);
                settingsService.saveSettingsToFile(SettingsService.SaveType.CACHE);
                lastSavedLocalCachePath = settingsModel.localCachePathProperty().get();
                localCacheService.setWorkingDirectory(lastSavedLocalCachePath);
                newLocalCachePath = null;
                localCacheProducts.clear();
                settingsModel.deleteLocalCacheProperty().setValue(FALSE);
                // Clears both forced-change flags so the error label and popup no longer apply to
                // the old location.
                settingsModel.userRequiredToChangeCacheProperty().set(FALSE);
                settingsModel.userRequiredToChangeOrAcceptCacheProperty().set(FALSE);
                // The new location may have enough free space, so the no-space state is checked
                // again.
                checkRequiredSizeAndRefreshErrorMessage();
                logger.debug("save new local cache path {} in settingsXML", getNoPersonalInfoPath(lastSavedLocalCachePath));
            } catch (Exception e) {
                logger.error(e);
                settingsModel.deleteLocalCacheProperty().setValue(FALSE);
                newLocalCachePath = null;
                showErrorPopup();
            }
        });
    }

    /**
     * Only acts while the no-space flag is set: with 5 GB required and 8 GB free it clears the
     * message and resets the required size and flag, while with 5 GB required and 3 GB free it
     * sets the no-space message again.
     */
    private void checkRequiredSizeAndRefreshErrorMessage() {
        if (settingsModel.localCacheNotEnoughSpaceProperty().get()) {
            SpaceRequiredCheck spaceRequiredCheck = new SpaceRequiredCheck(settingsModel.localCacheRequiredSizeProperty().get(),
                settingsModel.localCachePathProperty().get(), null);
            if (spaceRequiredCheck.getRequiredSize() > spaceRequiredCheck.getTempFreeSpace()) {
                errorMessageText.set(KEY_LOCAL_STORAGE_NO_SPACE);
                messageParamsProperty.add(0, formatFileSize(spaceRequiredCheck.getRequiredSize()));
                messageParamsProperty.add(1, formatFileSize(spaceRequiredCheck.getTempFreeSpace()));
            } else {
                // reset in place, the message label stays bound to these instances
                errorMessageText.set(null);
                messageParamsProperty.clear();

                settingsModel.localCacheRequiredSizeProperty().set(0L);
                settingsModel.localCacheNotEnoughSpaceProperty().set(false);
            }
        }
    }

    /**
     * The message text is resolved from the bundle here, while the title and button are passed as
     * keys.
     */
    private void showErrorPopup() {
        callLater(() -> {
            String message = resourceProperty
                .get().getString(KEY_ACCESS_DENIED_MSG);
            navigationService.showCombinedError(KEY_ACCESS_DENIED, message,
                KEY_CANCEL_BTN, this::closePopup);
        });
    }

    private void closePopup() {
    }

    /**
     * Every path written to the log in this class passes through here, together with the
     * configuration id and the download folder name.
     */
    private String getNoPersonalInfoPath(Path path) {
        return ComandStringUtils.getNoPersonalInfoPath(path, configurationModel.getId(), configurationModel.getDownloadFolder());
    }

}
