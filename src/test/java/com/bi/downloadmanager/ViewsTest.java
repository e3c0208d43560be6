/*
 * Builds each of the twenty views on the FX thread after wiring the injector as the program does,
 * with the server URL pointing at a closed port. It gathers each view failure and each uncaught
 * exception from any thread, then asserts once. Each view is built inside its own try, so one
 * failure does not hide the rest, and the insertion-ordered map reports them in build order. After
 * building, the test waits for the proxy setting and one empty FX task, so queued presenter work
 * finishes before tearDown clears the injector and restores both handlers, user.home and the
 * changed properties.
 */
package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.clientupdate.ClientUpdateView;
import com.bi.common.system.StartParameters;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.DebugView;
import com.bi.downloadmanager.debug.variables.DebugVariablesView;
import com.bi.downloadmanager.deletestorage.DeleteStorageView;
import com.bi.downloadmanager.deletestorage.DeviceNotEmptyView;
import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.footer.FooterView;
import com.bi.downloadmanager.header.HeaderView;
import com.bi.downloadmanager.localcache.ProductVersionsView;
import com.bi.downloadmanager.login.LoginView;
import com.bi.downloadmanager.main.MainView;
import com.bi.downloadmanager.products.ProductInfoView;
import com.bi.downloadmanager.products.ProductListView;
import com.bi.downloadmanager.products.ProductsView;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsView;
import com.bi.downloadmanager.settings.localcache.LocalCacheView;
import com.bi.downloadmanager.settings.system.SystemView;
import com.bi.downloadmanager.storageinfo.StorageInfoView;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.overlaydialog.OverlayDialogView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.scene.Parent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every view of the program loads through its own class the way DownloadManagerApp.start /
 * createScene and MainPresenter build them, so a missing FXML, fx:id, handler, injected service or bundle key
 * fails here instead of on the user's screen.
 */
class ViewsTest {

    // log4j (and with it ServerLoggingAppender's DI registration) starts before the injector is reset below
    private static final Logger logger = LogManager.getLogger(ViewsTest.class);

    /**
     * Synchronized because the handlers add to it from whichever thread failed.
     */
    private final List<String> uncaught = Collections.synchronizedList(new ArrayList<>());
    /**
     * Saved in the test and put back in tearDown.
     */
    private Thread.UncaughtExceptionHandler previousDefaultHandler;
    /**
     * Saved on the FX thread, where tearDown restores it.
     */
    private Thread.UncaughtExceptionHandler previousFxHandler;
    private String previousUserHome;
    private String previousLogDirectory;

    @TempDir
    Path home;

    /**
     * The FX toolkit starts only once for the class; the views need it to build.
     */
    @BeforeAll
    static void startToolkit() {
        AppStartHarness.startToolkit();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Restores the handler on the FX thread itself, since a per-thread handler belongs to the
        // thread it was set on.
        AppStartHarness.onFx(() -> {
            AppStartHarness.forgetAll();
            Thread.currentThread().setUncaughtExceptionHandler(previousFxHandler);
            return null;
        });
        Thread.setDefaultUncaughtExceptionHandler(previousDefaultHandler);
        System.clearProperty("serverUrl");
        System.setProperty("user.home", previousUserHome);
        // Cleared only if it was unset before the test; a value that existed before is left in
        // place.
        if (previousLogDirectory == null) {
            System.clearProperty(DownloadManagerApp.LOG_DIRECTORY_PROPERTY_NAME);
        }
    }

    @Test
    void everyViewLoadsThroughItsOwnClass() throws Exception {
        // Saved here rather than in a setup method; tearDown reads both values.
        previousUserHome = System.getProperty("user.home");
        previousLogDirectory = System.getProperty(DownloadManagerApp.LOG_DIRECTORY_PROPERTY_NAME);
        AppStartHarness.useUserHome(home);
        // Port 0 gives a free port, and closing the socket at the end of the try leaves it unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            // nothing listens there once the socket is closed: the program sees the server offline
            System.setProperty("serverUrl", "http://localhost:" + socket.getLocalPort());
        }
        previousDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches failures on every thread except the FX thread; the FX thread gets its own
        // handler below, which takes precedence over the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(thread.getName() + ": " + trace(e)));
        // as main(): the UserActionLogger that log4j's ServerLoggingAppender registered gets injected and
        // initialised; then a clean injector for this test's configuration, wired as the program wires it
        DownloadManagerApp.bootstrapApplication();
        AppStartHarness.forgetAll();
        DownloadManagerApp.configureInjection();

        final Map<String, String> failures = AppStartHarness.onFx(() -> {
            previousFxHandler = Thread.currentThread().getUncaughtExceptionHandler();
            // Exceptions thrown inside FX callbacks land here, marked as coming from the FX
            // thread.
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add("FX thread: " + trace(e)));

            // as DownloadManagerApp.start before createScene
            final ConfigurationModel configuration = DI.getInstance(ConfigurationModel.class);
            final StartParameters startParameters = new StartParameters();
            startParameters.setRootContext(configuration.getServerUrl());
            final SessionModel sessionModel = DI.getInstance(SessionModel.class);
            sessionModel.parseParameters(startParameters);
            // Created before any view, in the same order as the program's start.
            DI.getInstance(ExternalDeviceService.class);

            final Locale locale = sessionModel.getLocale();
            // The bundle named "resources" in the session's locale; DebugView below loads the same
            // bundle for the default locale instead.
            final ResourceBundle resources = ResourceBundle.getBundle("resources", locale);
            final Map<String, Supplier<Parent>> views = new LinkedHashMap<>();
            // createScene
            views.put("OverlayDialogView", () -> new OverlayDialogView(locale).getView());
            views.put("MainView", () -> new MainView(locale).getView());
            views.put("StorageInfoView", () -> new StorageInfoView(locale).getView());
            views.put("DebugView", () -> new DebugView(ResourceBundle.getBundle("resources")).getView());
            // MainPresenter and the views it loads
            views.put("HeaderView", () -> new HeaderView(resources).getView());
            views.put("FooterView", () -> new FooterView(resources).getView());
            views.put("LoginView", () -> new LoginView(resources).getView());
            views.put("ClientUpdateView", () -> new ClientUpdateView(resources).getView());
            views.put("SettingsView", () -> new SettingsView(resources).getView());
            views.put("SystemView", () -> new SystemView(resources).getView());
            views.put("LocalCacheView", () -> new LocalCacheView(resources).getView());
            views.put("ProductsView", () -> new ProductsView(resources).getView());
            views.put("ProductListView", () -> new ProductListView(resources).getView());
            views.put("ProductInfoView", () -> new ProductInfoView(resources).getView());
            views.put("ExternalStoragesView", () -> new ExternalStoragesView(resources).getView());
            views.put("DeviceNotEmptyView", () -> new DeviceNotEmptyView(resources).getView());
            views.put("DeleteStorageView", () -> new DeleteStorageView(resources).getView());
            views.put("ProductVersionsView", () -> new ProductVersionsView(resources).getView());
            views.put("DownloadView", () -> new DownloadView(resources).getView());
            views.put("DebugVariablesView", () -> new DebugVariablesView(resources).getView());

            final Map<String, String> failed = new LinkedHashMap<>();
            views.forEach((name, view) -> {
                try {
                    // A null root also counts as a failure, even though nothing was thrown.
                    if (view.get() == null) {
                        failed.put(name, "getView() returned null");
                    }
                } catch (Throwable e) {
                    // Throwable catches Errors as well as exceptions, so any failure while loading
                    // a view is recorded under that view's name.
                    failed.put(name, trace(e));
                }
            });
            return failed;
        });

        // the views' presenters started the settings/proxy chain; let it and the work it queued on the FX thread
        // finish so their exceptions are seen here and nothing is still running at forgetAll
        final SettingsModel settingsModel = DI.getInstance(SettingsModel.class);
        // A 15-second limit measured with nanoTime.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // Reads the proxy property on the FX thread; the loop ends as soon as the property is set
        // or the time runs out, and it does not fail on its own.
        while (AppStartHarness.onFx(() -> settingsModel.proxyProperty().get() == null) && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        // An empty FX task returns only after everything queued before it on the FX thread has
        // run.
        AppStartHarness.onFx(() -> null);

        // One assertion covers both maps, and its message is built only if the assertion fails.
        assertTrue(failures.isEmpty() && uncaught.isEmpty(),
                   () -> "views that failed to load: " + failures + "\nuncaught exceptions: " + uncaught);
        logger.info("all 20 views loaded");
    }

    /**
     * The full stack trace as text, so the report shows where each view failed.
     */
    private static String trace(Throwable e) {
        final StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
