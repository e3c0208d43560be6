/*
 * Builds and configures the shared HTTP client used by the generated REST API client, and tracks
 * when the network side is ready. Two flags combine into isNetworkReady. One is set once the start
 * parameters give the API base path, and the other once the client has been rebuilt for the
 * current proxy settings. When isNetworkReady turns true while the server is not yet reported
 * online, server health polling starts; otherwise it stops. Proxy settings also feed a plain
 * java.net proxy used by openConnection, so URL connections and REST calls follow the same
 * settings.
 */
package com.bi.downloadmanager.system;

import com.bi.common.clientupdate.ClientUpdateModel;
import com.bi.common.settings.xml.SettingsProxy;
import com.bi.common.system.StartParameters;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.utils.Change;

import io.swagger.client.ApiClient;
import io.swagger.client.Configuration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class Gateway {
  static final Logger logger = LogManager.getLogger(Gateway.class);
  private static final String LOAD_GATEWAY = "LOAD GATEWAY";
  /**
   * Set false while the client is being rebuilt and true once buildClientWithProxySettings
   * returns, even if the proxy could not be applied.
   */
  final BooleanProperty proxySettingReady = new SimpleBooleanProperty(false);
  final BooleanProperty baseURLReady = new SimpleBooleanProperty(false);
  /**
   * Bound in init to the health-check service's property, so it mirrors the last poll result and
   * must not be set directly.
   */
  final BooleanProperty serverHealthCheck = new SimpleBooleanProperty(false);
  /**
   * Bound in init to proxySettingReady AND baseURLReady; being bound, it cannot be set directly.
   */
  final BooleanProperty isNetworkReady = new SimpleBooleanProperty(false);

  @Inject public ClientUpdateModel clientUpdateModel;
  @Inject SettingsModel settingsModel;
  @Inject SessionModel sessionModel;
  @Inject ConfigurationModel configurationModel;
  @Inject ServerHealthCheckService serverHealthCheckService;

  // proxy setting for URL Connections.
  private Proxy proxy = Proxy.NO_PROXY;

  public ReadOnlyBooleanProperty isNetworkReadyProperty() {
    return isNetworkReady;
  }

  public ReadOnlyBooleanProperty isServerOnlineProperty() {
    return serverHealthCheck;
  }

  @PostConstruct
  public void init() {
    StopWatch stopWatch = DI.getInstance(StopWatch.class);
    stopWatch.start(LOAD_GATEWAY);
    // The binding is made before the listener below is added, so that listener sees every later
    // change of either flag.
    isNetworkReady.bind(proxySettingReady.and(baseURLReady));

    // The interval is set before any start, because startHealthCheck reads it only at the moment
    // it schedules.
    serverHealthCheckService.setPollingInterval(configurationModel.getServerHealthCheckPollingInterval());
    serverHealthCheck.bind(serverHealthCheckService.isServerHealthCheckProperty());
    // Each change of network readiness decides whether polling runs; see handleHealthCheckService.
    isNetworkReady.addListener((observable, oldValue, newValue) -> handleHealthCheckService(newValue));

    // also set proxy settings for URL Connections
    Consumer<SettingsProxy> updateProxySettings = newValue -> {
      // The client is rebuilt first, so proxySettingReady goes false then true; once the base URL
      // is set, a proxy change therefore drops isNetworkReady briefly, which stops polling and, if
      // the server is not online, starts it again.
      updateClient(newValue);
      updateProxy(newValue);
    };
    Change.bindValue(settingsModel.proxyProperty(), updateProxySettings);
    sessionModel.getStartParameters().addListener((observable, oldValue, newValue) -> updateContext(newValue));
    // The listener reports only later changes, so start parameters that are already present are
    // applied directly.
    updateContext(sessionModel.getStartParameters().getValue());
    stopWatch.log(LOAD_GATEWAY, logger::debug);
  }

  @PreDestroy
  public void preDestroy() {
    if (Objects.nonNull(serverHealthCheckService)) {
      serverHealthCheckService.shutdownHealthCheckService();
    }
  }

  private void updateContext(StartParameters startParameters) {
    // Null start parameters are ignored, and baseURLReady is never reset to false, so once set it
    // stays true.
    if (Objects.nonNull(startParameters)) {
      ApiClient apiClient = getApiClient();
      // The base path goes onto the process-wide default ApiClient, the same one that
      // buildClientWithProxySettings gives its HTTP client.
      apiClient.setBasePath(startParameters.getRootContext());
      baseURLReady.setValue(true);
      logger.debug("updating context, baseURLReady? {}, proxySettingReady? {}", baseURLReady.getValue(),
                   proxySettingReady.getValue());
    }
  }

  void updateProxy(SettingsProxy settingsProxy) {
    logger.debug("updating proxy settings");
    // Replaces the proxy used by openConnection; until the first settings arrive it is
    // Proxy.NO_PROXY.
    proxy = settingsProxy.toJavaProxy();
    logger.debug("updating proxy settings type: {} address: {}", proxy.type(), proxy.address());
  }

  void updateClient(SettingsProxy proxySettings) {
    proxySettingReady.setValue(false);
    buildClientWithProxySettings(proxySettings);
    proxySettingReady.setValue(true);
    logger.debug("update client, isNetworkReady? {}, proxySettingReady? {}", isNetworkReady.getValue(),
                 proxySettingReady.getValue());
  }

  private void handleHealthCheckService(Boolean newValue) {
    logger.debug("isNetworkReady? {}, serverHealthCheck? {}", newValue, serverHealthCheck.getValue());
    // A null newValue fails the first test and so stops polling; polling starts only when the
    // network is ready and the last poll found the server offline.
    if (Boolean.TRUE.equals(newValue) && Boolean.FALSE.equals(serverHealthCheck.getValue())) {
      startHealthCheckService();
    } else { // when network is disconnected, or the server is already reported online
      stopHealthCheckService();
    }
  }

  public void startHealthCheckService() {
    serverHealthCheckService.startHealthCheck();
  }

  public void stopHealthCheckService() {
    serverHealthCheckService.stopHealthCheck();
  }

  public void buildClientWithProxySettings(SettingsProxy proxySettings) {
    // Each call builds a fresh Jersey client with multipart support, the API client's JSON
    // provider, Jackson and the Apache connector.
    ClientConfig config = new ClientConfig();
    config.register(MultiPartFeature.class);
    config.register(Configuration.getDefaultApiClient().getJSON());
    config.register(JacksonFeature.class);
    config.connectorProvider(new ApacheConnectorProvider());
    // A null active flag counts as inactive. An address that fails URL or URI parsing is logged,
    // and the client is still built, without a proxy.
    if (Boolean.TRUE.equals(proxySettings.active)) {
      try {
        config.property(ClientProperties.PROXY_URI, createProxyURL(proxySettings));
      } catch (MalformedURLException | IllegalArgumentException e) {
        logger.error("unable to apply proxy settings {}", proxySettings.toString(), e);
      }
    }
    // Wire logging is added only when the default ApiClient is in debugging mode.
    if (Configuration.getDefaultApiClient().isDebugging()) {
      config.register(LoggingFeature.class);
    }
    Client client = ClientBuilder.newBuilder().withConfig(config).build();
    client.register(new ClientResponseFilter() {

      public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        // Requests whose path ends in "log" are logged at TRACE, all others at DEBUG.
        Level logLevel = isLogMessage(requestContext) ? Level.TRACE : Level.DEBUG;
        String body = "";
        if (requestContext.hasEntity()) {

          Object reqEntity = requestContext.getEntity();
          body = reqEntity.toString();
          // Form bodies are logged through their field map instead of through the entity's own
          // toString.
          if (reqEntity instanceof Form) {
            Form form = (Form) reqEntity;
            MultivaluedMap<String, String> formValues = form.asMap();
            body = formValues.toString();
          }
        }
        // Requests to the login path are not logged at all, so their form fields never reach the
        // log.
        if (requestContext.getUri().getPath().indexOf("navis/xmluser/login") == -1) {
          logger.log(logLevel, "-->{} body:{}", requestContext.getUri(), body);
          logger.log(logLevel, "<--{}", responseContext);
        }
      }

      boolean isLogMessage(ClientRequestContext requestContext) {
        return requestContext.getUri().getPath().endsWith("log");
      }
    });
    // Installing the client on the default ApiClient makes every API instance sharing that
    // ApiClient use the new client and proxy.
    Configuration.getDefaultApiClient().setHttpClient(client);
  }

  String createProxyURL(SettingsProxy settingsProxy) throws MalformedURLException {
    // fails fast, with an IllegalArgumentException, on an address that is not a valid URI
    URI.create(settingsProxy.address).getPath();
    String address = settingsProxy.address;
    if (address.startsWith("http://")) {
      address = address.substring(7);
    }
    URL proxyURL = new URL("http", address, settingsProxy.port.intValue(), "");
    return proxyURL.toString();
  }

  public ApiClient getApiClient() {
    return Configuration.getDefaultApiClient();
  }

  /**
   * Uses the proxy from the latest settings, so plain URL downloads go through the same proxy as
   * REST calls.
   */
  public URLConnection openConnection(URL url) throws IOException {
    return url.openConnection(proxy);
  }
}
