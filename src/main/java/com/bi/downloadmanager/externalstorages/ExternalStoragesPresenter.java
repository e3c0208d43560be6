/*
 * Lists the external storage devices held by ExternalDevicesModel, lets the user pick one for the
 * selected product, and decides whether an update may be written to it. initialize binds labels
 * and visibility to the device list, and a sub-navigation view listener reloads the table on each
 * show, listening to list changes only while the view is shown. A mouse press on a row runs
 * selectDevice, which either offers to resume a broken update recorded on that device or runs
 * isUpdateAllowed. That check writes the shared message key, message params and
 * disableDeviceProperty, which drive the message label and the select button. The button then
 * records the device and navigates on.
 */
package com.bi.downloadmanager.externalstorages;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.deletestorage.DeviceNotEmptyView;
import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.download.SpaceRequiredCheck;
import com.bi.downloadmanager.localcache.LocalCacheProduct;
import com.bi.downloadmanager.localcache.LocalCacheService;
import com.bi.downloadmanager.localcache.ProductVersionsView;
import com.bi.downloadmanager.log.ActionType;
import com.bi.downloadmanager.log.UserActionLogger;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.system.ExternalDevicesModel;
import com.bi.downloadmanager.update.ProductUpdateJournalService;
import com.bi.downloadmanager.update.ProductUpdateMarker;
import com.bi.downloadmanager.utils.Messages;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.View;
import com.bi.downloadmanager.utils.bindings.MessageFormatBinding;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;
import com.bi.downloadmanager.utils.misc.LabeledUtils;
import com.bi.overlaydialog.OverlayDialogButton;

import io.swagger.client.model.Product;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the external storages view
 */
public class ExternalStoragesPresenter implements Initializable {
    private static final Logger logger = LogManager.getLogger(ExternalStoragesPresenter.class);
    /**
     * Timer label under which initialize measures and logs its own duration.
     */
    private static final String LOAD_STORAGES_VIEW = "LOAD STORAGES VIEW";
    private static final String KEY_DEVICE_NOT_FOUND = "card.msg.card_not_found";
    private static final String KEY_DEVICE_FOUND_TITLE = "app.message.found_more_title";
    private static final String KEY_DEVICE_FOUND_TEXT = "app.message.found_more_text";
    private static final String KEY_NOTE_USB_STICK = "app.message.note_usb_stick";
    private static final String KEY_DRIVE = "card.info.drive";
    private static final String KEY_TYPE = "card.info.type";
    private static final String KEY_FREE = "card.info.free";
    private static final String KEY_WRITABLE = "card.info.writable";
    private static final String KEY_YES = "app.message.yes";
    private static final String KEY_NO = "app.message.no";
    private static final String KEY_NOT_WRITABLE = "card.msg.not_writable";
    private static final String KEY_SELECT_DEVICE = "player.label.play";
    private static final String KEY_DEVICE_FORMAT_NOT_ALLOWED = "card.msg.device_format_not_allowed";
    private static final String KEY_ACCESS_DENIED_MSG = "settings.writeAccessDenied.message";
    private static final String KEY_LOCAL_STORAGE_NO_SPACE = "local_storage.msg.space_not_available";
    private static final String KEY_CARD_NO_SPACE = "card.msg.space_not_available";
    private static final String KEY_DEVICE_NO_NAME = "devices.not_name";
    /**
     * Dialog title key, formatted with the broken product's description when an update marker can
     * be loaded.
     */
    private static final String KEY_BROKEN_UPDATE_TEXT = "app.message.broken_update1";
    private static final String KEY_BROKEN_UPDATE_CONTINUE = "app.message.broken_update2";
    @Inject
    ExternalDeviceService externalDeviceService;
    @Inject
    ExternalDevicesModel externalDevicesModel;
    @Inject
    SettingsModel settingsModel;
    @Inject
    UserActionLogger userActionLogger;
    @Inject
    SubNavigationService subNavigationService;
    @Inject
    NavigationService navigationService;
    @Inject
    ProductUpdateJournalService productUpdateJournalService;
    @Inject
    LocalCacheService localCacheService;
    @FXML
    VBox deviceNotFoundVBox;
    @FXML
    VBox deviceFoundBox;
    @FXML
    Label deviceNotFoundLabel;
    @FXML
    Label moreDeviceFoundTitleLabel;
    @FXML
    Label deviceFoundTextLabel;
    @FXML
    Label notUSBStickLabel;
    @FXML
    Label deviceMessageLabel;
    @FXML
    TableView<ExternalStorageInfo> deviceTableView;
    @FXML
    Button moreDeviceButton;
    /**
     * Holds the bundle passed to initialize; every label, column header and message binding reads
     * its text through this property.
     */
    private SimpleObjectProperty<ResourceBundle> resourceProperty;
    /**
     * Set from the table selection on a mouse press and cleared when the product changes;
     * isUpdateAllowed, the device checks and the button handler read it and expect it to be
     * non-null.
     */
    private ExternalStorageInfo selectedDevice;
    /**
     * Resource key of the message shown under the table; isUpdateAllowed picks it.
     */
    private SimpleStringProperty messageTextProperty;
    /**
     * Format arguments for the message key: index 0 is the required size or the allowed file
     * system types, and index 1 is the free or total size.
     */
    private ObservableList<String> messageParamsProperty;
    /**
     * Product from the device's update marker file, read by the Yes handler; reset to null each
     * time the dialog opens, so a failed load cannot reuse a product from an earlier device.
     */
    private Product brokenProduct = null;

    // disables the select button and shows the message of the selected device
    private final SimpleBooleanProperty disableDeviceProperty = new SimpleBooleanProperty(Boolean.TRUE);

    @Override
    public void initialize(final URL url, final ResourceBundle resources) {
        // StopWatch comes from the DI container, not by field injection.
        final StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_STORAGES_VIEW);
        resourceProperty = new SimpleObjectProperty<>(resources);

        bindTextPropertiesOfLabels();

        final ObservableList<ExternalStorageInfo> devices = externalDevicesModel.getExternalDevices();

        // Reloads the whole table on any change instead of applying the change itself.
        final ListChangeListener<ExternalStorageInfo> listener = (ListChangeListener.Change<? extends ExternalStorageInfo> c) ->
                changeStorage(devices);

        bindElements(devices);

        // Switching product clears the device selection, so a check result made for the previous
        // product is not left in place.
        settingsModel.selectedProductProperty().addListener((observable, oldValue, newValue) ->
                removeSelection());

        // The listener is attached when the view is shown and detached when hidden, so list
        // changes while hidden do not touch the table; on show, findStorage first loads the
        // current list.
        subNavigationService.addViewListener(ExternalStoragesView.class, (boolean newValue) -> {
            if (newValue) {
                userActionLogger.startAction(ActionType.CHECK_SD_CARD);
                findStorage(devices);
                devices.addListener(listener);
            } else {
                devices.removeListener(listener);
            }
        });

        stopWatch.log(LOAD_STORAGES_VIEW, logger::debug);
    }

    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(resourceProperty, deviceNotFoundLabel, KEY_DEVICE_NOT_FOUND);
        LabeledUtils.bindTextPropertyOf(resourceProperty, moreDeviceFoundTitleLabel, KEY_DEVICE_FOUND_TITLE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, deviceFoundTextLabel, KEY_DEVICE_FOUND_TEXT);
        LabeledUtils.bindTextPropertyOf(resourceProperty, notUSBStickLabel, KEY_NOTE_USB_STICK);
        LabeledUtils.bindTextPropertyOf(resourceProperty, moreDeviceButton, KEY_SELECT_DEVICE);
    }

    private void bindElements(final ObservableList<ExternalStorageInfo> devices) {
        // True while at least one device exists; managed is bound alongside visible so hidden
        // nodes also take no layout space.
        final BooleanBinding foundDevicesProperty = Bindings.createBooleanBinding(
                () -> !devices.isEmpty(),
                devices);
        deviceTableView.visibleProperty().bind(foundDevicesProperty);
        deviceTableView.managedProperty().bind(foundDevicesProperty);
        deviceFoundBox.visibleProperty().bind(foundDevicesProperty);
        deviceFoundBox.managedProperty().bind(foundDevicesProperty);
        moreDeviceButton.visibleProperty().bind(foundDevicesProperty);
        deviceNotFoundVBox.visibleProperty().bind(foundDevicesProperty.not());
        deviceNotFoundVBox.managedProperty().bind(foundDevicesProperty.not());

        final IntegerBinding deviceCountBinding =
                Bindings.createIntegerBinding(devices::size, devices);

        // The "more devices found" title appears only from two devices up.
        moreDeviceFoundTitleLabel.visibleProperty().bind(deviceCountBinding.greaterThan(1));
        moreDeviceFoundTitleLabel.managedProperty().bind(deviceCountBinding.greaterThan(1));

        messageTextProperty = new SimpleStringProperty();
        messageParamsProperty = FXCollections.observableArrayList();

        // binding for label message with params
        final MessageFormatBinding messageFormatBinding = new MessageFormatBinding(
                resourceProperty,
                messageTextProperty,
                messageParamsProperty);

        // The message shows only while a row is selected and the button is disabled; e.g. a
        // selected read-only device gives disabled true and shows the not-writable text, while a
        // passing check gives an empty label.
        final BooleanBinding deviceMessageBinding = deviceTableView.getSelectionModel()
                .selectedItemProperty()
                .isNotNull()
                .and(disableDeviceProperty);

        deviceMessageLabel.textProperty().bind(Bindings.when(deviceMessageBinding)
                .then(messageFormatBinding)
                .otherwise(""));

        // disableDeviceProperty starts as TRUE, so the button stays disabled until a check passes.
        moreDeviceButton.disableProperty().bind(disableDeviceProperty);
        moreDeviceButton.setOnAction(event -> handleDeviceButtonAction());
    }

    private void changeStorage(final ObservableList<ExternalStorageInfo> devices) {
        updateTableView(devices);
    }

    /**
     * Columns are built only on the first show, while the column list is still empty; later shows
     * only reload the items.
     */
    private void findStorage(final ObservableList<ExternalStorageInfo> devices) {
        if (deviceTableView.getColumns().isEmpty()) {
            createTableView();
        }
        updateTableView(devices);
    }

    private void createTableView() {
        // Translatable key values
        final SimpleObjectProperty<String> driveProperty = new SimpleObjectProperty<>(KEY_DRIVE);
        final SimpleObjectProperty<String> typeProperty = new SimpleObjectProperty<>(KEY_TYPE);
        final SimpleObjectProperty<String> freeProperty = new SimpleObjectProperty<>(KEY_FREE);
        final SimpleObjectProperty<String> writableProperty = new SimpleObjectProperty<>(KEY_WRITABLE);

        // Hidden column
        final TableColumn<ExternalStorageInfo, String> idCol = new TableColumn<>("Id");
        idCol.visibleProperty().set(false);
        idCol.prefWidthProperty().set(0);
        idCol.setCellValueFactory(new PropertyValueFactory<>("deviceID"));

        final TableColumn<ExternalStorageInfo, String> driveCol = new TableColumn<>();
        // The header text is a ResourceTextBinding over the key property and resourceProperty, not
        // fixed text.
        driveCol.textProperty().bind(new ResourceTextBinding(
                driveProperty,
                resourceProperty));
        driveCol.prefWidthProperty().set(150);
        // Cell text is computed by getDeviceName rather than read from a bean property.
        driveCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(getDeviceName(cellData.getValue())));

        final TableColumn<ExternalStorageInfo, String> typeCol = new TableColumn<>();
        typeCol.textProperty().bind(new ResourceTextBinding(
                typeProperty,
                resourceProperty));
        typeCol.prefWidthProperty().set(100);
        typeCol.setCellValueFactory(new PropertyValueFactory<>("fileSystemType"));

        final TableColumn<ExternalStorageInfo, String> sizeFreeCol = new TableColumn<>();
        sizeFreeCol.textProperty().bind(new ResourceTextBinding(
                freeProperty,
                resourceProperty));
        sizeFreeCol.prefWidthProperty().set(100);
        sizeFreeCol.setCellValueFactory(new PropertyValueFactory<>("totalSpaceDisplayName"));

        final TableColumn<ExternalStorageInfo, String> writableCol = new TableColumn<>();
        writableCol.textProperty().bind(new ResourceTextBinding(
                writableProperty,
                resourceProperty
        ));
        writableCol.prefWidthProperty().set(100);
        // Each cell maps the device's writable flag to the yes or no key and translates it through
        // the bundle.
        writableCol.setCellValueFactory(cellData -> {
            final SimpleObjectProperty<String> translatableText = writableKeyProperty(cellData.getValue());
            return new ResourceTextBinding(translatableText, resourceProperty);
        });

        deviceTableView.setEditable(false);
        // The resize callback accepts every resize request.
        deviceTableView.setColumnResizePolicy(param -> true);
        deviceTableView.getColumns().addAll(driveCol, typeCol, sizeFreeCol, writableCol);

        // Checks run only when a row is selected and a product is chosen; otherwise selectedDevice
        // is still overwritten with the current selection, which may be null.
        deviceTableView.setOnMousePressed(event -> {
            selectedDevice = deviceTableView.getSelectionModel().selectedItemProperty().get();
            if (Objects.nonNull(selectedDevice) && Objects.nonNull(settingsModel.selectedProductProperty().get())) {
                selectDevice();
            }
        });
    }

    /**
     * Resets the button to disabled before replacing all items; the message key is not reset
     * because setMessageAndDisableButton ignores empty text.
     */
    private void updateTableView(final ObservableList<ExternalStorageInfo> devices) {
        setMessageAndDisableButton("", true);
        deviceTableView.getItems().clear();
        deviceTableView.getItems().addAll(devices);
    }

    private void removeSelection() {
        selectedDevice = null;
        setMessageAndDisableButton("", true);
        deviceTableView.getSelectionModel().clearSelection();
    }

    /**
     * Empty text keeps the previous key, so a passing check (key "") leaves the last failure key
     * set; the label stays blank only because it shows nothing while the button is enabled.
     */
    private void setMessageAndDisableButton(final String text, final boolean disabled) {
        if (StringUtils.isNotEmpty(text)) {
            messageTextProperty.set(text);
        }
        disableDeviceProperty.set(disabled);
    }

    /**
     * Example: an empty name with device ID "E:\" gives the bundle's no-name text followed by "
     * (E:) ", with the backslashes removed and a trailing space.
     */
    private String getDeviceName(final ExternalStorageInfo storageInfo) {
        String name = storageInfo.getName();
        if (StringUtils.isEmpty(name)) {
            final ResourceBundle resource = resourceProperty.get();
            name = resource.getString(KEY_DEVICE_NO_NAME);
        }
        name = name + " (" + storageInfo.getDeviceID().replace("\\", "") + ") ";
        return name;
    }

    private SimpleObjectProperty<String> writableKeyProperty(final ExternalStorageInfo storageInfo) {
        final String writableKey = storageInfo.isWritable() ? KEY_YES : KEY_NO;
        return new SimpleObjectProperty<>(writableKey);
    }

    /**
     * A broken update on the device takes precedence; the normal check then runs from the dialog's
     * Yes or No handler.
     */
    private void selectDevice() {
        if (checkBrokenUpdate(selectedDevice)) {
            // open broken update dialog
            brokenUpdateConfirmDialog();
        } else {
            isUpdateAllowed(settingsModel.selectedProductProperty().get());
        }
    }

    // check write access, filetype, local cache location and space on device
    private boolean isUpdateAllowed(final Product selectedProduct) {
        // Checks run in a fixed order and the first failure wins: writable, file system type,
        // local cache location, then free space.
        logger.info("selected device {}", selectedDevice.getDeviceID());
        String messageKey;
        boolean disabled = false;
        // Params are cleared first so values from an earlier device or product do not carry over
        // into this message.
        messageParamsProperty.clear();
        if (!selectedDevice.isWritable()) {
            messageKey = KEY_NOT_WRITABLE;
            disabled = true;
        } else if (!isAllowedType(selectedProduct, selectedDevice.getFileSystemType())) {
            messageKey = KEY_DEVICE_FORMAT_NOT_ALLOWED;
            messageParamsProperty.add(0, selectedProduct.getFileSystemTypesAsString());
            disabled = true;
        } else if (areStorageAndLocalCacheSame()) {
            messageKey = KEY_ACCESS_DENIED_MSG;
            disabled = true;
        } else {
            // not enough space on SD card or local cache
            final SpaceRequiredCheck spaceRequiredCheck = analyzeUpdate(selectedProduct);
            // A null result, which analyzeUpdate returns on any exception, counts as enough space.
            if (Objects.nonNull(spaceRequiredCheck) && !spaceRequiredCheck.hasEnoughSpace()) {
                // If hasEnoughSpace is false but neither sub-check fails, the key stays empty; the
                // button is then disabled while the previous message key is kept.
                messageKey = "";
                messageParamsProperty.add(0,
                        com.bi.common.utils.StringUtils.formatFileSize(spaceRequiredCheck.getRequiredSize()));
                if (!spaceRequiredCheck.hasEnoughSpaceForDownload()) {
                    messageKey = KEY_LOCAL_STORAGE_NO_SPACE;
                    messageParamsProperty.add(1,
                            com.bi.common.utils.StringUtils.formatFileSize(spaceRequiredCheck.getTempFreeSpace()));
                } else if (!spaceRequiredCheck.hasEnoughSpaceForUpdateToDevice()) {
                    messageKey = KEY_CARD_NO_SPACE;
                    messageParamsProperty.add(1,
                            com.bi.common.utils.StringUtils.formatFileSize(spaceRequiredCheck.getDeviceTotalSize()));
                }
                disabled = true;
            } else {
                messageKey = "";
            }
        }
        setMessageAndDisableButton(messageKey, disabled);
        logger.info("device: {} selected product: {} isUpdateAllowed? {}", selectedDevice.getDeviceID(),
                selectedProduct.getId(), (!disabled));
        // True means the button was enabled.
        return !disabled;
    }

    /**
     * Exact, case-sensitive match against any of the product's types; e.g. types FAT32 and exFAT
     * with a device formatted NTFS give false, and an empty list always gives false.
     */
    private boolean isAllowedType(final Product selectedProduct, final String deviceFileType) {
        return selectedProduct.getFileSystemTypes()
                .stream()
                .anyMatch(fileSystemType -> fileSystemType.getFileSystemType().equals(deviceFileType));
    }

    /**
     * Also true when no cache path is set. Path.startsWith compares whole name elements, so a
     * cache at E:\cache with device path E:\ counts as the same storage.
     */
    private boolean areStorageAndLocalCacheSame() {
        final Path localCachePath = settingsModel.localCachePathProperty().get();
        if (localCachePath != null) {
            if (localCachePath.startsWith(selectedDevice.getPath())) {
                logger.info("local cache directory cannot be set to device directory");
                return true;
            }
        } else {
            logger.info("local cache directory cannot be null");
            return true;
        }
        return false;
    }

    /**
     * Locks navigation, records the device, then loads any previous cached version into settings;
     * the route is DeviceNotEmptyView if disallowed files exist, else ProductVersionsView if a
     * previous version is stored, else DownloadView. Any exception is only logged.
     */
    private void handleDeviceButtonAction() {
        try {
            subNavigationService.lockNavigation();
            setSelectedDevice();
            Class<? extends View> viewClass;
            final LocalCacheProduct previousVersion = localCacheService
                    .findProductPreviousVersion(settingsModel.selectedProductProperty().get());
            if (Objects.nonNull(previousVersion)) {
                logger.info("found previous version in local cache");
                settingsModel.setCachedProductPreviousVersion(previousVersion);
            }
            // if there is any file on SD card, what is not allowed
            if (checkNotAllowedFilesOnSDCard()) {
                logger.info("device isn't empty, navigation to delete files");
                viewClass = DeviceNotEmptyView.class;

            } else if (Objects.nonNull(settingsModel.cachedProductPreviousVersionProperty().get())) {
                logger.info("navigation to product versions");
                viewClass = ProductVersionsView.class;
            } else {
                logger.info("navigation to update");
                viewClass = DownloadView.class;
            }
            subNavigationService.navigate(viewClass);
        } catch (Exception e) {
            logger.error("handleDeviceButtonAction", e);
        }
    }

    /**
     * Delegates to the device service with the selected device's root path.
     */
    public boolean checkNotAllowedFilesOnSDCard() {
        return externalDeviceService.hasNotAllowedFiles(selectedDevice.getPath());
    }

    private void setSelectedDevice() {
        externalDeviceService.setSelectedDevice(selectedDevice);
    }

    // returns null on failure
    private SpaceRequiredCheck analyzeUpdate(final Product selectedProduct) {
        // The required size is the difference between the cached and the update product;
        // SpaceRequiredCheck compares it with the cache and device locations.
        try {
            final Path localCachePath = settingsModel.localCachePathProperty().get();
            final Path devicePath = selectedDevice.getPath();
            final long requiredSize = localCacheService.getDiffSizeBetweenCachedAndUpdateProducts(selectedProduct);
            return new SpaceRequiredCheck(requiredSize, localCachePath, devicePath);
        } catch (Exception ex) {
            logger.error("analyzeUpdate", ex);
            return null;
        }
    }

    /**
     * Points the journal service at the device directory before asking; brokenUpdateConfirmDialog
     * later loads the marker file from the directory set here. Any exception yields false.
     */
    private boolean checkBrokenUpdate(final ExternalStorageInfo selectedStorageInfo) {
        boolean hasBrokenUpdate = false;
        try {
            productUpdateJournalService.setDeviceDir(selectedStorageInfo.getPath());
            hasBrokenUpdate = productUpdateJournalService.hasBrokenUpdate();
            logger.debug("has {} broken update? {}", selectedStorageInfo.getPath(), hasBrokenUpdate);
        } catch (Exception e) {
            logger.error("check broken update", e);
        }
        return hasBrokenUpdate;
    }

    private void brokenUpdateConfirmDialog() {
        // Falls back to the raw key as title when no marker exists or loading fails; otherwise the
        // title carries "id (ntg|market|version)".
        String title = KEY_BROKEN_UPDATE_TEXT;
        brokenProduct = null;
        try {
            final ProductUpdateMarker productUpdateMarker = productUpdateJournalService.loadUpdateMarkerFile();
            if (Objects.nonNull(productUpdateMarker)) {
                brokenProduct = productUpdateMarker.product;
                final String brokenProductInfo = brokenProduct.getId() + " ("
                        + brokenProduct.getNtg() + '|'
                        + brokenProduct.getMarket() + '|'
                        + brokenProduct.getVersion() + ')';
                title = Messages.getString(resourceProperty.get(),
                        KEY_BROKEN_UPDATE_TEXT, brokenProductInfo);
            }
        } catch (Exception e) {
            logger.error("broken update confirm dialog", e);
        }
        final List<OverlayDialogButton> buttons = new ArrayList<>();
        buttons.add(new OverlayDialogButton(KEY_YES, this::continueBrokenUpdateYes));
        buttons.add(new OverlayDialogButton(KEY_NO, this::continueBrokenUpdateNo));

        navigationService.showInfoConfirmDialogWithTitle(title, KEY_BROKEN_UPDATE_CONTINUE, buttons);
        userActionLogger.successAction();
    }

    /**
     * Re-runs the device checks against the broken product rather than the selected one; only if
     * they pass does it record the device, store the broken product in settings and go straight to
     * DownloadView, skipping the routing in handleDeviceButtonAction.
     */
    private void continueBrokenUpdateYes() {
        logger.info("continueBrokenUpdateYes");
        navigationService.closeDialog();
        if (Objects.nonNull(brokenProduct) && Objects.nonNull(selectedDevice)) {
            logger.info("continueBrokenUpdateYes {}", brokenProduct.getId());
            if (isUpdateAllowed(brokenProduct)) {
                setSelectedDevice();
                settingsModel.setBrokenProduct(brokenProduct);
                subNavigationService.lockNavigation();
                subNavigationService.navigate(DownloadView.class);
            }
        }
    }

    /**
     * Declining falls back to the normal check for the selected product, as selectDevice does when
     * no broken update exists.
     */
    private void continueBrokenUpdateNo() {
        navigationService.closeDialog();
        isUpdateAllowed(settingsModel.selectedProductProperty().get());
    }
}
