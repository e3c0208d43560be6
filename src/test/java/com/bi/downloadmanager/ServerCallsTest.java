/*
 * Drives the program's own services against the in-process HTTP server from ServerStandIn, which
 * serves stubs/data. It checks the login, the product and file lists, a resumed download and a
 * session the server refuses. The toolkit, the server and one bootstrap run once per class. Before
 * each test the user home moves to a fresh temporary folder, injection is configured again, and
 * the test waits until Gateway reports the network ready; after each test the injector is cleared
 * on the FX thread. Expected values are read straight from the product folders on disk, so the
 * assertions follow whatever stubs/data holds.
 */
package com.bi.downloadmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.system.StartParameters;
import com.bi.common.update.ActionStatus;
import com.bi.common.update.TaskProgress;
import com.bi.common.utils.DI;
import com.bi.common.utils.FileUtils;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.download.ComandDataUpdateService;
import com.bi.downloadmanager.download.DownloadsApiService;
import com.bi.downloadmanager.login.LoginResponse;
import com.bi.downloadmanager.login.LoginService;
import com.bi.downloadmanager.settings.SettingsService;
import com.bi.downloadmanager.system.DeviceConnectException;
import com.bi.downloadmanager.system.ErrorCode;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;
import com.bi.downloadmanager.workers.download.DownloadFileTask;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.ApiException;
import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerStandIn;

/**
 * The automatic login and the server calls it leads to, against the server stand-in, through the program's
 * classes wired as DownloadManagerApp wires them: login, product list, file list, one resumed file
 * download, and a session the server does not know.
 */
class ServerCallsTest {

    /**
     * The server's data root; the helpers at the end read the same folders to work out what the
     * server should answer.
     */
    private static final Path DATA = Path.of("stubs/data");
    /**
     * Upper bound for each future's get and for the network-ready wait.
     */
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Shared by all tests and stopped once in stopServer.
     */
    private static HttpServer server;
    /**
     * Saved so stopServer can put user.home back.
     */
    private static String previousUserHome;
    /**
     * Saved so stopServer knows whether the log directory property existed before the class ran.
     */
    private static String previousLogDirectory;

    /**
     * Home for the one-time bootstrap, kept apart from each test's own home.
     */
    @TempDir
    static Path startHome;
    /**
     * A new folder for each test, so every test starts with a fresh settings file.
     */
    @TempDir
    Path home;

    private Gateway gateway;
    private SessionModel sessionModel;

    @BeforeAll
    static void startToolkitAndServer() throws Exception {
        AppStartHarness.startToolkit();
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        server = ServerStandIn.start(0, DATA);
        previousUserHome = System.getProperty("user.home");
        previousLogDirectory = System.getProperty(DownloadManagerApp.LOG_DIRECTORY_PROPERTY_NAME);
        // Anything the bootstrap writes below the user home lands in the class-wide temporary
        // folder.
        AppStartHarness.useUserHome(startHome);
        // as main(): the UserActionLogger that log4j's ServerLoggingAppender registered gets injected and
        // initialised; each test then starts from a clean injector
        DownloadManagerApp.bootstrapApplication();
        // Clears the injector on the FX thread, as the after-each step does, so the first test
        // configures injection from nothing.
        AppStartHarness.onFx(() -> {
            AppStartHarness.forgetAll();
            return null;
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.setProperty("user.home", previousUserHome);
        // The property is cleared only if it was unset before the class ran; a value that existed
        // before is left in place.
        if (previousLogDirectory == null) {
            System.clearProperty(DownloadManagerApp.LOG_DIRECTORY_PROPERTY_NAME);
        }
    }

    /**
     * DownloadManagerApp.configureInjection and start() up to createScene; SettingsService is created as the
     * views' injection creates it, which applies the detected proxy and makes the network ready.
     */
    @BeforeEach
    void startLikeTheProgram() throws Exception {
        AppStartHarness.useUserHome(home);
        // Points the configuration at the server's actual port; forgetAll clears this property
        // again after each test.
        System.setProperty("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        // Runs on a cleared injector each time, so no service instance carries over from the
        // previous test.
        DownloadManagerApp.configureInjection();
        AppStartHarness.onFx(() -> {
            gateway = DI.getInstance(Gateway.class);
            final StartParameters startParameters = new StartParameters();
            startParameters.setRootContext(DI.getInstance(ConfigurationModel.class).getServerUrl());
            sessionModel = DI.getInstance(SessionModel.class);
            sessionModel.parseParameters(startParameters);
            // Only created here; its asynchronous work is waited for below through
            // isNetworkReadyProperty.
            DI.getInstance(SettingsService.class);
            return null;
        });
        // The timeout is converted to milliseconds: 30 seconds gives 30000.
        AppStartHarness.await("network ready (settings loaded, proxy applied, base path set)",
                gateway.isNetworkReadyProperty()::get, TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    }

    @AfterEach
    void forgetAll() throws Exception {
        // Clearing the injector on the FX thread means the next test's configureInjection builds
        // every service anew.
        AppStartHarness.onFx(() -> {
            AppStartHarness.forgetAll();
            return null;
        });
        System.clearProperty("serverUrl");
    }

    @Test
    void productsAndFileListOfTheSession() throws Exception {
        // The product and file calls need a current session, so the login comes first.
        login();
        final ComandDataUpdateService dataUpdateService = DI.getInstance(ComandDataUpdateService.class);

        final List<Product> products = dataUpdateService.getProducts().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Compared as sets, so the order in which the server lists products does not matter.
        assertEquals(productIdsOnServer(), products.stream().map(Product::getId).collect(Collectors.toSet()));

        final String productId = products.get(0).getId();
        final ProductUpdateInfo updateInfo =
                dataUpdateService.getFileListForDownload(productId).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        final DownloadFiles downloadFiles = updateInfo.getDownloadFiles();
        final List<DownloadFile> files = downloadFiles.getFiles();
        assertEquals(fileNamesOnServer(productId),
                     files.stream().map(DownloadFile::getFileName).collect(Collectors.toSet()));
        for (DownloadFile file : files) {
            // the server leaves url empty: filled from downloadInfo, pointing back at the server
            assertEquals(downloadFiles.getDownloadInfo().getUrl() + file.getFileName(), file.getUrl());
        }
        final List<String> urls = files.stream().map(DownloadFile::getUrl).collect(Collectors.toList());
        // The expected list is the same URLs sorted descending: ".../b" then ".../a" passes, while
        // ".../a" then ".../b" fails.
        assertEquals(urls.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()), urls,
                     "download order: by url, descending");
        // The required size is the sum of the listed sizes; files of 100 and 250 bytes give 350.
        assertEquals(files.stream().mapToLong(DownloadFile::getFileSize).sum(), updateInfo.getRequiredSize());
        // the API service the program configures takes the session key first, as its interface declares
        assertEquals(files.size(), DI.getInstance(DownloadsApiService.class)
                .getFileListForDownload(sessionModel.getCurrentSession(), productId).getFiles().size());
    }

    @Test
    void interruptedDownloadResumesWithRangeAndMatchesTheChecksum() throws Exception {
        login();
        final List<Product> products =
                DI.getInstance(ComandDataUpdateService.class).getProducts().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        final String productId = products.get(0).getId();
        // Takes the largest file of the first product, so the split point below lies as deep into
        // a file as the data allows.
        final DownloadFile file = DI.getInstance(ComandDataUpdateService.class).getFileListForDownload(productId)
                .get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getDownloadFiles().getFiles().stream()
                .max(Comparator.comparing(DownloadFile::getFileSize)).orElseThrow();

        // the cache file holds the first part, as left by a paused download (DeviceUpdater's download directory)
        final Path downloadDirectory = Files.createDirectories(home.resolve("cache").resolve(productId));
        final byte[] served = Files.readAllBytes(productFolder(productId).resolve(file.getFileName()));
        // Half the length, rounded down: a 1001-byte file gives offset 500, and the cache file
        // then holds bytes 0 to 499.
        final int offset = served.length / 2;
        // The partial file is written at the path the task downloads to, so the task finds the
        // first part already there.
        Files.write(downloadDirectory.resolve(file.getFileName()), Arrays.copyOf(served, offset));

        // as DownloadService.createTask builds the task for a download stopped after `offset` bytes
        final DownloadFileTask task = new DownloadFileTask(file, downloadDirectory, gateway, offset);
        task.setLocale(sessionModel.getLocale());
        task.setContentType(DI.getInstance(ConfigurationModel.class).getContentType());
        task.setTextLengthLimit(45);
        // The progress total is the full file size, not just the remaining half.
        task.setProgressTracker(new TaskProgress(ActionStatus.DOWNLOAD, file.getFileSize()));
        // The task runs on its own thread, while task.get waits for its result up to the timeout.
        final Thread worker = new Thread(task, "resumed-download");
        worker.start();
        final DownloadResult result = task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        assertTrue(result.success, "size on disk equals the listed fileSize");
        assertEquals(downloadDirectory.resolve(file.getFileName()), result.path);
        // A matching MD5 and identical bytes show that the first half was kept and the second half
        // appended at the right place.
        assertEquals(file.getMd5Checksum(), FileUtils.calculateChecksum(result.path.toFile()));
        assertArrayEquals(served, Files.readAllBytes(result.path));
    }

    @Test
    void unknownSessionIsRefusedWith401() {
        // A session key the server has never issued.
        sessionModel.setCurrentSession("no-such-session");

        final CompletableFuture<List<Product>> products = DI.getInstance(ComandDataUpdateService.class).getProducts();

        final DeviceConnectException refused = assertThrows(DeviceConnectException.class, products::join);
        // The server's 401 arrives as the cause of DeviceConnectException, and the program maps it
        // to ErrorCode.UNEXPECTED.
        assertEquals(401, assertInstanceOf(ApiException.class, refused.getCause()).getCode());
        assertEquals(ErrorCode.UNEXPECTED, refused.getErrorCode());
    }

    /** As LoginPresenter.autoLogin: a valid answer's session id becomes the current session. */
    private void login() throws Exception {
        final LoginResponse response = DI.getInstance(LoginService.class).login().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // The message supplier runs only on failure and shows the server's error text.
        assertTrue(response.isSessionValid(), () -> "refused: " + response.getErrorMessage());
        sessionModel.setCurrentSession(response.getSessionId());
    }

    /**
     * A product is any folder under products that holds a product.properties; other folders are
     * ignored.
     */
    private static Set<String> productIdsOnServer() throws IOException {
        try (Stream<Path> folders = Files.list(DATA.resolve("products"))) {
            return folders.filter(folder -> Files.isRegularFile(folder.resolve("product.properties")))
                    .map(ServerCallsTest::productId)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Matches on the id read from product.properties, not on the folder name; with no match,
     * orElseThrow throws NoSuchElementException.
     */
    private static Path productFolder(String productId) throws IOException {
        try (Stream<Path> folders = Files.list(DATA.resolve("products"))) {
            return folders.filter(folder -> Files.isRegularFile(folder.resolve("product.properties")))
                    .filter(folder -> productId.equals(productId(folder)))
                    .findFirst().orElseThrow();
        }
    }

    /**
     * Every regular file in the product folder except product.properties is expected in the file
     * list; sub-folders are left out.
     */
    private static Set<String> fileNamesOnServer(String productId) throws IOException {
        try (Stream<Path> files = Files.list(productFolder(productId))) {
            return files.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(name -> !name.equals("product.properties"))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Uses the id property and falls back to the folder name when it is missing; a folder
     * A2139069500 without id= gives "A2139069500". Both values are trimmed.
     */
    private static String productId(Path folder) {
        final Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(folder.resolve("product.properties"))) {
            properties.load(reader);
        } catch (IOException e) {
            // Rethrown unchecked so this method can be called from inside the stream lambdas
            // above.
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("id", folder.getFileName().toString()).trim();
    }
}
