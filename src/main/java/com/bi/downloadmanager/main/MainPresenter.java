/*
 * Sets up the main window. It applies the configured minimum size, publishes the main pane's
 * height, mounts the header and footer, and registers the login, client-update, settings and
 * products views with the navigation service while stacking them in one pane. A client-update
 * check then picks the first view and records the update status in the gateway's client update
 * model. LoginPresenter reads that status before logging in, so the check runs before any
 * navigation.
 */
package com.bi.downloadmanager.main;

import com.bi.clientupdate.ClientUpdateView;
import com.bi.common.clientupdate.ClientUpdateCheckProvider;
import com.bi.common.clientupdate.ClientUpdateStatus;
import com.bi.common.clientupdate.ServerNotAvailableException;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.footer.FooterView;
import com.bi.downloadmanager.header.HeaderView;
import com.bi.downloadmanager.login.LoginView;
import com.bi.downloadmanager.products.ProductsView;
import com.bi.downloadmanager.settings.SettingsView;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.View;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainPresenter implements Initializable {

    private final Logger logger = LogManager.getLogger(MainPresenter.class);

    /**
     * Timer key shared by the start and log calls, so both measure the same interval.
     */
    private static final String LOAD_MAIN_VIEW = "LOAD MAIN VIEW";
    @Inject
    ConfigurationModel configurationModel;
    @Inject
    NavigationService navigationService;
    @Inject
    Gateway gateway;
    @Inject
    MainSizeViewModel mainSizeViewModel;

    @FXML
    Pane main;
    @FXML
    AnchorPane top;
    @FXML
    AnchorPane stack;
    @FXML
    AnchorPane footer;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        StopWatch stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOAD_MAIN_VIEW);

        // set the min height and min width of the main pane
        main.setMinHeight(configurationModel.getMinHeight());
        main.setMinWidth(configurationModel.getMinWidth());

        // Only the height is bound; consumers of MainSizeViewModel see the main pane's height
        // follow resizes.
        mainSizeViewModel.heightProperty.bind(main.heightProperty());

        // register all views
        top.getChildren().add(new HeaderView(resources).getView());
        footer.getChildren().add(new FooterView(resources).getView());

        LoginView loginView = new LoginView(resources);
        ClientUpdateView clientUpdateView = new ClientUpdateView(resources);
        SettingsView settingsView = new SettingsView(resources);
        ProductsView productsView = new ProductsView(resources);

        // Each view is registered and its node added to the stack before the first navigate call
        // below.
        List<? extends View> managedViews = Arrays.asList(loginView, clientUpdateView, settingsView, productsView);
        managedViews.forEach(navigationService::registerView);
        managedViews.stream()
                .forEach(view -> stack.getChildren().add(view.getView()));

        // An out-of-date client starts on the client-update view; every other outcome, including
        // an unavailable server, starts on the login view.
        navigationService.navigate(checkClientUpdateAndGetFirstView());

        stopWatch.log(LOAD_MAIN_VIEW, logger::debug);
    }

    /**
     * The status is always set before returning: IS_OUT_OF_DATE when the check says an update
     * exists, HAS_LATEST when it says none is needed, NOT_AVAILABLE when the server cannot be
     * reached. LoginPresenter blocks automatic login only for IS_OUT_OF_DATE, so NOT_AVAILABLE
     * still lets a later online event trigger a login.
     */
    private Class<? extends View> checkClientUpdateAndGetFirstView() {
        Class<? extends View> firstView = LoginView.class;
        ClientUpdateCheckProvider clientUpdate = DI.getInstance(ClientUpdateCheckProvider.class);
        try {
            boolean hasLatestVersion = clientUpdate.hasLatestVersion();
            if (!hasLatestVersion) {
                firstView = ClientUpdateView.class;
                gateway.clientUpdateModel.setClientUpdateStatus(ClientUpdateStatus.IS_OUT_OF_DATE);
            } else {
                gateway.clientUpdateModel.setClientUpdateStatus(ClientUpdateStatus.HAS_LATEST);
            }
        } catch (ServerNotAvailableException e) {
            // An unreachable update server while the gateway reports the server online is logged
            // as an error; when offline it is only a debug message.
            if (gateway.isServerOnlineProperty().get()) {
                logger.error("couldn't determine if client is up to date");
            } else {
                logger.debug("unable do check for Latest version but");
            }
            gateway.clientUpdateModel.setClientUpdateStatus(ClientUpdateStatus.NOT_AVAILABLE);
        }
        return firstView;
    }
}
