/*
 * Assembles the products screen from child views, each created with the same resource bundle. The
 * product list goes into the top pane and the product info into the left pane. Five task views are
 * stacked together in the right pane and registered with the sub-navigation service. Once all of
 * them are attached, the service is sent to the external storages view. A height listener then
 * resizes the top area in bands as the window height changes.
 */
package com.bi.downloadmanager.products;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.deletestorage.DeleteStorageView;
import com.bi.downloadmanager.deletestorage.DeviceNotEmptyView;
import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.localcache.ProductVersionsView;
import com.bi.downloadmanager.main.MainSizeViewModel;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.downloadmanager.utils.View;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductsPresenter implements Initializable {
    private final Logger logger = LogManager.getLogger(ProductsPresenter.class);
    private static final String LOAD_PRODUCTS_VIEW = "LOAD PRODUCTS VIEW";

    @Inject
    ConfigurationModel configurationModel;

    @Inject
    SubNavigationService subNavigationService;

    @Inject
    MainSizeViewModel mainSizeViewModel;

    @FXML
    Pane productsPane;

    @FXML
    AnchorPane top;

    @FXML
    AnchorPane left;

    @FXML
    StackPane right;

    @FXML
    HBox topHBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        final StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_PRODUCTS_VIEW);

        productsPane.setMinWidth(configurationModel.getMinWidth());

        // getView loads the child's FXML and creates its presenter, so
        // ProductListPresenter.initialize runs during this call.
        top.getChildren().add(new ProductListView(resources).getView());

        left.getChildren().add(new ProductInfoView(resources).getView());

        final ExternalStoragesView externalStoragesView = new ExternalStoragesView(resources);
        final DeviceNotEmptyView deviceNotEmptyView = new DeviceNotEmptyView(resources);
        final DeleteStorageView deleteStorageView = new DeleteStorageView(resources);
        final DownloadView downloadView = new DownloadView(resources);
        final ProductVersionsView productVersionsView = new ProductVersionsView(resources);

        // This order is both the registration order and the stacking order; in a StackPane the
        // last child is drawn on top.
        List<? extends View> managedViews = Arrays.asList(externalStoragesView, deviceNotEmptyView, deleteStorageView, downloadView, productVersionsView);

        managedViews.forEach(subNavigationService::registerView);

        managedViews.stream()
                .forEach(view -> right.getChildren().add(view.getView()));

        // Runs only after all five views are registered and attached to the right pane.
        subNavigationService.navigate(externalStoragesView);

        // The listener fires only on later height changes, so the top keeps its FXML height until
        // the window height first changes.
        mainSizeViewModel.heightProperty.addListener((observable, oldValue, newValue) -> calculateTopPane());

        stopWatch.log(LOAD_PRODUCTS_VIEW, logger::debug);
    }

    /**
     * Uses the same bands as the product table: up to 680 gives 190, 700 to 719 gives 220, 720 to
     * 739 gives 240, and 740 and above gives 260. A height of 690 matches no branch and keeps 190.
     * The top pane and its HBox both get the value, so they grow together.
     */
    private void calculateTopPane() {
        double topHeight = 190.0;
        if (mainSizeViewModel.heightProperty.get() <= 680.0) {
            topHeight = 190.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 700.0 && mainSizeViewModel.heightProperty.get() < 720.0) {
            topHeight = 220.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 720.0 && mainSizeViewModel.heightProperty.get() < 740.0) {
            topHeight = 240.0;
        } else if (mainSizeViewModel.heightProperty.get() >= 740.0) {
            topHeight = 260.0;
        }
        top.setMinHeight(topHeight);
        topHBox.setMinHeight(topHeight);
    }
}
