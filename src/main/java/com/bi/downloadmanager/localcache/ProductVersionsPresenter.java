/*
 * Drives a view comparing the product about to be downloaded with an older cached version of it.
 * The user can proceed with the update or first delete the old version. initialize binds all
 * captions to the resource bundle, wires the buttons and registers a view listener. Each time the
 * view becomes current, the listener fills the value labels from SettingsModel's selected product
 * and cached previous version, or returns to ExternalStoragesView if either is missing. Both
 * buttons end at DownloadView.
 */
package com.bi.downloadmanager.localcache;

import com.bi.common.utils.DI;
import com.bi.common.utils.StringUtils;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.misc.LabeledUtils;

import io.swagger.client.model.Product;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductVersionsPresenter implements Initializable {

    private static final Logger logger = LogManager.getLogger(ProductVersionsPresenter.class);

    /**
     * Name under which StopWatch times this view's initialization.
     */
    private static final String LOAD_VERSIONS_VIEW = "LOAD PRODUCT VERSIONS VIEW";
    /**
     * Resource bundle keys for the captions bound in bindTextPropertiesOfLabels.
     */
    private static final String KEY_NEW_VERSION_TITLE = "localCache.newVersion.title";
    private static final String KEY_NEW_VERSION_TEXT = "localCache.newVersion.text";
    private static final String KEY_NV_TITLE = "localCache.title.versionNew";
    private static final String KEY_CV_TITLE = "localCache.title.versionCurrent";
    private static final String KEY_PART_NUMBER = "product.partnumber";
    private static final String KEY_NTG = "card.info.ntg";
    private static final String KEY_VERSION = "card.info.version";
    private static final String KEY_FILE_SIZE = "product.filesize";
    private static final String KEY_MARKET = "card.info.market";
    private static final String KEY_BTN_UPDATE = "localCache.newVersion.btnUpdate";
    private static final String KEY_BTN_DELETE = "localCache.newVersion.btnDelete";

    @Inject
    SubNavigationService subNavigationService;
    @Inject
    SettingsModel settingsModel;
    @Inject
    LocalCacheService localCacheService;

    /**
     * Labels prefixed nv show the selected product (setNewProductInfo), and those prefixed pv show
     * the cached previous version (setPreviousProductInfo).
     */
    @FXML
    Label newVersionTitle;
    @FXML
    Label newVersionText;

    @FXML
    Label nvTitleLabel;
    @FXML
    Label nvPartNumberLabel;
    @FXML
    Label nvPartNumberValue;
    @FXML
    Label nvMarketLabel;
    @FXML
    Label nvMarketValue;
    @FXML
    Label nvNtgLabel;
    @FXML
    Label nvNtgValue;
    @FXML
    Label nvVersionLabel;
    @FXML
    Label nvVersionValue;
    @FXML
    Label nvFileSizeLabel;
    @FXML
    Label nvFileSizeValue;

    @FXML
    Label pvTitleLabel;
    @FXML
    Label pvPartNumberLabel;
    @FXML
    Label pvPartNumberValue;
    @FXML
    Label pvMarketLabel;
    @FXML
    Label pvMarketValue;
    @FXML
    Label pvNtgLabel;
    @FXML
    Label pvNtgValue;
    @FXML
    Label pvVersionLabel;
    @FXML
    Label pvVersionValue;
    @FXML
    Label pvFileSizeLabel;
    @FXML
    Label pvFileSizeValue;

    @FXML
    Button updateButton;
    @FXML
    Button deleteButton;

    /**
     * Holds the bundle passed to initialize. LabeledUtils binds each caption to a key looked up
     * through it.
     */
    private SimpleObjectProperty<ResourceBundle> resourceProperty;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Started before any setup so the debug log at the end covers bindings, button wiring and
        // listener registration.
        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_VERSIONS_VIEW);

        resourceProperty = new SimpleObjectProperty<>(resources);
        bindTextPropertiesOfLabels();

        updateButton.setOnAction(event -> handleUpdateButtonAction());
        deleteButton.setOnAction(event -> handleDeleteButtonAction());

        // Acts only when the flag is true, so leaving the view does nothing. The values are
        // re-read from SettingsModel on every activation rather than once at initialization.
        subNavigationService.addViewListener(ProductVersionsView.class, currentView -> {
            if (currentView) {
                if (Objects.nonNull(settingsModel.selectedProductProperty().get()) &&
                    Objects.nonNull(settingsModel.cachedProductPreviousVersionProperty().get())) {
                    // Both properties must be non-null, since the setters below dereference them
                    // and the delete action needs the previous version.
                    setNewProductInfo(settingsModel.selectedProductProperty().get());
                    setPreviousProductInfo(settingsModel.cachedProductPreviousVersionProperty().get());
                } else {
                    logger.error("selected product and previous version are null");
                    subNavigationService.navigate(ExternalStoragesView.class);
                }
            }
        });

        stopWatch.log(LOAD_VERSIONS_VIEW, logger::debug);
    }

    private void bindTextPropertiesOfLabels() {
        LabeledUtils.bindTextPropertyOf(resourceProperty, newVersionTitle, KEY_NEW_VERSION_TITLE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, newVersionText, KEY_NEW_VERSION_TEXT);

        LabeledUtils.bindTextPropertyOf(resourceProperty, nvTitleLabel, KEY_NV_TITLE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, nvPartNumberLabel, KEY_PART_NUMBER);
        LabeledUtils.bindTextPropertyOf(resourceProperty, nvMarketLabel, KEY_MARKET);
        LabeledUtils.bindTextPropertyOf(resourceProperty, nvNtgLabel, KEY_NTG);
        LabeledUtils.bindTextPropertyOf(resourceProperty, nvVersionLabel, KEY_VERSION);
        LabeledUtils.bindTextPropertyOf(resourceProperty, nvFileSizeLabel, KEY_FILE_SIZE);

        // The previous-version title uses the key for the current version.
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvTitleLabel, KEY_CV_TITLE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvPartNumberLabel, KEY_PART_NUMBER);
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvMarketLabel, KEY_MARKET);
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvNtgLabel, KEY_NTG);
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvVersionLabel, KEY_VERSION);
        LabeledUtils.bindTextPropertyOf(resourceProperty, pvFileSizeLabel, KEY_FILE_SIZE);

        LabeledUtils.bindTextPropertyOf(resourceProperty, updateButton, KEY_BTN_UPDATE);
        LabeledUtils.bindTextPropertyOf(resourceProperty, deleteButton, KEY_BTN_DELETE);
    }

    private void setNewProductInfo(Product product) {
        nvPartNumberValue.setText(product.getId());
        nvNtgValue.setText(product.getNtg());
        nvMarketValue.setText(product.getMarket());
        nvVersionValue.setText(product.getVersion());
        // The new product provides a preformatted size, while the cached one below formats its raw
        // byte count with StringUtils.formatFileSize.
        nvFileSizeValue.setText(product.getFormatPacketSize());
    }

    private void setPreviousProductInfo(LocalCacheProduct product) {
        pvPartNumberValue.setText(product.getPartNumber());
        pvNtgValue.setText(product.getNtg());
        pvMarketValue.setText(product.getMarket());
        pvVersionValue.setText(product.getVersion());
        pvFileSizeValue.setText(StringUtils.formatFileSize(product.getPacketSize()));
    }

    /**
     * Leaves the cached previous version in place and continues straight to the download view.
     */
    private void handleUpdateButtonAction() {
        subNavigationService.navigate(DownloadView.class);
    }

    /**
     * Deletion runs off the UI thread. deleteCachedProducts logs its own I/O failures, so
     * throwable covers only other exceptions, such as List.of rejecting a null previous version.
     * In every case the view then navigates to DownloadView.
     */
    private void handleDeleteButtonAction() {
        CompletableFuture.supplyAsync(() -> localCacheService.deleteCachedProducts(List.of(settingsModel.cachedProductPreviousVersionProperty().get()))
        ).whenComplete((deleteSucceed, throwable) -> {
            if (Objects.nonNull(throwable)) {
                logger.error(throwable);
            }
            logger.info("delete previous version and start update");
            // whenComplete may run on a pool thread, so navigation is posted back to the UI thread
            // through UI.callLater.
            UI.callLater(() -> subNavigationService.navigate(DownloadView.class));
        });
    }


}
