package com.bi.downloadmanager.settings;

import com.bi.common.settings.xml.SettingsProxy;
import com.bi.downloadmanager.localcache.LocalCacheProduct;
import com.bi.downloadmanager.utils.UI;

import io.swagger.client.model.Product;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * SettingsModel object used to store all settings gathered by DownloadManager
 */
public class SettingsModel {

    private final Logger logger = LogManager.getLogger(SettingsModel.class);

    public static final int DEFAULT_PROXY_PORT = 80;

    // unique identifier of the DM-Client among other DM-clients
    private final SimpleObjectProperty<UUID> downloadManagerUuidProperty = new SimpleObjectProperty<>();

    /**
     * PARALLEL is the default until settings are loaded or changed.
     */
    private final SimpleObjectProperty<UpdateProcess> updateProcess = new SimpleObjectProperty<>(UpdateProcess.PARALLEL);

    // redundant for internal cross-reference between SettingsProxy and SettingsModel
    private final SimpleObjectProperty<SettingsProxy> proxy = new SimpleObjectProperty<>();
    // redundant information specifications of SettingsProxy-object. see SettingsService.createSettingsProxy()
    private final SimpleStringProperty address = new SimpleStringProperty("");
    /**
     * 80 is used as the port until a proxy port is set.
     */
    private final SimpleIntegerProperty port = new SimpleIntegerProperty(DEFAULT_PROXY_PORT);
    private final SimpleBooleanProperty active = new SimpleBooleanProperty(Boolean.FALSE);

    // marker for validation of proxy-settings
    private final SimpleBooleanProperty proxySettingsValidated = new SimpleBooleanProperty(Boolean.FALSE);
    private final SimpleBooleanProperty addressOrPortEditingStarted = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * Starts as true, so the proxy counts as valid until a check says otherwise.
     */
    private final SimpleBooleanProperty proxyValid = new SimpleBooleanProperty(Boolean.TRUE);

    private final SimpleObjectProperty<Path> localCachePath = new SimpleObjectProperty<>();
    /**
     * Use of the local cache is enabled by default.
     */
    private final SimpleBooleanProperty doUseLocalCache = new SimpleBooleanProperty(Boolean.TRUE);

    /**
     * Starts as true, so the constructor switches the root logger to TRACE on creation.
     */
    private final SimpleBooleanProperty verboseMode = new SimpleBooleanProperty(Boolean.TRUE);

    private final SimpleBooleanProperty userRequiredToChangeCache = new SimpleBooleanProperty(Boolean.FALSE);

    /**
     * Set while a save or connection test is in progress. The presenter uses it to disable the
     * save and back buttons and to show the progress indicator.
     */
    private final SimpleBooleanProperty connectingThroughProxySave = new SimpleBooleanProperty(Boolean.FALSE);

    private final SimpleBooleanProperty deleteLocalCacheProperty = new SimpleBooleanProperty(Boolean.FALSE);

    // flag that indicates that fields of the proxy are either updating or have been updated after reading from settings.xml
    private final SimpleBooleanProperty updatingProxyFieldsFromFile = new SimpleBooleanProperty(Boolean.FALSE);

    // flag for the local cache: used to determine if the user accepted the cache path
    private final SimpleBooleanProperty hasLocalCacheAccepted = new SimpleBooleanProperty(Boolean.FALSE);
    // true: user is required to change or accept the cache directory, false: when the cache has been accepted.
    private final SimpleObjectProperty<Boolean> userRequiredToChangeOrAcceptCache = new SimpleObjectProperty<>(Boolean.FALSE);

    // flag for insufficient local cache folder space
    private final SimpleBooleanProperty localCacheNotEnoughSpace = new SimpleBooleanProperty(Boolean.FALSE);
    // indication of required space for adding 'new' product to local cache folder.
    private final SimpleLongProperty localCacheRequiredSize = new SimpleLongProperty(0);

    // multi purpose info flag
    private final SimpleBooleanProperty hasBrokenUpdate = new SimpleBooleanProperty(Boolean.FALSE);

    // selected market
    private final SimpleStringProperty selectedMarket = new SimpleStringProperty();

    // selected product
    private final SimpleObjectProperty<Product> selectedProduct = new SimpleObjectProperty<>();

    // corrupted product from the back-end
    private final SimpleObjectProperty<Product> brokenProduct = new SimpleObjectProperty<>();

    // stores properties of the product when downloading a new version of a product
    // to possibly delete previous version of the product after download has succeeded
    private final SimpleObjectProperty<LocalCacheProduct> cachedProductPreviousVersion = new SimpleObjectProperty<>();

    /**
     * Applies the log level for the initial verbose value (TRACE, since verboseMode starts true)
     * and then re-applies it on every change, so the root logger always follows verboseMode.
     */
    public SettingsModel() {
        setLogLevelBasedOnVerboseMode(verboseMode.getValue());
        verboseModeProperty().addListener((observable, oldValue, newValue) -> setLogLevelBasedOnVerboseMode(newValue));
    }

    // change root log level between TRACE and ERROR
    private void setLogLevelBasedOnVerboseMode(Boolean newValue) {
        // A null value here would fail on unboxing. True selects TRACE, false selects ERROR, and
        // nothing in between is used.
        Level level = newValue ? Level.TRACE : Level.ERROR;
        Configurator.setRootLevel(level);
    }

    /**
     * Checks local cache path and sets it to localCachePath-Property
     * Throws an SecurityException if a new directory could not set automatically !
      * @param localCachePath Path to cache folder
     * @throws IOException Thrown when a file system error occurs.
     */
    public void chooseLocalCachePath(Path localCachePath) throws IOException {
            // Validation runs synchronously and can throw before anything is queued. The property
            // is only set afterwards on the UI thread, so right after this returns it may still
            // hold the old path.
            validateLocalCachePath(localCachePath);
        setSettingsObjectPropertyInUI(this.localCachePath, localCachePath);
        }

    public void validateLocalCachePath(Path localCachePath) throws IOException {
                // A relative path has no root, so it is rejected here before any directory is
                // created.
                Path root = localCachePath.getRoot();

                // A SecurityException is unchecked, so callers that only handle IOException will
                // not catch it.
                if(! Objects.nonNull(root)) {
                    logger.error("local cache directory is null");
                    throw new SecurityException();
                }

                // Missing parent directories are created too. Failures while creating them
                // propagate as IOException.
                boolean localCacheExist = localCachePath.toFile().exists();
                if(!localCacheExist) {
                    logger.info("create local cache directory");
                    // Function does not throw an exception if DM-local-cache-folder already exists
                   	Files.createDirectories(localCachePath);
                }

                // This runs after creation, so it also covers an existing directory that cannot be
                // written and a path that exists but is not a writable directory.
                if(! Files.isWritable(localCachePath)) {
                    logger.error("local cache directory is not writable");
                    throw new SecurityException();
                }
    }

    /**
     * Unlike the path setter, the path is set directly here, while the UUID setter is deferred to
     * the UI thread. Listeners on localCachePath therefore fire on the calling thread.
     */
    public void createInitialSettings(Path localCachePath) {
        // A new random UUID is generated on every call. If this is called again, the client's
        // identity changes.
        setDownloadManagerUuidProperty(UUID.randomUUID());

        this.localCachePath.set(localCachePath);
    }

    public SimpleBooleanProperty updatingProxyFieldsFromFile() {
        return updatingProxyFieldsFromFile;
    }

    public SimpleBooleanProperty connectingThroughProxySaveProperty() {
        return connectingThroughProxySave;
    }

    public SimpleBooleanProperty deleteLocalCacheProperty() {
        return deleteLocalCacheProperty;
    }

    public SimpleBooleanProperty addressOrPortEditingStartedProperty() {
        return addressOrPortEditingStarted;
    }

    public SimpleBooleanProperty proxySettingsValidatedProperty() {
        return proxySettingsValidated;
    }


    // functions to access settings object properties

    public void setDownloadManagerUuidProperty(UUID downloadManagerUuidProperty) {
        setSettingsObjectPropertyInUI(this.downloadManagerUuidProperty, downloadManagerUuidProperty);
    }
    public ReadOnlyObjectProperty<UUID> downloadManagerUuidProperty() {
        return downloadManagerUuidProperty;
    }

    public SimpleBooleanProperty activeProperty() {
        return active;
    }

    public SimpleStringProperty addressProperty() {
        return address;
    }

    public SimpleIntegerProperty portProperty() {
        return port;
    }

    public ReadOnlyObjectProperty<Path> localCachePathProperty() {
        return localCachePath;
    }

    /**
     * Returns the same property as doUseLocalCacheProperty(), only typed as read-only.
     */
    public ReadOnlyBooleanProperty isDoUseLocalCache() {
        return doUseLocalCache;
    }

    public SimpleBooleanProperty doUseLocalCacheProperty() {
        return doUseLocalCache;
    }

    public SimpleObjectProperty<Boolean> userRequiredToChangeOrAcceptCacheProperty() {
        return userRequiredToChangeOrAcceptCache;
    }
    public void setSettingsProxy(SettingsProxy proxy) {
        this.proxy.set(proxy);
    }
    public ReadOnlyObjectProperty<SettingsProxy> proxyProperty() {
        return proxy;
    }




    public SimpleBooleanProperty verboseModeProperty() {
        return verboseMode;
    }

    // executable setter wrapper Functions for settings-object-properties in UI thread

    public <T> void setSettingsObjectPropertyInUI(SimpleObjectProperty<T> objectProperty, T objectValue) {
        // The value is assigned later on the UI thread, so a read made straight after this call
        // can still see the old value.
        UI.callLater(() -> objectProperty.setValue(objectValue));
    }

    /**
     * Same deferred behaviour as the object variant, applied to boolean properties.
     */
    public void setSettingsBooleanPropertyInUI(SimpleBooleanProperty booleanProperty, Boolean booleanValue) {
        UI.callLater(() -> booleanProperty.setValue(booleanValue));
    }




    public SimpleBooleanProperty userRequiredToChangeCacheProperty() {
        return userRequiredToChangeCache;
    }

    public ReadOnlyStringProperty selectedMarketProperty() {
        return selectedMarket;
    }

    /**
     * These setters assign directly on the calling thread, not through the UI wrappers, so they
     * should be called from the UI thread when the property is bound.
     */
    public void setSelectedMarket(String selectedMarket) {
        this.selectedMarket.set(selectedMarket);
    }

    public ReadOnlyObjectProperty<Product> selectedProductProperty() {
        return selectedProduct;
    }

    public void setSelectedProduct(Product selectedProduct) {
        this.selectedProduct.set(selectedProduct);
    }

    public ReadOnlyObjectProperty<UpdateProcess> updateProcessProperty() {
        return updateProcess;
    }

    public void setUpdateProcess(UpdateProcess updateProcess) {
        this.updateProcess.set(updateProcess);
    }

    public SimpleBooleanProperty proxyValidProperty() {
        return proxyValid;
    }

    public SimpleBooleanProperty localCacheNotEnoughSpaceProperty() {
        return localCacheNotEnoughSpace;
    }

    public SimpleLongProperty localCacheRequiredSizeProperty() {
        return localCacheRequiredSize;
    }

    public ReadOnlyBooleanProperty hasBrokenUpdateProperty() {
        return hasBrokenUpdate;
    }

    public SimpleBooleanProperty hasLocalCacheAcceptedProperty() {
        return hasLocalCacheAccepted;
    }

    public ReadOnlyObjectProperty<Product> brokenProductProperty() {
        return brokenProduct;
    }

    public void setBrokenProduct(Product brokenProduct) {
        this.brokenProduct.set(brokenProduct);
    }

    public ReadOnlyObjectProperty<LocalCacheProduct> cachedProductPreviousVersionProperty() {
        return cachedProductPreviousVersion;
    }

    public void setCachedProductPreviousVersion(LocalCacheProduct cachedProductPreviousVersion) {
        this.cachedProductPreviousVersion.set(cachedProductPreviousVersion);
    }
}
