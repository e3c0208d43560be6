/*
 * Collects formatted log messages and the state of the current user action, and posts them to the
 * server through McLogApi on a fixed schedule. After injection, postConstruct creates a one-thread
 * scheduler. Sending runs only while isReadyToLogToServer is true, that is, while the gateway
 * reports the server online and a LoggingSession exists. The action methods update that session
 * and set loggingChanged, while logEvent, fed by ServerLoggingAppender, queues messages. Each
 * scheduled sendLogToServer merges both into one request and requeues the messages if the call
 * fails. preDestroy makes one last send and then shuts the scheduler down.
 */
package com.bi.downloadmanager.log;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.Change;
import com.bi.downloadmanager.utils.misc.ComandStringUtils;

import io.swagger.client.api.McLogApi;
import io.swagger.client.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class UserActionLogger {

    /**
     * Period between send attempts. With an initial delay of 0, runs start at once and then every
     * 5 seconds: 0, 5, 10 s after scheduling.
     */
    private static final int SEND_LOG_INTERVAL_IN_SECONDS = 5;
    final ObjectProperty<LoggingSession> loggingSessionProperty = new SimpleObjectProperty();
    /**
     * Bound in postConstruct. JavaFX rejects a direct set on a bound property, so readiness
     * changes only through the server-online and session properties.
     */
    final SimpleBooleanProperty isReadyToLogToServer = new SimpleBooleanProperty( false);
    /**
     * Holds messages whose send failed. It is drained before messageQueue, so retried messages
     * stay ahead of newer ones in the log content.
     */
    private final BlockingQueue<String> messageQueueDuringError = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();


    @Inject
    SessionModel sessionModel;
    @Inject
    SettingsModel settingsModel;
    @Inject
    McLogApi mcLogApi;
    @Inject
    Gateway gateway;
    @Inject
    ClientInfoProvider clientInfoProvider;
    @Inject
    ConfigurationModel configurationModel;

    ScheduledFuture<?> execHandle;
    private ScheduledExecutorService execService;
    /**
     * volatile because the action methods set it on the caller's thread while the scheduler thread
     * reads and clears it.
     */
    private volatile boolean loggingChanged = false;

    @PostConstruct
    public void postConstruct() {

        // One thread runs every scheduled send, so two sends never run at once.
        execService = Executors.newScheduledThreadPool(1);
        mcLogApi.setApiClient(gateway.getApiClient());

        isReadyToLogToServer.bind( gateway.isServerOnlineProperty().and(loggingSessionProperty.isNotNull()) );
        // Each time readiness turns true, a new fixed-rate task starts and its handle replaces
        // execHandle; turning false cancels it. Example: server goes offline then online, so one
        // task is cancelled and a fresh one sends immediately.
        isReadyToLogToServer.addListener((observable, oldValue, newValue) -> {
            if( Boolean.TRUE.equals(newValue))
                execHandle = execService.scheduleAtFixedRate(this::sendLogToServer, 0, SEND_LOG_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
            else
                stopLogService();
        });
        sessionModel.actionUuidProperty().addListener((observable, oldValue, newValue) -> getLoggingSession().setActionUuid(sessionModel.actionUuidProperty().get()));

        settingsModel.selectedProductProperty().addListener((observable, oldValue, newValue) -> setUpdateParameters(newValue));
        Change.bindValue(settingsModel.downloadManagerUuidProperty(), this::initLoggingSession);

    }

    @PreDestroy
    public void preDestroy() {
        shutdownLogService();
    }

    /**
     * Replaces the session with a new one, dropping the previous action type, state and product
     * fields. A change from no session to a session can turn isReadyToLogToServer true and start
     * sending.
     */
    void initLoggingSession(UUID downloadManagerUuid) {
        loggingSessionProperty.setValue(new LoggingSession(sessionModel.actionUuidProperty().get(),
                                                           downloadManagerUuid,
                                                           configurationModel.getAccountType()));
    }

    LoggingSession getLoggingSession() {
        return loggingSessionProperty.getValue();
    }


    /**
     * Does nothing before a session exists. Otherwise it marks the change, so the next run sends
     * it even when no message is queued.
     */
    public void startAction(ActionType actionType) {
        if (loggingSessionProperty.isNotNull().get()) {
            getLoggingSession().startAction(actionType);
            loggingChanged = true;
        }
    }

    /**
     * Copies the selected product's fields onto the current session, so they appear in every later
     * payload.
     */
    private void setUpdateParameters(Product selectedProduct) {
        getLoggingSession().setProductKey(selectedProduct.getId());
        getLoggingSession().setMarketKey(selectedProduct.getMarket());
        getLoggingSession().setNTG(selectedProduct.getNtg());
        getLoggingSession().setProductAvailableSince(selectedProduct.getAvailableSince());
        getLoggingSession().setProductVersion(selectedProduct.getVersion());
        getLoggingSession().setSdFileSystemType(selectedProduct.getFileSystemTypesAsString());
    }

    public void successAction() {
        if (loggingSessionProperty.isNotNull().get()) {
            getLoggingSession().success();
            loggingChanged = true;
        }
    }

    public void cancelAction() {
        if (loggingSessionProperty.isNotNull().get()) {
            getLoggingSession().cancel();
            loggingChanged = true;
        }
    }

    public void errorDuringAction() {
        if (loggingSessionProperty.isNotNull().get()) {
            getLoggingSession().fail();
            loggingChanged = true;
        }
    }

    /**
     * Null and empty messages are dropped. The queue has no size limit, so add does not fail for
     * capacity.
     */
    public void logEvent(final String logMessage) {
        if (StringUtils.isNotEmpty(logMessage)) {
            messageQueue.add(logMessage);
        }
    }

    /**
     * Sends only when state changed or messages wait. All queued messages are joined without a
     * separator, Base64-encoded and sent with the current session fields in one call. Example:
     * "a\n" in the error queue and "b\n" in messageQueue give the content "a\nb\n".
     */
    private void sendLogToServer() {
        if (loggingChanged || !messageQueue.isEmpty() || !messageQueueDuringError.isEmpty()) {
            // Cleared before the payload is built, so a state change made meanwhile is sent on the
            // next run.
            loggingChanged = false;
            Map<String, Object> logPayload = getLoggingSession().createLogPayload();
            List<String> messageList = new ArrayList<>();
            if (!messageQueueDuringError.isEmpty()) {
                messageQueueDuringError.drainTo(messageList);
            }
            if (!messageQueue.isEmpty()) {
                messageQueue.drainTo(messageList);
            }

            // With no messages, the payload goes out without logContentAsBase64 and carries only
            // the session state.
            if(!messageList.isEmpty()) {

                // list to string
                String logContent = messageList.stream().collect(Collectors.joining(""));

                // encode as Base64
                String logContentAsBase64 = ComandStringUtils.getStringAsBase64(logContent);

                logPayload.put("logContentAsBase64", logContentAsBase64);
            }
            try {
                mcLogApi.log(logPayload);
            } catch (Exception e) {
                // On failure the drained messages go back into the error queue so they are not
                // lost, and the change flag is set again, so state and messages are retried on the
                // next run.
                messageQueueDuringError.addAll(messageList);
                loggingChanged = true;

            }
        }
    }

    /**
     * Makes one last send on the calling thread before the task is cancelled. cancel(true) may
     * interrupt a scheduled send that is still running.
     */
    private void shutdownLogService() {
        sendLogToServer();
        if( Objects.nonNull(execHandle) && !execHandle.isDone())
            execHandle.cancel(true);
        execService.shutdown();
    }

    /**
     * Cancels only the task and keeps the executor, so readiness turning true again can schedule a
     * new one.
     */
    private void stopLogService(){
        if( Objects.nonNull(execHandle) && !execHandle.isCancelled()) {
            execHandle.cancel(true);
        }
    }

}
