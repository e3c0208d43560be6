/*
 * Drives the login screen. Each time the gateway reports the server online, and the client is not
 * flagged out of date, it starts an automatic login through LoginService. A valid response stores
 * the session id, clears the error flag, stops the health check and navigates to the products
 * view. An invalid response or a failed future sets the error flag and a message key; these,
 * together with the offline state, feed the bindings that show and fill the error label. A failure
 * caused by a ProcessingException switches to a message that follows the active setting of
 * SettingsModel.
 */
package com.bi.downloadmanager.login;

import com.bi.common.clientupdate.ClientUpdateStatus;
import com.bi.downloadmanager.log.ActionType;
import com.bi.downloadmanager.log.UserActionLogger;
import com.bi.downloadmanager.products.ProductsView;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.UI;
import com.bi.downloadmanager.utils.bindings.ResourceTextBinding;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import javax.inject.Inject;
import javax.ws.rs.ProcessingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginPresenter implements Initializable {

    private static final Logger logger = LogManager.getLogger(LoginPresenter.class);


    private static final String KEY_NOT_ONLINE = "app.message.not_online";
    private static final String KEY_NOT_ONLINE_PROXY = "app.message.not_online_proxy";
    private static final String KEY_SERVER_UNAVAILABLE = "login.error.message.server_unavailable";

    /**
     * Both login outcomes set this flag; while it is true the error label stays visible even with
     * server and network up, and only a successful login resets it to false.
     */
    private final SimpleBooleanProperty isLoginError = new SimpleBooleanProperty(false);
    @Inject
    LoginService loginService;
    @Inject
    NavigationService navigationService;
    @Inject
    SessionModel sessionModel;
    @Inject
    UserActionLogger userActionLogger;
    @Inject
    SettingsModel settingsModel;
    @Inject
    Gateway gateway;
    @FXML
    Label errorMessageLabel;
    @FXML
    Pane loginPane;
    /**
     * Holds the resource key of the message to show; it is created in initialize, which must run
     * before any login result arrives.
     */
    private SimpleObjectProperty<String> errorMessageProperty;
    /**
     * Created on the first proxy-related failure and reused afterwards, so the settings listener
     * is attached at most once.
     */
    private ChangeListener<Boolean> proxyErrorMessageListener;

    public void initialize(URL location, ResourceBundle resources) {
        SimpleObjectProperty<ResourceBundle> resourceProperty = new SimpleObjectProperty<>(resources);
        // True only when both are down: server offline but network ready gives false, so the label
        // then depends on isLoginError alone.
        BooleanBinding isNotOnline  = gateway.isServerOnlineProperty().not()
                .and(gateway.isNetworkReadyProperty().not());
        BooleanBinding isNotOnlineOrLoginError = isNotOnline.or(isLoginError);

        errorMessageProperty = new SimpleObjectProperty<>();
        // While the condition holds, the label text is bound to the current message key and the
        // bundle; otherwise the text is an empty string.
        errorMessageLabel.textProperty().bind(Bindings.when(isNotOnlineOrLoginError).then(new ResourceTextBinding(errorMessageProperty, resourceProperty)).otherwise(""));
        errorMessageLabel.visibleProperty().bind(isNotOnlineOrLoginError);

        // Each time the server comes online, a login attempt starts, so repeated online
        // transitions trigger repeated logins; an out-of-date client stays on the client-update view.
        gateway.isServerOnlineProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)
                    && gateway.clientUpdateModel.getClientUpdateStatus() != ClientUpdateStatus.IS_OUT_OF_DATE) {
                autoLogin();
            }
        });
    }

    void autoLogin() {
        userActionLogger.startAction(ActionType.LOGIN);
        CompletableFuture<LoginResponse> sessionFuture = loginService.login();

        // Runs only when the future completes normally; LoginService turns ApiException into an
        // invalid response, so rejected logins arrive here rather than as exceptions.
        sessionFuture.thenAcceptAsync(UI.callLater(loginResponse -> {
            if (loginResponse.isSessionValid()) {
                logger.info("Login successful, sessionId: {}", loginResponse.getSessionId());
                sessionModel.setCurrentSession(loginResponse.getSessionId());
                isLoginError.setValue(false);

                userActionLogger.successAction();

                gateway.stopHealthCheckService();

                navigationService.navigate(ProductsView.class);
            } else {
                logger.error("Login failed, sessionId: {}, statusCode: {}, errorMessage: {}", loginResponse.getSessionId(), loginResponse.getStatusCode(), loginResponse.getErrorMessage());
                userActionLogger.errorDuringAction();
                isLoginError.setValue(true);

                errorMessageProperty.setValue(KEY_SERVER_UNAVAILABLE);
            }
        }));
        // Handles only the exceptional case, which the thenAcceptAsync branch skips; a failure
        // inside supplyAsync reaches this callback wrapped in a CompletionException, so the
        // original exception is read through getCause.
        sessionFuture.whenComplete(UI.callLater((loginResponse, throwable) -> {
            if (Objects.nonNull(throwable)) {
                logger.error("Login failed", throwable);
                isLoginError.setValue(true);
                // A ProcessingException selects the proxy-aware message; any other failure shows
                // the server-unavailable key.
                if (throwable.getCause() instanceof ProcessingException) {
                    prepareErrorMessageInCaseOfProxy();
                } else {
                    errorMessageProperty.setValue(KEY_SERVER_UNAVAILABLE);
                }
            }
        }));
    }

    /**
     * Sets the message for the current active setting at once, and adds the listener that follows
     * later changes of the setting on the first call only.
     */
    private void prepareErrorMessageInCaseOfProxy() {
        if (Objects.isNull(proxyErrorMessageListener)) {
            proxyErrorMessageListener = (observable, oldValue, newValue) -> {
                String errorMessage = KEY_NOT_ONLINE_PROXY;
                // The plain not-online key is used only when the setting is inactive while the
                // server is reported online; otherwise the proxy message is shown.
                if (Boolean.FALSE.equals(newValue) && gateway.isServerOnlineProperty().get()) {
                    errorMessage = KEY_NOT_ONLINE;
                }
                errorMessageProperty.set(errorMessage);
            };
            // Nothing removes this listener, so after a successful login, later changes to the
            // setting still overwrite the message key.
            settingsModel.activeProperty().addListener(proxyErrorMessageListener);
        }
        proxyErrorMessageListener.changed(settingsModel.activeProperty(), null, settingsModel.activeProperty().get());
    }

}
