package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.airhacks.afterburner.injection.Injector;
import com.bi.common.utils.DI;
import com.bi.common.utils.SystemUtils;
import com.bi.downloadmanager.log.UserActionLogger;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.View;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.ServerStandIn;

/**
 * Starts the program the way DownloadManagerApp.main does (logging, bootstrap, start on the FX
 * thread) with its application folder below a temporary user.home, and the stand-in server on a
 * copy of stubs/data. Everything is reset after each test.
 */
public abstract class AppStartHarness {

    /**
     * Saved before each test and restored after. A property outside this list stays changed unless
     * it is set through setProperty.
     */
    private static final List<String> PROPERTIES = List.of("user.home", "serverUrl", "debug",
            "install4j.launcherId", "LOG_DIRECTORY", "SERVER_LOG_LEVEL", "LOCAL_LOG_LEVEL", "java.net.useSystemProxies");
    private static final long TIMEOUT_SECONDS = 20;

    private final Map<String, String> savedProperties = new HashMap<>();
    private boolean isolated;
    private boolean loggingReconfigured;

    protected Path home;
    protected Path data;
    protected HttpServer server;
    protected String serverUrl;
    protected DownloadManagerApp app;
    protected Stage stage;

    @BeforeAll
    public static void startToolkit() {
        try {
            // startup throws IllegalStateException when the toolkit already runs in this JVM, so
            // the catch makes repeated calls harmless.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by an earlier test class
        }
        // Without this, closing the last window in stopProgram would end the FX platform, and
        // runLater work from later tests would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void isolate() throws IOException {
        // Saved before user.home is changed, so restore puts back the real value.
        PROPERTIES.forEach(key -> savedProperties.put(key, System.getProperty(key)));
        home = Files.createTempDirectory("dm-home");
        // May skip the test. The values above are already saved, so restore still puts them back.
        useUserHome(home);
        System.clearProperty("LOG_DIRECTORY");
        // Only set once user.home points at the temporary folder; restore calls forgetAll only
        // then.
        isolated = true;
        forgetAll();
    }

    @AfterEach
    void restore() throws Exception {
        try {
            // Stopping sits in try, so the server, properties and folders are still cleaned up
            // when it fails.
            stopProgram();
        } finally {
            if (isolated) {
                forgetAll();
            }
            if (server != null) {
                server.stop(0);
            }
            savedProperties.forEach((key, value) -> {
                // Null means the property was unset before the test, so it is cleared rather than
                // set.
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
            if (loggingReconfigured) {
                // Runs after the properties are restored, so logging is configured from their
                // restored values.
                reconfigureLogging();
            }
            // deleteQuietly never throws, so a locked file does not fail the test.
            FileUtils.deleteQuietly(home.toFile());
            if (data != null) {
                FileUtils.deleteQuietly(data.toFile());
            }
        }
    }

    /**
     * Points user.home at home, and skips the test where the application folder would not lie below
     * it: never the real application folder, SystemUtils prefers XDG_DATA_HOME when it is set.
     */
    public static void useUserHome(Path home) throws IOException {
        System.setProperty("user.home", home.toString());
        assumeTrue(Path.of(SystemUtils.getAppDataPath()).startsWith(home), "application folder not below user.home");
    }

    /**
     * Injector.forgetAll, safe against the UserActionLogger that log4j's ServerLoggingAppender
     * registers and only the program's bootstrap initialises (its @PreDestroy fails uninitialised).
     */
    public static void forgetAll() {
        LogManager.getContext(false);
        UserActionLogger initialised = new UserActionLogger();
        // Registered and initialised before forgetAll, so the @PreDestroy it runs meets an
        // initialised logger.
        Injector.setModelOrService(UserActionLogger.class, initialised);
        Injector.injectMembers(UserActionLogger.class, initialised);
        initialised.postConstruct();
        Injector.forgetAll();
    }

    private void reconfigureLogging() {
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        // Makes restore reconfigure logging once more.
        loggingReconfigured = true;
    }

    /** A copy of stubs/data (without the stand-in's old received-log.txt). */
    protected Path copyData() throws IOException {
        data = Files.createTempDirectory("dm-data");
        FileUtils.copyDirectory(Path.of("stubs", "data").toFile(), data.toFile());
        // Each test starts without a received log from earlier runs.
        Files.deleteIfExists(data.resolve("received-log.txt"));
        return data;
    }

    /** The stand-in on a copy of stubs/data; returns its port. */
    protected int startStandIn() throws IOException {
        if (data == null) {
            copyData();
        }
        // Port 0 lets the system choose a free port, which is read back from the bound address.
        server = ServerStandIn.start(0, data);
        return server.getAddress().getPort();
    }

    /** The stand-in, configured as the program's serverUrl. */
    protected void startServer() throws IOException {
        useServerUrl("http://127.0.0.1:" + startStandIn());
    }

    /** A serverUrl on a free local port where nothing answers. */
    protected void useUnreachableServer() throws IOException {
        useServerUrl("http://127.0.0.1:" + freePort());
    }

    protected void useServerUrl(String url) {
        serverUrl = url;
        System.setProperty("serverUrl", url);
    }

    /** A system property (e.g. a configuration key), restored after the test. */
    protected void setProperty(String key, String value) {
        // putIfAbsent keeps the value from before the test when a key is set twice, including keys
        // already saved in isolate.
        savedProperties.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** As DownloadManagerApp.main: logging (log4j starting afresh), bootstrap, start(stage). */
    protected void startProgram() throws Exception {
        // Clears injector state from any earlier run before bootstrap.
        forgetAll();
        DownloadManagerApp.setupLogging();
        // log4j starts afresh after setupLogging has set its properties.
        reconfigureLogging();
        DownloadManagerApp.bootstrapApplication();
        beforeStart();
        final DownloadManagerApp started = new DownloadManagerApp();
        // Stage creation and start(stage) must run on the FX thread.
        onFx(() -> {
            stage = new Stage();
            started.start(stage);
            return null;
        });
        // Assigned only after start succeeded. After a failed start, stopProgram does nothing.
        app = started;
    }

    /** Called between the bootstrap and start(stage). */
    protected void beforeStart() {
    }

    protected void stopProgram() throws Exception {
        if (app == null) {
            return;
        }
        final DownloadManagerApp running = app;
        // Cleared before stopping, so a second call (from restore) does nothing even if stop
        // throws.
        app = null;
        onFx(() -> {
            stage.close();
            return null;
        });
        // Called on the test thread after the stage has closed on the FX thread.
        running.stop();
    }

    protected static <T> T get(Class<T> type) {
        return DI.getInstance(type);
    }

    protected static View currentView() {
        return get(NavigationService.class).currentViewProperty().get();
    }

    protected static <T extends Node> T find(Parent root, String id) {
        @SuppressWarnings("unchecked")
        final T node = (T) root.lookup("#" + id);
        if (node == null) {
            throw new AssertionError("no node #" + id);
        }
        return node;
    }

    protected static void mouse(Node node, javafx.event.EventType<MouseEvent> type, boolean controlDown) {
        // One primary-button click at 0,0. stillSincePress is true, so the event reads as a click,
        // not the end of a drag.
        node.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, controlDown, false, false, true, false, false, true, false, true, null));
    }

    protected static void click(Node node) {
        mouse(node, MouseEvent.MOUSE_CLICKED, false);
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwables from work are passed back instead of being lost on the FX thread.
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // Throws TimeoutException after 20 s when the FX thread does not get to the work.
            return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause so the test sees the original exception. Errors such as
            // AssertionError stay wrapped in ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /** Waits until condition (evaluated on the FX thread) holds. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    }

    /** Waits up to millis until condition (evaluated on the FX thread) holds. */
    public static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Each check is its own FX round trip, so it sees the state between FX events.
        while (!onFx(condition)) {
            // Checked only after a failed evaluation, so the condition is tried at least once,
            // even with millis 0.
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The stand-in's answer status to a product-list request with this session. */
    protected int productsStatus(String sessionId) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + "/mc/rs/dm/1.0/comand/products"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("sessionId=" + sessionId))
                .build();
        // Only the status is read; the body is discarded.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** The application folder the program uses (configuration id "DownloadManager"). */
    protected Path appFolder() throws IOException {
        return Path.of(SystemUtils.getAppDataPath(), "DownloadManager", "Local Store");
    }
}
