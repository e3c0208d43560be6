/*
 * Starts the JavaFX download manager client. main starts the overall startup timer and runs
 * bootstrapApplication, which sets the logging system properties, creates the logger and registers
 * DI implementations; it then launches JavaFX, which calls start on a new instance. start reads
 * configuration and session parameters, builds a layered scene, applies the stylesheet and stage
 * settings, shows the window and hides the installer splash screen. The static logger and
 * stopWatch carry state from the static bootstrap into the instance methods, so
 * bootstrapApplication must run before start. stop clears afterburner injections and logs which
 * threads existed before and after shutdown.
 */
package com.bi.downloadmanager;

import com.airhacks.afterburner.injection.Injector;
import com.bi.common.clientupdate.ClientUpdateCheckMock;
import com.bi.common.clientupdate.ClientUpdateCheckProvider;
import com.bi.common.clientupdate.Install4JClientUpdateCheck;
import com.bi.common.system.StartParameters;
import com.bi.common.utils.DI;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.debug.DebugView;
import com.bi.downloadmanager.debug.StopWatch;
import com.bi.downloadmanager.download.ComandDownloadsApiService;
import com.bi.downloadmanager.download.DownloadsApiService;
import com.bi.downloadmanager.download.MockComandDownloadsApiService;
import com.bi.downloadmanager.log.UserActionLogger;
import com.bi.downloadmanager.login.LoginApiService;
import com.bi.downloadmanager.login.McLoginApiService;
import com.bi.downloadmanager.login.MockMcLoginApiService;
import com.bi.downloadmanager.main.MainView;
import com.bi.downloadmanager.storageinfo.StorageInfoView;
import com.bi.downloadmanager.system.ApplicationFacade;
import com.bi.downloadmanager.system.ComandApplicationFacade;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.utils.Environment;
import com.bi.downloadmanager.utils.ExternalLinkService;
import com.bi.overlaydialog.OverlayDialogView;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.install4j.api.launcher.SplashScreen;

import java.time.Duration;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadManagerApp extends Application {

    /**
     * Timer names passed to stopWatch. STARTUP spans from main to the end of start, and
     * SCENE_CREATION covers the body of start.
     */
    public static final String LOG_DIRECTORY_PROPERTY_NAME = "LOG_DIRECTORY";
    public static final String STARTUP = "Startup";
    public static final String LOG = "Log";
    public static final String CONFIGURE_INJECTIONS = "CONFIGURE_INJECTIONS";
    public static final String SCENE_CREATION = "DLM#START";
    /**
     * Floor sizes enforced by the resize listener in start, on top of the configured minimums set
     * in configureStage.
     */
    private static final double STAGE_MIN_HEIGHT = 715;
    private static final double STAGE_MIN_WIDTH = 906;

    /**
     * Usual main.
     */
    public static void main(final String... args) {
        // STARTUP is started here, before bootstrapping, so the final startup time includes it;
        // bootstrapApplication fetches stopWatch from DI again.
        stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(STARTUP);
        bootstrapApplication();
        // launch blocks until the application exits and calls start on an instance it constructs
        // itself, so only static fields set here are visible there.
        launch(args);
    }

    /**
     * Setup the logging.
     */
    public static void setupLogging() {
        final var configurationModel = DI.getInstance(ConfigurationModel.class);
        final var externalValue = System.getProperty(LOG_DIRECTORY_PROPERTY_NAME);
        // A LOG_DIRECTORY given from outside, for example as a -D option, is kept; the application
        // folder is used only when the property is absent.
        if (externalValue == null) {
            System.setProperty(LOG_DIRECTORY_PROPERTY_NAME, String.valueOf(configurationModel.getApplicationFolder()));
        }

        // SERVER_LOG_LEVEL is always DEBUG, whereas LOCAL_LOG_LEVEL depends on the release flag
        // below.
        System.setProperty("SERVER_LOG_LEVEL", LogLevel.DEBUG.name());
        String localLogLevel;
        // in case of release version we only want to see log messages with log level ERROR and higher
        if (configurationModel.getIsRelease()) {
            localLogLevel = LogLevel.ERROR.name();
        } else {
            localLogLevel = LogLevel.DEBUG.name();
        }
        System.setProperty("LOCAL_LOG_LEVEL", localLogLevel);
    }

    /**
     * Setup application.
     */
    public static void bootstrapApplication() {
        stopWatch = DI.getInstance(StopWatch.class);
        stopWatch.start(LOG);

        // setupLogging runs before the first LogManager.getLogger call, so its system properties
        // already exist when Log4j is first used.
        setupLogging();
        logger = LogManager.getLogger(DownloadManagerApp.class);
        stopWatch.stop(LOG);

        stopWatch.start(CONFIGURE_INJECTIONS);
        configureInjection();
        stopWatch.log(CONFIGURE_INJECTIONS, logger::debug);

        final UserActionLogger userActionLogger = DI.getInstance(UserActionLogger.class);
        // The instance from DI.getInstance receives its members through afterburner's Injector,
        // and postConstruct is then called by hand, after injection.
        Injector.injectMembers(UserActionLogger.class, userActionLogger);
        userActionLogger.postConstruct();
    }

    private Function<String, Object> getInitialContext(final Object toInject) {
        final Map<String, Object> injectionContext = Map.of("name", toInject);
        return injectionContext::get;
    }

    /**
     * Registers implementations before anything asks for the interfaces. The client update check
     * depends on whether the Install4j runtime is present, and debug mode swaps the login and
     * downloads services for mock ones. Those two services are created now and registered as
     * instances, while ClientUpdateCheckProvider and ApplicationFacade are registered by class.
     */
    static void configureInjection() {
        /* Check for real implementation based on Install4j runtime */
        if (Environment.isInstallerRuntimeAvailable()) {
            DI.configureClassForInterface(Install4JClientUpdateCheck.class, ClientUpdateCheckProvider.class);
        } else {
            DI.configureClassForInterface(ClientUpdateCheckMock.class, ClientUpdateCheckProvider.class);
        }

        LoginApiService loginInstance;
        DownloadsApiService comandDownloadApiInstance;

        if (Environment.isDebugMode()) {
            loginInstance = DI.getInstance(MockMcLoginApiService.class);
            comandDownloadApiInstance = DI.getInstance(MockComandDownloadsApiService.class);
        } else {
            loginInstance = DI.getInstance(McLoginApiService.class);
            comandDownloadApiInstance = DI.getInstance(ComandDownloadsApiService.class);
        }
        DI.configureInstanceForClass(loginInstance, LoginApiService.class);
        DI.configureInstanceForClass(comandDownloadApiInstance, DownloadsApiService.class);
        DI.configureClassForInterface(ComandApplicationFacade.class, ApplicationFacade.class);
    }

    /**
     * A splash-screen connection failure is only logged, so startup continues with the window
     * already shown.
     */
    public static void hideSplashScreen() {
        try {
            logger.debug("hide splash screen");
            SplashScreen.hide();
        } catch (final SplashScreen.ConnectionException e) {
            logger.error("error during hidden splash screen", e);
        }
    }

    @Override
    public void start(final Stage stage) throws Exception {

        // SCENE_CREATION is started here and logged at the end of this method.
        stopWatch.start(SCENE_CREATION);
        logger.info("------------------------------------>");
        logger.info("START DLM CLIENT");

        stopWatch.start("CONFIGURATION");
        final ConfigurationModel configuration = DI.getInstance(ConfigurationModel.class);
        stopWatch.log("CONFIGURATION", logger::debug);

        final StartParameters startParameters = new StartParameters();
        // The root context is set from the configured server URL before parseParameters reads the
        // StartParameters.
        startParameters.setRootContext(configuration.getServerUrl());

        final var sessionModel = DI.getInstance(SessionModel.class);
        sessionModel.parseParameters(startParameters);

        // The action UUID is logged only when the session property is non-null.
        if (sessionModel.actionUuidProperty().isNotNull().get()) {
            logger.info("actionUuid: {}", sessionModel.actionUuidProperty().get());
        }

        DI.getInstance(ExternalDeviceService.class);
        final ExternalLinkService linkService = DI.getInstance(ExternalLinkService.class);
        // HostServices can only be obtained from the Application instance, so it is handed to the
        // link service here.
        linkService.setHostServices(this.getHostServices());

        stopWatch.start("CREATESCENE");
        // The session locale, parsed above, decides the language of the views.
        final var scene = createScene(sessionModel.getLocale());
        stopWatch.log("CREATESCENE", logger::debug);

        // Stylesheet and stage settings are applied before the scene is attached and the stage is
        // shown.
        configureScene(scene, configuration);
        configureStage(stage, configuration);

        stopWatch.start("STAGESHOW");
        stage.setScene(scene);

        // Runs on every height or width change and checks both sizes each time; once a dimension
        // reaches or falls below its floor, that floor becomes the minimum. For example, with a
        // configured minimum height of 600, resizing to 700 gives 700 <= 715, so the minimum
        // height becomes 715 and the window cannot shrink further, while a width of 1000 leaves
        // the width minimum unchanged.
        final ChangeListener<Number> stageSizeListener = (observable, oldValue, newValue) -> {
            if (stage.getHeight() <= STAGE_MIN_HEIGHT) {
                stage.setMinHeight(STAGE_MIN_HEIGHT);
            }
            if (stage.getWidth() <= STAGE_MIN_WIDTH) {
                stage.setMinWidth(STAGE_MIN_WIDTH);
            }
        };
        stage.heightProperty().addListener(stageSizeListener);
        stage.widthProperty().addListener(stageSizeListener);

        stage.centerOnScreen();

        stage.show();
        // The splash is hidden only after show, so it stays visible until the main window appears.
        hideSplashScreen();

        stopWatch.log("STAGESHOW", logger::debug);
        stopWatch.log(SCENE_CREATION, logger::debug);
        // STARTUP was started in main, so startupTime covers bootstrapping, JavaFX launch and
        // scene creation; 3500 ms prints as 00:00:03.500.
        final Duration startupTime = stopWatch.stop(STARTUP);
        logger.debug("startupTime {}", DurationFormatUtils.formatDurationHMS(startupTime.toMillis()));
    }

    protected void configureStage(final Stage stage, final ConfigurationModel configuration) {
        stage.getIcons().addAll(configuration.getApplicationIcons());
        // These configured minimums can later be raised by the resize listener in start.
        stage.setMinHeight(configuration.getMinHeight());
        stage.setMinWidth(configuration.getMinWidth());
        stage.setTitle(configuration.getName());
        // The facade is looked up when the close request arrives. When it refuses, consuming the
        // event keeps the window open and onCloseRejected is called; otherwise onClose runs and
        // the window closes normally.
        stage.setOnCloseRequest(event -> {
            final var applicationFacade = DI.getInstance(ApplicationFacade.class);
            if (applicationFacade.isClosingAllowed()) {
                applicationFacade.onClose();
            } else {
                event.consume();
                applicationFacade.onCloseRejected();
            }
        });
    }

    protected void configureScene(final Scene scene, final ConfigurationModel configuration) {
        final String cssFilename = configuration.getCSSFilename();
        // The stylesheet is read from /styles on the classpath; if that file is absent,
        // getResource returns null and toExternalForm throws, so start fails.
        final String mainStyleSheet = this.getClass().getResource("/styles/" + cssFilename).toExternalForm();
        scene.getStylesheets().add(mainStyleSheet);
    }

    protected Scene createScene(final Locale locale) {
        final Parent overlayDialogView = new OverlayDialogView(locale).getView();

        final BorderPane mainView = (BorderPane) new MainView(locale).getView();
        final Parent storeInfoView = new StorageInfoView(locale).getView();

        final StackPane root = new StackPane();
        // StackPane draws later children on top: the main view sits at the bottom, then the
        // overlay dialog, then the storage info view, and in non-release builds the debug view
        // above all of them.
        root.getChildren().addAll(mainView, overlayDialogView, storeInfoView);

        if (!DI.getInstance(ConfigurationModel.class).getIsRelease()) {
            // The debug view gets the base bundle for the default locale, not the session locale
            // passed in.
            final ResourceBundle resources = ResourceBundle.getBundle("resources");
            final Parent debugView = new DebugView(resources).getView();
            root.getChildren().add(debugView);
        }
        return new Scene(root);
    }

    /**
     * Joins thread names with ", ". With makeSortingWithName they are sorted by name; otherwise
     * they follow the map's iteration order. An empty map yields an empty string.
     */
    private String getThreadsList(final Map<Thread, StackTraceElement[]> threadsMap, final boolean makeSortingWithName) {
        if (makeSortingWithName) {

            return threadsMap.keySet()
                    .stream()
                    .sorted(Comparator.comparing(Thread::getName))
                    .map(Thread::getName)
                    .collect(Collectors.joining(", "));
        } else {
            return threadsMap.keySet().stream()
                    .map(Thread::getName)
                    .collect(Collectors.joining(", "));
        }
    }

    @Override
    public void stop() throws Exception {

        // The first snapshot is taken before injections are forgotten and JavaFX's stop runs, the
        // second after both, so the counts show what shutdown changed.
        final Map<Thread, StackTraceElement[]> beforeStackTraces = Thread.getAllStackTraces();

        Injector.forgetAll();

        super.stop();

        final Map<Thread, StackTraceElement[]> afterStackTraces = Thread.getAllStackTraces();
        // logger is static and set in bootstrapApplication; this fallback covers a stop reached
        // without that bootstrap.
        if (Objects.isNull(logger)) {
            logger = LogManager.getLogger(DownloadManagerApp.class);
        }

        logger.debug("number of threads before shutdown: {}, after shutdown: {}", beforeStackTraces.size(), afterStackTraces.size());
        logger.debug(" threads before shutdown (sorted) : {}", getThreadsList(beforeStackTraces, true));
        logger.debug(" threads after shutdown (sorted)  : {}", getThreadsList(afterStackTraces, true));

        // Thread keys are matched by identity. entriesOnlyOnLeft holds threads gone after
        // shutdown, and entriesOnlyOnRight holds threads that appeared during it; threads present
        // in both snapshots appear in neither list.
        final MapDifference<Thread, StackTraceElement[]> mapDifference = Maps.difference(beforeStackTraces, afterStackTraces);
        logger.debug(" different threads only in before-list : {}", getThreadsList(mapDifference.entriesOnlyOnLeft(), false));
        logger.debug(" different threads only in after-list  : {}", getThreadsList(mapDifference.entriesOnlyOnRight(), false));

        // Threads from the after snapshot that have terminated by the time of this check, daemon
        // or not.
        final Map<Thread, StackTraceElement[]> threadsNotAliveUserAndDaemonThreadsMap =
                afterStackTraces.keySet().stream()
                        .filter(thread -> !thread.isAlive())
                        .collect(
                                Collectors.toMap(Function.identity(), afterStackTraces::get)
                        );
        logger.debug(" not-alive all threads (user & daemon) after shutdown : {}", getThreadsList(threadsNotAliveUserAndDaemonThreadsMap, false));

        // Same check limited to non-daemon threads, printed inline in map order rather than
        // through getThreadsList.
        final Map<Thread, StackTraceElement[]> threadsNotAliveOnlyUserThreadsMap =
                afterStackTraces.keySet().stream()
                        .filter(thread -> !thread.isDaemon())
                        .filter(thread -> !thread.isAlive())
                        .collect(
                                Collectors.toMap(Function.identity(), afterStackTraces::get)
                        );
        logger.debug(" not-alive only user-threads after shutdown           : {}", threadsNotAliveOnlyUserThreadsMap.keySet().stream()
                .map(Thread::getName)
                .collect(Collectors.joining(", ")));

        logger.info("<------------------------------------");
        logger.info("CLOSE DLM CLIENT");

    }

    /**
     * Static so the instance created by launch shares the logger assigned during the static
     * bootstrap; it is null until bootstrapApplication or stop sets it.
     */
    private static Logger logger;

    /**
     * Shared timer set in main and bootstrapApplication, and used by start to log phase times.
     */
    private static StopWatch stopWatch;

    /**
     * Only the constant names are used, as values of the log-level system properties.
     */
    private enum LogLevel {
        ERROR, DEBUG
    }
}
