/*
 * Polls the server's health-check endpoint on a single background thread and publishes, as a
 * read-only boolean property, whether the server answered SYSTEM_STATUS_OK. The endpoint's base
 * path follows the session's start parameters. Callers set the polling interval, then start and
 * stop polling. After shutdownHealthCheckService the executor rejects new schedules, so a later
 * startHealthCheck throws.
 */
package com.bi.downloadmanager.system;

import com.bi.common.system.StartParameters;
import com.bi.downloadmanager.utils.UI;

import io.swagger.client.ApiClient;
import io.swagger.client.api.ServerHealthCheckApi;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerHealthCheckService {
  private static final Logger logger = LogManager.getLogger(ServerHealthCheckService.class);
  /**
   * The response must equal this string exactly for the server to count as online.
   */
  public static final String SYSTEM_STATUS_OK = "SYSTEM_STATUS_OK";
  @Inject SessionModel sessionModel;
  @Inject ServerHealthCheckApi serverHealthCheckApi;

  /**
   * In milliseconds: 1 × 60 × 1000 = 60000.
   */
  private static final long DEFAULT_POLLING_INTERVAL = 1L * 60L * 1000L; // 1 minute

  /**
   * Written only through UI.callLater from executeServerHealthCheck; it starts false.
   */
  private final BooleanProperty serverHealthCheck = new SimpleBooleanProperty(Boolean.FALSE);
  private final ScheduledExecutorService execService;
  private long currentPollingInterval;
  private ScheduledFuture<?> healthCheckHandle;

  public ServerHealthCheckService() {
    this(DEFAULT_POLLING_INTERVAL);
  }

  public ServerHealthCheckService(long pollingInterval) {
    currentPollingInterval = pollingInterval;
    // There is one worker thread, so checks from every scheduled handle run one after another,
    // never in parallel.
    execService = Executors.newScheduledThreadPool(1);
  }

  @PostConstruct
  public void init() {
    sessionModel.getStartParameters()
      .addListener((observable, oldValue, newValue) -> updateContext(newValue));
    // Applies the start parameters already present, since the listener reports only later changes.
    updateContext(sessionModel.getStartParameters().getValue());
  }

  private void updateContext(StartParameters startParameters) {
    if (Objects.nonNull(startParameters)) {
      ApiClient apiClient = serverHealthCheckApi.getApiClient();
      apiClient.setBasePath(startParameters.getRootContext());
    }
  }

  public void setPollingInterval(long pollingInterval) {
    currentPollingInterval = pollingInterval;
  }

  public void startHealthCheck() {
    logger.info("Start health check service");
    // Runs at once, then every interval in milliseconds; the interval is read here, so
    // setPollingInterval affects only later starts. Each call replaces the stored handle without
    // cancelling an earlier one.
    healthCheckHandle = execService.scheduleAtFixedRate(this::executeServerHealthCheck,
      0, currentPollingInterval, TimeUnit.MILLISECONDS);
  }

  public void stopHealthCheck() {
    // Does nothing before the first start or when the handle is already cancelled; only the latest
    // handle is cancelled, and passing true interrupts a check that is running.
    if (Objects.nonNull(healthCheckHandle)
      && !healthCheckHandle.isCancelled()) {
      logger.info("Stop health check service");
      healthCheckHandle.cancel(true);
    }
  }

  public boolean executeServerHealthCheck() {
    boolean hasServerOnline = manualServerHealthCheck();
    // The result is returned to direct callers at once, while the property changes later through
    // UI.callLater.
    UI.callLater(() -> serverHealthCheck.setValue(hasServerOnline));
    return hasServerOnline;
  }

  public boolean manualServerHealthCheck() {
    boolean hasServerOnline = false;
    try {
      // A null response makes equals throw, which the catch turns into offline, as it does with
      // any failed call.
      String strHealthCheck = serverHealthCheckApi.serverHealthCheck();
      hasServerOnline = strHealthCheck.equals(SYSTEM_STATUS_OK);
      logger.debug("is server online? {}, response: {}", hasServerOnline, strHealthCheck);
    } catch (Exception e) {
      logger.error("manualServerHealthCheck", e);
    }
    return hasServerOnline;
  }

  public ReadOnlyBooleanProperty isServerHealthCheckProperty() {
    return serverHealthCheck;
  }

  public void shutdownHealthCheckService() {
    // Under this executor's default policy, periodic checks already scheduled are cancelled as
    // well.
    execService.shutdown();
  }

}
