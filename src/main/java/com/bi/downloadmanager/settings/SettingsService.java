/*
 * Loads the persisted settings XML into the shared SettingsModel, checks the configured proxy
 * against the health-check URL and writes changes back with JAXB. At startup init chains three
 * asynchronous stages: load the file (or create defaults), test the proxy and fall back to the
 * system proxy lookup, then store the chosen proxy and save everything. A listener on
 * proxyValidProperty re-runs the proxy test whenever the value becomes false and updates the model
 * without writing to disk. Saves run on the UI thread and re-read the existing file, so proxy and
 * cache sections not selected by SaveType keep their stored values.
 */
package com.bi.downloadmanager.settings;

import com.bi.common.proxy.ProxyCheckResult;
import com.bi.common.proxy.ProxyDetection;
import com.bi.common.settings.xml.LocalCache;
import com.bi.common.settings.xml.SettingsProxy;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.settings.xml.ComandSettings;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.UI;

import java.io.IOException;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;


import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

public class SettingsService {
  private static final Logger logger = LogManager.getLogger(SettingsService.class);
  /**
   * Key that pairs the start and log calls on the shared StopWatch.
   */
  private static final String LOAD_SETTINGS = "LOAD SETTINGS";

  @Inject
  SessionModel sessionModel;
  @Inject
  SettingsModel settingsModel;
  @Inject
  ConfigurationModel configurationModel;
  @Inject
  ProxyDetection proxyDetection;

  /**
   * Set only by loadSettingsFromFile; the read and write methods use it directly, so that method
   * must run first, and while it is null a save logs and writes nothing.
   */
  private Path settingsFile;

  @PostConstruct
  public void init() {
    StopWatch stopWatch = DI.getInstance(StopWatch.class);
    stopWatch.start(LOAD_SETTINGS);
    // Each stage starts after the previous one ends; an exception in any stage skips the later
    // stages and only reaches whenComplete, where it is logged.
    CompletableFuture.runAsync(() -> loadSettingsFromFile(getDefaultSettingsFile()))
        .thenApplyAsync(ignored -> testConnectionWithProxy())
        .thenAcceptAsync(this::updateProxySettingsWithDetectedProxy)
        .whenComplete(
            (aVoid, throwable) -> {
              if (Objects.nonNull(throwable)) {
                logger.error("load and validate proxy settings failed", throwable);
              }
            });
    // Fires on every change of the flag, but only a change to false starts a new proxy test.
    settingsModel.proxyValidProperty().addListener(
        (observable, oldValue, newValue) ->
            testAndUpdateProxySettingsWithoutSave(newValue));
    // Runs as soon as the chain is scheduled, so the logged time excludes loading and proxy
    // testing.
    stopWatch.log(LOAD_SETTINGS, logger::debug);
  }

  public void loadSettingsFromFile(Path settingsFile) {
    logger.debug("load settings from file");
    // Stored before the existence check so that the save made by createNewSettingsXML writes to
    // this same path.
    this.settingsFile = settingsFile;

    try {
      if (settingsFile.toFile().exists()) {
        ComandSettings settingsXML = readSettingsFromXMLFile();

        // A missing or malformed UUID throws here; the catch below only logs it, and market,
        // update process, verbose, proxy and cache values are then not applied.
        settingsModel.setDownloadManagerUuidProperty(
            UUID.fromString(settingsXML.downloadManagerUuid));
        // A blank market keeps the value already in the model.
        if (Strings.isNotBlank(settingsXML.selectedMarket)) {
          settingsModel.setSelectedMarket(settingsXML.selectedMarket);
        }
        setUpdateProcessProperty(settingsXML);

        // Only an explicit true leaves verbose mode unchanged; false or a missing value switches
        // it off.
        if (Boolean.TRUE.equals(settingsXML.isVerbose)) {
          // nothing to do
        } else {
          settingsModel.setSettingsBooleanPropertyInUI(settingsModel.verboseModeProperty(), Boolean.FALSE);
        }
        setSettingsProxyProperty(settingsXML);
        setSettingsLocalCacheProperty(settingsXML);
      } else {
        createNewSettingsXML();
      }
    } catch (Exception e) {
      // Errors are swallowed, so init still goes on to the proxy test with whatever the model
      // holds.
      logger.error("load settings from file", e);
    }
  }

  private void setUpdateProcessProperty(ComandSettings settingsXML) {
    if (Strings.isNotBlank(settingsXML.updateProcess)) {
      UpdateProcess updateProcess = UpdateProcess.PARALLEL;
      // Any non-blank text other than exactly "SEQUENTIAL" gives PARALLEL, e.g. "sequential" in
      // lower case.
      if (UpdateProcess.SEQUENTIAL.toString().equals(settingsXML.updateProcess)) {
        updateProcess = UpdateProcess.SEQUENTIAL;
      }
      settingsModel.setUpdateProcess(updateProcess);
    }
  }

  private void setSettingsLocalCacheProperty(ComandSettings settingsXML) throws IOException {
    if (Objects.nonNull(settingsXML.localCache)) {
      settingsModel.setSettingsBooleanPropertyInUI(
          settingsModel.doUseLocalCacheProperty(), settingsXML.localCache.doUseLocalCache);

      try {
        // Only IOException and SecurityException are caught here; a null or invalid path string
        // throws an unchecked exception that ends up in the catch of loadSettingsFromFile.
        Path path = Paths.get(settingsXML.localCache.localCachePath);
        settingsModel.chooseLocalCachePath(path);
      } catch (IOException | SecurityException e) {
        // this is okay, we will let the user choose the folder
        settingsModel.userRequiredToChangeCacheProperty().set(Boolean.TRUE);
        logger.error("chooseLocalCachePath", e);
      }
    } else {
      // No cache section in the file: the default download folder is created and only the cache
      // section is saved.
      Path localCachePath = createDefaultLocalCachePath();
      settingsModel.chooseLocalCachePath(localCachePath);
      saveSettingsToFile(SaveType.CACHE);
    }
  }

  /**
   * Relies on settingsFile already being set by loadSettingsFromFile, which is the only caller.
   */
  private void createNewSettingsXML() throws IOException {
    Path localCachePath = createDefaultLocalCachePath();
    settingsModel.createInitialSettings(localCachePath);
    saveSettingsToFile(SaveType.ALL);
  }

  /**
   * Returns the configured proxy only when it is active and the test request succeeds; otherwise
   * it returns the result of the system proxy lookup. An inactive proxy is never tested: its
   * result is built as unsuccessful, so it always goes straight to the lookup.
   */
  public Optional<Proxy> testConnectionWithProxy() {
    logger.debug("test connection with proxy");
    SettingsProxy settingsProxy = createSettingsProxy(settingsModel);
    ProxyCheckResult proxyCheckResult;
    String urlForProxyTest = configurationModel.getHealthCheckURL();

    if (Boolean.TRUE.equals(settingsProxy.active)) {
      proxyCheckResult =
          proxyDetection.testConnection(urlForProxyTest, settingsProxy.toJavaProxy());
    } else {
      proxyCheckResult =
          new ProxyCheckResult(settingsProxy.toJavaProxy(), false);
    }

    Optional<Proxy> proxy;
    if (!proxyCheckResult.isConnectionSuccessful()) {
      logger.debug("lookup system proxy");
      proxy = proxyDetection.lookupSystemProxy(urlForProxyTest);
    } else {
      proxy = Optional.of(proxyCheckResult.getProxy());
    }
    return proxy;
  }

  /**
   * Saves with ALL, so the proxy section written is rebuilt from the model values just set by
   * updateProxySettings.
   */
  void updateProxySettingsWithDetectedProxy(Optional<Proxy> proxy) {
    logger.debug("update proxy settings with detected proxy");
    updateProxySettings(proxy);
    saveSettingsToFile(SaveType.ALL);

    logger.debug("update proxy \"{}:{}\" in settingsXML after proxy detection",
        settingsModel.addressProperty().get(), settingsModel.portProperty().get());
  }

  /**
   * Setting the flag back to true at the end fires this listener again with true, which does
   * nothing, so the re-test does not repeat.
   */
  private void testAndUpdateProxySettingsWithoutSave(Boolean newValue) {
    logger.info("is proxy valid? {}", newValue);
    if(Boolean.FALSE.equals(newValue)) {
      CompletableFuture.supplyAsync(this::testConnectionWithProxy).thenAccept((proxy) -> {
        logger.debug("update proxy settings with detected proxy without save in settings.xml");
        updateProxySettings(proxy);
        updateProxyProperty(settingsModel);
        settingsModel.proxyValidProperty().set(true);
      });
    }
  }

  /**
   * Same model update as the listener path, but it runs on the caller's thread and leaves
   * proxyValidProperty alone.
   */
  public void updateProxySettingsWithoutSave(Optional<Proxy> proxy) {
    logger.debug("update proxy settings with detected proxy without save in settings.xml");
    updateProxySettings(proxy);
    updateProxyProperty(settingsModel);
  }

  /**
   * An inactive proxy is stored with an empty address and the default port, so the previous
   * address and port are not kept.
   */
  SettingsProxy createSettingsProxy(SettingsModel settingsModel) {
    SettingsProxy proxyXML = new SettingsProxy();
    proxyXML.active = settingsModel.activeProperty().get();
    if (Boolean.TRUE.equals(proxyXML.active)) {
      proxyXML.address = settingsModel.addressProperty().get();
      proxyXML.port = settingsModel.portProperty().get();
    } else {
      proxyXML.address = "";
      proxyXML.port = SettingsModel.DEFAULT_PROXY_PORT;
    }
    logger.debug("create settings proxy {}", proxyXML.toString());
    return proxyXML;
  }

  /**
   * An empty Optional is treated as NO_PROXY; the port is copied only when non-null, so otherwise
   * the previous port stays in the model.
   */
  private void updateProxySettings(Optional<Proxy> proxy) {
    SettingsProxy settingsProxy;
    if (proxy.isPresent()) {
      settingsProxy = SettingsProxy.forProxy(proxy.get());
    } else {
      settingsProxy = SettingsProxy.forProxy(Proxy.NO_PROXY);
    }

    settingsModel.activeProperty().set(settingsProxy.active);
    settingsModel.addressProperty().set(settingsProxy.address);
    if (Objects.nonNull(settingsProxy.port)) {
      settingsModel.portProperty().set(settingsProxy.port);
    }
  }

  private void setSettingsProxyProperty(ComandSettings settingsXML) {
    // A file without a proxy section leaves the model's proxy values untouched.
    if (Objects.nonNull(settingsXML.proxy)) {
      settingsModel.activeProperty().set(settingsXML.proxy.active);
      settingsModel.addressProperty().set(settingsXML.proxy.address);
      settingsModel.portProperty().set(settingsXML.proxy.port);
    }
  }

  /**
   * Also pushes the rebuilt proxy into the model, so both saves and live updates go through here.
   */
  public SettingsProxy updateProxyProperty(SettingsModel settingsModel) {
    SettingsProxy proxyXML = createSettingsProxy(settingsModel);
    settingsModel.setSettingsProxy(proxyXML);
    return proxyXML;
  }

  /**
   * Only PROXY, CACHE and ALL add optional sections; UPDATE_PROCESS and MARKET write just the
   * common fields, which every save writes.
   */
  public enum SaveType {
    PROXY, CACHE, UPDATE_PROCESS, MARKET, ALL
  }

  /**
   * Save settings via jaxb.
   */
  public boolean saveSettingsToFile(SaveType saveType) {
    // The save runs on the UI thread; a caller on another thread waits for its result.
    CompletableFuture<Boolean> fileSaveSucceeded = new CompletableFuture<>();
    UI.callLater(() -> fileSaveSucceeded.complete(saveSettingsToFileViaMarshaller(saveType)));
    // saveSettingsToFileViaMarshaller catches every exception and returns false, so join yields a
    // plain true or false.
    return fileSaveSucceeded.join();
  }

  private boolean saveSettingsToFileViaMarshaller(SaveType saveType) {
    try {
      if (Objects.nonNull(settingsFile)) {

        ComandSettings settingsXML;
        // Starting from the stored file keeps the sections this saveType does not rewrite.
        if (settingsFile.toFile().exists()) {
          settingsXML = readSettingsFromXMLFile();
        } else {
          settingsXML = new ComandSettings();
        }

        // A null UUID or update process throws here, and the catch below turns it into a false
        // result.
        settingsXML.downloadManagerUuid = settingsModel.downloadManagerUuidProperty().get().toString();
        settingsXML.displayLanguage = sessionModel.getLanguage();
        settingsXML.selectedMarket = settingsModel.selectedMarketProperty().get();
        settingsXML.updateProcess = settingsModel.updateProcessProperty().get().toString();
        settingsXML.isVerbose = settingsModel.verboseModeProperty().get();

        if (SaveType.PROXY.equals(saveType) || SaveType.ALL.equals(saveType)) {
          settingsXML.proxy = updateProxyProperty(settingsModel);
        }

        if (SaveType.CACHE.equals(saveType) || SaveType.ALL.equals(saveType)) {
          LocalCache localCache = new LocalCache();
          localCache.doUseLocalCache = settingsModel.isDoUseLocalCache().get();
          localCache.localCachePath = settingsModel.localCachePathProperty().get().toFile().getAbsolutePath();
          settingsXML.localCache = localCache;
        }

        writeSettingsToXMLFile(settingsXML);
      } else {
        logger.info("Settings file is not yet initialized");
      }
      // Also true when settingsFile is still null, although nothing was written.
      return true;
    } catch (Exception e) {
      logger.error("saveSettingsToFileViaMarshaller", e);
      return false;
    }
  }

  public ComandSettings readSettingsFromXMLFile() throws JAXBException {
    // A new JAXB context is built on every read and every write.
    JAXBContext jaxbContext = JAXBContext.newInstance(ComandSettings.class);
    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    ComandSettings settings = (ComandSettings) unmarshaller.unmarshal(settingsFile.toFile());
    logger.info("read settings from xml file {}", settings.toString());
    return settings;
  }

  public void writeSettingsToXMLFile(ComandSettings settingsXML) throws JAXBException {
    JAXBContext jaxbContext = JAXBContext.newInstance(ComandSettings.class);
    Marshaller marshaller = jaxbContext.createMarshaller();
    // Writes indented, human-readable XML.
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

    marshaller.marshal(settingsXML, settingsFile.toFile());
  }

  private Path getDefaultSettingsFile() {
    return configurationModel.getApplicationFolder().resolve(configurationModel.getSettingsXMLFileName());
  }

  /**
   * createDirectories also creates missing parent folders and returns the path when the folder
   * already exists.
   */
  private Path createDefaultLocalCachePath() throws IOException {
    return Files.createDirectories(configurationModel.getApplicationFolder().resolve(configurationModel.getDownloadFolder()));
  }

}
