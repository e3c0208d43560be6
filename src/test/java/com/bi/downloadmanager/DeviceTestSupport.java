package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.driveinfodetector.ExternalStorageInfoService;
import com.bi.common.system.StartParameters;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.download.ComandDataUpdateService;
import com.bi.downloadmanager.localcache.LocalCacheService;
import com.bi.downloadmanager.login.LoginResponse;
import com.bi.downloadmanager.login.LoginService;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsService;
import com.bi.downloadmanager.system.SessionModel;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.model.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;


import org.apache.commons.io.FileUtils;

import standin.ServerStandIn;

/**
 * Wiring shared by the device tests: the program is set up the way DownloadManagerApp does it
 * at start, its application folder lies below a temporary user home, and the server is the
 * in-process stand-in on a copy of stubs/data.
 */
public final class DeviceTestSupport {

    /**
     * Matches the folder name under stubs/data/products, which startServer relies on to find
     * product.properties.
     */
    public static final String PRODUCT_ID = "A2139069500";
    public static final Path PRODUCT_DATA = Path.of("stubs/data/products", PRODUCT_ID);

    private static final String ORIGINAL_HOME = System.getProperty("user.home");

    private DeviceTestSupport() {
    }

    /** The stand-in on a copy of stubs/data, so the log uploads it records stay in the copy. */
    public static HttpServer startServer(final Path folder) throws Exception {
        // Each caller's folder gets its own copy, so what one test's server writes never reaches
        // stubs/data or another test.
        final Path data = Files.createDirectories(folder.resolve("server-data"));
        FileUtils.copyDirectory(Path.of("stubs/data").toFile(), data.toFile());
        // the storages are temporary folders, so the product must allow their file system too
        final Path properties = data.resolve("products").resolve(PRODUCT_ID).resolve("product.properties");
        // Puts the temporary folder's file-system type at the head of the allowed list, e.g.
        // "fileSystemTypes=X" becomes "fileSystemTypes=ext4,X". If the key is missing from the
        // file, nothing is replaced and the file stays as it was.
        Files.writeString(properties, Files.readString(properties)
                .replace("fileSystemTypes=", "fileSystemTypes=" + Files.getFileStore(folder).type() + ","));
        // Port 0 lets the system pick a free port; startProgram reads it back from the server's
        // address.
        return ServerStandIn.start(0, data);
    }

    /**
     * What the program does at start (DownloadManagerApp.bootstrapApplication and start): injection
     * configured, start parameters carrying the configured server URL, settings loaded by
     * SettingsService (a new settings file with the default local cache below the app folder), the
     * cache root handed to LocalCacheService as LocalCachePresenter does when the settings view is
     * built. Removable storages are the sub-folders of storagesFolder.
     *
     * @return the local cache folder
     */
    public static Path startProgram(final Path home, final HttpServer server, final Path storagesFolder) throws Exception {
        AppStartHarness.useUserHome(home);
        System.setProperty("serverUrl", "http://localhost:" + server.getAddress().getPort());
        System.setProperty("connectionPollingInterval", "50");
        System.setProperty(ExternalStorageInfoService.FOLDER_PROPERTY, storagesFolder.toString());
        // Start from a clean injector, so no instance from an earlier test is handed out again.
        AppStartHarness.forgetAll();
        DownloadManagerApp.bootstrapApplication();
        final StartParameters startParameters = new StartParameters();
        startParameters.setRootContext(DI.getInstance(ConfigurationModel.class).getServerUrl());
        DI.getInstance(SessionModel.class).parseParameters(startParameters);

        final SettingsModel settingsModel = DI.getInstance(SettingsModel.class);
        // Only created for its side effect: creating SettingsService loads or writes the settings
        // file.
        DI.getInstance(SettingsService.class);
        // Both values are set only once the settings are loaded; wait up to 20000 ms before giving
        // up.
        AppStartHarness.await("settings loaded", () -> settingsModel.localCachePathProperty().get() != null
                && settingsModel.downloadManagerUuidProperty().get() != null, 20000);
        // Read on the FX thread, where the settings properties are set.
        final Path localCache = AppStartHarness.onFx(() -> settingsModel.localCachePathProperty().get());
        assertTrue(Files.isDirectory(localCache), "local cache created: " + localCache);
        // The cache root is set only after the folder is shown to exist.
        DI.getInstance(LocalCacheService.class).setWorkingDirectory(localCache);
        return localCache;
    }

    public static void stopProgram(final HttpServer server) {
        try {
            // The finally block stops the server and resets the properties even if forgetAll
            // throws.
            AppStartHarness.forgetAll();
        } finally {
            if (server != null) {
                server.stop(0);
            }
            // ORIGINAL_HOME is read once when the class loads, before any test moves user.home.
            System.setProperty("user.home", ORIGINAL_HOME);
            System.clearProperty("serverUrl");
            System.clearProperty("connectionPollingInterval");
            System.clearProperty(ExternalStorageInfoService.FOLDER_PROPERTY);
        }
    }

    /** The session key as LoginPresenter stores it after a successful login. */
    public static void login() throws Exception {
        final LoginResponse response = DI.getInstance(LoginService.class).login().get(30, TimeUnit.SECONDS);
        assertTrue(response.isSessionValid(), "login at the stand-in");
        DI.getInstance(SessionModel.class).setCurrentSession(response.getSessionId());
    }

    /** The product of the list the products screen shows. */
    public static Product product(final String id) throws Exception {
        return DI.getInstance(ComandDataUpdateService.class).getProducts().get(30, TimeUnit.SECONDS).stream()
                .filter(product -> id.equals(product.getId()))
                .findFirst()
                .orElseThrow();
    }
}
