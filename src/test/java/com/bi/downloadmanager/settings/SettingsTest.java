/*
 * Drives the whole program through AppStartHarness: tests write or read settings.xml with JAXB,
 * operate the screens inside onFx calls, and poll with await for results that arrive later. Most
 * tests point the program at an unreachable server and wait for Gateway's network-ready flag
 * before using screens or settings. The proxy tests use the port returned by startStandIn as the
 * proxy port and then require a 200 health check through Gateway. The settings view is opened
 * through the header button, and its tabs are addressed by index: 0 holds the proxy and
 * update-process controls, 1 the local cache.
 */
package com.bi.downloadmanager.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.settings.xml.LocalCache;
import com.bi.common.settings.xml.SettingsProxy;
import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.localcache.LocalCacheProduct;
import com.bi.downloadmanager.login.LoginView;
import com.bi.downloadmanager.settings.xml.ComandSettings;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.utils.NavigationService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * The settings file at start, the settings screen, proxy settings,
 * update process and local cache settings.
 */
class SettingsTest extends AppStartHarness {

    /**
     * Text shown in messageLabel after a successful save; tests wait for it instead of for a fixed
     * time.
     */
    private static final String SAVED = "The settings were saved.";

    @Test
    void theSettingsFileIsWrittenAtStartAndReadBackWithItsProxyAppliedAtTheNextStart() throws Exception {
        // The returned port is later written as the proxy port, first into the file and then read
        // back at the second start.
        final int proxyPort = startStandIn();
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        // On a first start without a settings file, the program writes defaults: a fresh UUID, no
        // market, PARALLEL, proxy off, and the cache switched on in DownloadCache under the app
        // folder, which it also creates.
        final ComandSettings written = readSettings();
        final UUID uuid = UUID.fromString(written.downloadManagerUuid);
        assertEquals(uuid, get(SettingsModel.class).downloadManagerUuidProperty().get());
        assertNull(written.selectedMarket);
        assertEquals("PARALLEL", written.updateProcess);
        assertFalse(written.proxy.active);
        assertTrue(written.localCache.doUseLocalCache);
        assertEquals(appFolder().resolve("DownloadCache").toString(), written.localCache.localCachePath);
        assertTrue(Files.isDirectory(appFolder().resolve("DownloadCache")));
        // The program is stopped before the file is edited, so the second start reads the edited
        // values rather than overwriting them.
        stopProgram();

        // Created in advance, so the stored cache path points at an existing folder.
        final Path otherCache = Files.createDirectories(home.resolve("other-cache"));
        written.selectedMarket = "NAR";
        written.updateProcess = "SEQUENTIAL";
        written.localCache.doUseLocalCache = false;
        written.localCache.localCachePath = otherCache.toString();
        written.proxy = proxy("127.0.0.1", proxyPort);
        writeSettings(written);
        startProgram();
        awaitNetworkReady();

        final SettingsModel model = get(SettingsModel.class);
        // Model properties are read on the FX thread; the trailing null only satisfies onFx's
        // return value.
        onFx(() -> {
            assertEquals(uuid, model.downloadManagerUuidProperty().get());
            assertEquals("NAR", model.selectedMarketProperty().get());
            assertEquals(UpdateProcess.SEQUENTIAL, model.updateProcessProperty().get());
            assertFalse(model.isDoUseLocalCache().get());
            assertEquals(otherCache, model.localCachePathProperty().get());
            return null;
        });
        // The file rewritten at the second start must keep the same UUID and the active proxy
        // written before it.
        final ComandSettings rewritten = readSettings();
        assertEquals(uuid.toString(), rewritten.downloadManagerUuid);
        assertTrue(rewritten.proxy.active);
        assertEquals("127.0.0.1", rewritten.proxy.address);
        assertEquals(proxyPort, rewritten.proxy.port);
        // the server is reachable only through the proxy: API client and URL connections use it
        await("server online through the proxy", () -> get(Gateway.class).isServerOnlineProperty().get());
        assertEquals(200, healthCheckThroughGateway());
    }

    @Test
    void aDetectedProxyWhoseAddressIsNoUriLeavesTheNetworkReady() throws Exception {
        // The JVM-wide default selector is replaced for this test and restored in finally, so
        // later tests see the original one.
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // An unbracketed IPv6 literal such as ::1 cannot stand as a URI host; the test
                // requires that this address is still saved and that the network still becomes
                // ready.
                return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("::1", 3128)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            useUnreachableServer();
            startProgram();

            // Polls the file until the detected address appears, then waits for readiness.
            await("detected proxy saved", () -> "::1".equals(readSettings().proxy.address));
            awaitNetworkReady();
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    void aSettingsFileWithoutProxyServerIsStillReadAtStart() throws Exception {
        // Only the UUID and market are set, and no proxy is assigned; the program must still read
        // the market and must then write a proxy element itself.
        final ComandSettings settings = new ComandSettings();
        settings.downloadManagerUuid = UUID.randomUUID().toString();
        settings.selectedMarket = "NAR";
        writeSettings(settings);
        useUnreachableServer();
        startProgram();

        await("settings read", () -> "NAR".equals(get(SettingsModel.class).selectedMarketProperty().get()));
        await("proxy written", () -> readSettings().proxy != null);
        // The UUID from the file is kept at start and not replaced by a new one.
        assertEquals(settings.downloadManagerUuid, readSettings().downloadManagerUuid);
    }

    @Test
    void savingTheLocalCacheTabChangesTheScreenOnTheFxThreadOnly() throws Exception {
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        final Parent settings = openSettings();
        // A thread-safe list, because the recorder can be called from any thread that changes the
        // watched properties.
        final List<String> offFxThread = new CopyOnWriteArrayList<>();
        final Label message = onFx(() -> {
            final TabPane tabs = find(settings, "tabs");
            // Index 1 is the local cache tab, so the save runs with that tab selected.
            tabs.getSelectionModel().select(1);
            // Records a change only when it arrives off the FX thread; changes made on the FX
            // thread are ignored.
            final ChangeListener<Boolean> recorder = (observable, oldValue, newValue) -> {
                if (!Platform.isFxApplicationThread()) {
                    offFxThread.add(observable + " set to " + newValue);
                }
            };
            tabs.getTabs().get(0).disableProperty().addListener(recorder);
            get(SettingsModel.class).hasLocalCacheAcceptedProperty().addListener(recorder);
            // The click happens in the same FX call that attached the listeners, so no change made
            // by the save can be missed.
            click(find(settings, "saveButton"));
            return find(settings, "messageLabel");
        });

        await("save message", () -> SAVED.equals(message.getText()));
        assertTrue(onFx(() -> get(SettingsModel.class).hasLocalCacheAcceptedProperty().get()));
        // An empty list means every recorded property change happened on the FX thread.
        assertEquals(List.of(), offFxThread);
    }

    @Test
    void theHeaderOpensTheSettingsWithTwoTabsAndBackReturns() throws Exception {
        useUnreachableServer();
        startProgram();
        // With an unreachable server, the program starts on the login view, and Back is expected
        // to return to it.
        assertInstanceOf(LoginView.class, onFx(AppStartHarness::currentView));

        final Parent settings = openSettings();
        onFx(() -> {
            final TabPane tabs = find(settings, "tabs");
            assertEquals(List.of("Proxy server", "Local cache"),
                    tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
            assertNotNull(((Parent) tabs.getTabs().get(0).getContent()).lookup("#useProxyCheckBox"));
            assertNotNull(((Parent) tabs.getTabs().get(1).getContent()).lookup("#doUseLocalCacheCheckBox"));
            // Back is triggered by a mouse-released event, not by firing the button.
            mouse(find(settings, "backButton"), MouseEvent.MOUSE_RELEASED, false);
            assertInstanceOf(LoginView.class, currentView());
            assertTrue(currentView().getView().isVisible());
            assertFalse(settings.isVisible());
            return null;
        });
    }

    @Test
    void aProxyThatReachesTheServerIsSavedAndUsed() throws Exception {
        final int proxyPort = startStandIn();
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        final Parent settings = openSettings();
        // The proxy address and port are the ones returned by startStandIn, so the server can be
        // reached through them.
        enterProxy(settings, "127.0.0.1", proxyPort);
        onFx(() -> {
            click(find(settings, "saveButton"));
            return null;
        });

        final Label message = onFx(() -> find(settings, "messageLabel"));
        await("save message", () -> SAVED.equals(message.getText()));
        // The file is polled until the proxy is marked active, and only then are its address and
        // port compared.
        await("proxy saved", () -> Boolean.TRUE.equals(readSettings().proxy.active));
        final SettingsProxy saved = readSettings().proxy;
        assertEquals("127.0.0.1", saved.address);
        assertEquals(proxyPort, saved.port);
        await("server online through the proxy", () -> get(Gateway.class).isServerOnlineProperty().get());
        assertEquals(200, healthCheckThroughGateway());
    }

    @Test
    void aProxyThatDoesNotReachTheServerIsNotSavedAndShowsTheError() throws Exception {
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        final Parent settings = openSettings();
        // A port from freePort, expected to have no listener, so the server cannot be reached
        // through this proxy.
        enterProxy(settings, "127.0.0.1", freePort());
        onFx(() -> {
            click(find(settings, "saveButton"));
            return null;
        });

        final Label message = onFx(() -> find(settings, "messageLabel"));
        // Waits for any non-empty text first, then compares the exact message.
        await("error message", () -> message.getText() != null && !message.getText().isEmpty());
        onFx(() -> {
            assertEquals("The server cannot be reached through the proxy server. Please check the proxy settings.",
                    message.getText());
            // After the failed check, the back button stays disabled.
            assertTrue(find(settings, "backButton").isDisabled());
            return null;
        });
        // Nothing from the failed attempt reaches the file; the proxy stays inactive.
        assertFalse(readSettings().proxy.active);
    }

    @Test
    void theChosenUpdateProcessIsStoredAndShownAgainAfterARestart() throws Exception {
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        Parent settings = openSettings();
        onFx(() -> {
            final Parent system = (Parent) ((TabPane) find(settings, "tabs")).getTabs().get(0).getContent();
            // Firing the radio button updates the model at once, before Save is clicked.
            sequential(system).fire();
            assertEquals(UpdateProcess.SEQUENTIAL, get(SettingsModel.class).updateProcessProperty().get());
            click(find(settings, "saveButton"));
            return null;
        });
        await("update process saved", () -> "SEQUENTIAL".equals(readSettings().updateProcess));
        // The restart must read SEQUENTIAL back from the file and select the same radio button
        // again.
        stopProgram();

        startProgram();
        awaitNetworkReady();
        assertEquals(UpdateProcess.SEQUENTIAL, onFx(() -> get(SettingsModel.class).updateProcessProperty().get()));
        final Parent reopened = openSettings();
        onFx(() -> {
            final Parent system = (Parent) ((TabPane) find(reopened, "tabs")).getTabs().get(0).getContent();
            assertTrue(sequential(system).isSelected());
            return null;
        });
    }

    @Test
    void turningTheLocalCacheOffListsItsProductsAsksDeletesAndSaves() throws Exception {
        // A product folder with product.json and a data file is prepared in the default cache
        // folder before start, so the cache tab lists it.
        final Path cachedProduct = Files.createDirectories(appFolder().resolve("DownloadCache").resolve("A2139069500"));
        Files.writeString(cachedProduct.resolve("product.json"),
                "{\"id\":\"A2139069500\",\"ntg\":\"NTG5\",\"market\":\"ECE\",\"version\":\"2023/1\"}");
        Files.writeString(cachedProduct.resolve("navigation.dat"), "cached");
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        final Parent settings = openSettings();
        final Parent cacheTab = onFx(() -> {
            final TabPane tabs = find(settings, "tabs");
            tabs.getSelectionModel().select(1);
            return (Parent) tabs.getTabs().get(1).getContent();
        });
        final TableView<LocalCacheProduct> table = onFx(() -> find(cacheTab, "cachedProductTableView"));
        assertEquals(List.of("A2139069500"),
                onFx(() -> table.getItems().stream().map(LocalCacheProduct::getPartNumber).collect(Collectors.toList())));

        onFx(() -> {
            ((CheckBox) find(cacheTab, "doUseLocalCacheCheckBox")).setSelected(false);
            return null;
        });
        await("confirm dialog", () -> get(NavigationService.class).dialogViewModelProperty().get() != null);
        onFx(() -> {
            // The dialog buttons are searched from the scene root, not inside the settings view,
            // and the one whose text is Yes is clicked.
            final Parent buttons = find(stage.getScene().getRoot(), "dialogButtons");
            final Node yes = buttons.getChildrenUnmodifiable().stream()
                    .filter(button -> "Yes".equals(((Button) button).getText())).findFirst().orElseThrow();
            click(yes);
            return null;
        });

        // After Yes, the file has the cache switched off, the product folder is deleted, and the
        // table is empty.
        await("cache off saved", () -> Boolean.FALSE.equals(readSettings().localCache.doUseLocalCache));
        assertFalse(Files.exists(cachedProduct));
        assertTrue(onFx(() -> table.getItems().isEmpty()));
    }

    @Test
    void aStoredCacheFolderThatCannotBeCreatedAsksForAnotherFolder() throws Exception {
        // A plain file; the stored cache path is a child of it, so that folder cannot be created.
        final Path blocker = Files.writeString(home.resolve("blocker"), "a file, not a folder");
        final ComandSettings settings = new ComandSettings();
        settings.downloadManagerUuid = UUID.randomUUID().toString();
        // The proxy gets an empty address on port 80, and the local cache is switched on with the
        // path that cannot be created.
        settings.proxy = new SettingsProxy();
        settings.proxy.address = "";
        settings.proxy.port = 80;
        settings.localCache = new LocalCache();
        settings.localCache.doUseLocalCache = true;
        settings.localCache.localCachePath = blocker.resolve("cache").toString();
        writeSettings(settings);
        useUnreachableServer();
        startProgram();
        awaitNetworkReady();

        // The program raises this flag at start, before the settings screen is opened.
        assertTrue(onFx(() -> get(SettingsModel.class).userRequiredToChangeCacheProperty().get()));
        final Parent settingsView = openSettings();
        onFx(() -> {
            final Parent cacheTab = (Parent) ((TabPane) find(settingsView, "tabs")).getTabs().get(1).getContent();
            assertEquals("The folder is not writable. Please choose another folder.",
                    ((Label) find(cacheTab, "localCacheMsgText")).getText());
            return null;
        });
    }

    /**
     * Clicks the header's settings button, then in a separate FX call checks that SettingsView is
     * current and visible and returns its root.
     */
    private Parent openSettings() throws Exception {
        onFx(() -> {
            click(find(stage.getScene().getRoot(), "settingsButton"));
            return null;
        });
        return onFx(() -> {
            assertInstanceOf(SettingsView.class, currentView());
            assertTrue(currentView().getView().isVisible());
            return currentView().getView();
        });
    }

    /**
     * Picks the first radio button whose text starts with Sequential; orElseThrow fails the test
     * if there is none.
     */
    private static RadioButton sequential(Parent system) {
        return system.lookupAll(".radio-button").stream().map(RadioButton.class::cast)
                .filter(button -> button.getText().startsWith("Sequential")).findFirst().orElseThrow();
    }

    /**
     * Fills the proxy controls on tab 0 in order: checkbox, then address, then port, all in one FX
     * call.
     */
    private void enterProxy(Parent settings, String address, int port) throws Exception {
        onFx(() -> {
            final Parent system = (Parent) ((TabPane) find(settings, "tabs")).getTabs().get(0).getContent();
            ((CheckBox) find(system, "useProxyCheckBox")).setSelected(true);
            ((TextField) find(system, "addressTextField")).setText(address);
            ((TextField) find(system, "portTextField")).setText(String.valueOf(port));
            return null;
        });
    }

    private void awaitNetworkReady() throws Exception {
        await("proxy applied", () -> get(Gateway.class).isNetworkReadyProperty().get());
    }

    /**
     * The connection is opened through Gateway, so the program's proxy settings apply to it;
     * disconnect runs even if reading the status fails.
     */
    private int healthCheckThroughGateway() throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) get(Gateway.class)
                .openConnection(new URL(get(ConfigurationModel.class).getHealthCheckURL()));
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static SettingsProxy proxy(String address, int port) {
        final SettingsProxy proxy = new SettingsProxy();
        proxy.active = true;
        proxy.address = address;
        proxy.port = port;
        return proxy;
    }

    /**
     * Reads settings.xml from the app folder with a new JAXB context on each call, so every poll
     * sees the current file.
     */
    private ComandSettings readSettings() throws Exception {
        return (ComandSettings) JAXBContext.newInstance(ComandSettings.class).createUnmarshaller()
                .unmarshal(appFolder().resolve("settings.xml").toFile());
    }

    /**
     * The app folder is created first, because before a first start it may not exist yet.
     */
    private void writeSettings(ComandSettings settings) throws Exception {
        Files.createDirectories(appFolder());
        JAXBContext.newInstance(ComandSettings.class).createMarshaller()
                .marshal(settings, appFolder().resolve("settings.xml").toFile());
    }
}
