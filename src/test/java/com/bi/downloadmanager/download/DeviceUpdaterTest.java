/*
 * Runs downloads and device copies of the test product against a local HTTP server, with a
 * logged-in program started fresh for each test. A listener records every status the DeviceUpdater
 * reports. awaitEnd waits for any final status, and the last recorded status is taken as the
 * outcome. One test drives the whole update by showing the DownloadView. The other tests call the
 * updater directly: reset, updateDownloadDirectory, then a start method. The checks cover
 * checksums in the cache and on the device, the update marker while copying and after, retries of
 * a corrupt download, cache-based updates and restores.
 */
package com.bi.downloadmanager.download;

import static com.bi.downloadmanager.DeviceTestSupport.PRODUCT_DATA;
import static com.bi.downloadmanager.DeviceTestSupport.PRODUCT_ID;
import static com.bi.downloadmanager.AppStartHarness.await;
import static com.bi.downloadmanager.AppStartHarness.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.common.update.ActionStatus;
import com.bi.common.utils.DI;
import com.bi.common.utils.FileUtils;
import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.DeviceTestSupport;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.system.ExternalDevicesModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.model.DownloadFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloading a product into the local cache and copying it onto the device, against the
 * server stand-in, with the program wired as at start.
 */
class DeviceUpdaterTest {

    /**
     * Loaded once for the class; the first test compares the status label against its FINISHED
     * text.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources");

    @TempDir
    Path home;
    @TempDir
    Path storages;

    private HttpServer server;
    private Path localCache;
    private DeviceUpdater updater;
    /**
     * A copy-on-write list because the listener appends while the list is also read: by the test
     * thread, and by the await condition in awaitEnd.
     */
    private final List<ActionStatus> statuses = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startFx() {
        AppStartHarness.startToolkit();
    }

    @BeforeEach
    void startProgram() throws Exception {
        server = DeviceTestSupport.startServer(home);
        // The returned local cache directory is where the downloaded product is expected under a
        // folder named PRODUCT_ID.
        localCache = DeviceTestSupport.startProgram(home, server, storages);
        DeviceTestSupport.login();
        updater = DI.getInstance(DeviceUpdater.class);
        // Records every status change in order; awaitEnd and the final assertions work only from
        // this list.
        updater.actionStatusProperty().addListener((observable, oldValue, newValue) -> statuses.add(newValue));
    }

    @AfterEach
    void stopProgram() {
        DeviceTestSupport.stopProgram(server);
    }

    @Test
    void updateViewDownloadsChecksAndCopiesTheProductOntoTheDevice() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        final Path marker = stick.resolve(DI.getInstance(ConfigurationModel.class).getUpdateMarkerFile());
        final AtomicBoolean markerWhileCopying = new AtomicBoolean();
        // Samples the marker at the moment the status becomes COPY; together with the check after
        // the run, this shows the marker exists during copying and is gone afterwards.
        updater.actionStatusProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == ActionStatus.COPY) {
                markerWhileCopying.set(Files.exists(marker));
            }
        });
        selectProductAndDevice();

        // the view built and registered as ProductsPresenter does, then shown as
        // ExternalStoragesPresenter does for an accepted, empty device
        final DownloadView view = onFx(() -> {
            final DownloadView downloadView = new DownloadView(BUNDLE);
            downloadView.getView();
            final SubNavigationService subNavigation = DI.getInstance(SubNavigationService.class);
            subNavigation.registerView(downloadView);
            subNavigation.navigate(DownloadView.class);
            return downloadView;
        });
        awaitEnd();

        // The last status decides the outcome; the message lists every status seen, which helps
        // when an earlier ERROR precedes the end.
        assertEquals(ActionStatus.FINISHED, statuses.get(statuses.size() - 1), "statuses " + statuses);
        // Every product file except product.properties must have the same MD5 in the cache under
        // PRODUCT_ID and at the root of the device.
        for (final Path file : productFiles()) {
            final String md5 = FileUtils.calculateChecksum(file.toFile());
            final Path name = file.getFileName();
            assertEquals(md5, FileUtils.calculateChecksum(localCache.resolve(PRODUCT_ID).resolve(name).toFile()), "cached " + name);
            assertEquals(md5, FileUtils.calculateChecksum(stick.resolve(name).toFile()), "on device " + name);
        }
        assertTrue(markerWhileCopying.get(), "update marker on the device while copying");
        assertFalse(Files.exists(marker), "update marker removed at the end");
        final String cachedProductFile = DI.getInstance(ConfigurationModel.class).getCachedProductFileName();
        // The cached product file must at least name the product id.
        assertTrue(Files.readString(localCache.resolve(PRODUCT_ID).resolve(cachedProductFile)).contains(PRODUCT_ID));

        final DownloadPresenter presenter = (DownloadPresenter) view.getPresenter();
        // The progress bar at 1.0 and the status text are read on the FX thread, after the update
        // has ended.
        assertEquals(1.0, onFx(() -> presenter.totalProgressBar.getProgress()));
        assertEquals(BUNDLE.getString("FINISHED"), onFx(() -> presenter.statusTextLabel.getText()));
        assertEquals("product.update_complete",
                onFx(() -> DI.getInstance(NavigationService.class).dialogViewModelProperty().get().getTitleKey()));
    }

    @Test
    void copyWithWrongChecksumIsDownloadedAgainTwiceThenTheUpdateStopsResumable() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        selectProductAndDevice();
        // Fetched before the server file is changed, so the list carries the checksum of the
        // unchanged file.
        final ProductUpdateInfo updateInfo = fileList();
        // the server's file changes after its file list named the checksum, so every download is corrupt
        final Path served = home.resolve("server-data/products").resolve(PRODUCT_ID).resolve("navigation.dat");
        final byte[] bytes = Files.readAllBytes(served);
        // Flips the lowest bit of the first byte, so the size stays the same but every download
        // fails the checksum from the list.
        bytes[0] ^= 1;
        Files.write(served, bytes);
        final List<String> downloads = new CopyOnWriteArrayList<>();
        // Counts download messages for navigation.dat only; three are expected: the first download
        // and two more attempts.
        updater.downloadMessageProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.startsWith("navigation.dat")) {
                downloads.add(newValue);
            }
        });

        // DownloadPresenter.prepareAndStartUpdate with the local cache not in use
        onFx(() -> {
            // With the local cache off, startUpdate is the path taken, as in DownloadPresenter.
            DI.getInstance(SettingsModel.class).doUseLocalCacheProperty().set(false);
            updater.reset();
            updater.updateDownloadDirectory(PRODUCT_ID);
            updater.startUpdate(updateInfo);
            return null;
        });
        awaitEnd();

        // COPY_RETRY_ERROR is the final status once the retries are used up, and no update is left
        // in progress.
        assertEquals(ActionStatus.COPY_RETRY_ERROR, statuses.get(statuses.size() - 1), "statuses " + statuses);
        assertEquals(3, downloads.size(), "downloads of the corrupt file: " + downloads);
        assertFalse(onFx(() -> updater.isUpdateInProgress()));
        // The marker stays on the device after this failure, unlike the successful run where it is
        // removed.
        assertTrue(Files.exists(stick.resolve(DI.getInstance(ConfigurationModel.class).getUpdateMarkerFile())),
                "marker kept, so the update is offered for resuming");
    }

    @Test
    void laterUpdatesOfTheSessionRunFromTheLocalCacheAndReportAFailedRestore() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        selectProductAndDevice();
        // The first run downloads and copies, which leaves the product in the local cache for the
        // two runs after it.
        runUpdate(updater::startUpdate);

        // DownloadPresenter.prepareAndStartUpdate on later visits of the update screen, the product now cached
        Files.delete(stick.resolve("navigation.dat"));
        assertEquals(ActionStatus.FINISHED, runUpdate(updateInfo -> updater.startUpdateFromLocalCache(updateInfo, PRODUCT_ID)));
        Files.delete(stick.resolve("navigation.dat"));
        // The restore must also end FINISHED and put navigation.dat back on the device.
        assertEquals(ActionStatus.FINISHED, runUpdate(updateInfo -> updater.restoreBrokenUpdate(updateInfo, PRODUCT_ID)));
        assertTrue(Files.exists(stick.resolve("navigation.dat")));
        // a file list without files fails in the restore's background stage
        assertEquals(ActionStatus.ERROR,
                runUpdate(updateInfo -> updater.restoreBrokenUpdate(new ProductUpdateInfo(new DownloadFiles()), PRODUCT_ID)));
    }

    /** As DownloadPresenter does on entering the update screen: reset, download directory, start; returns the last status. */
    private ActionStatus runUpdate(final Consumer<ProductUpdateInfo> start) throws Exception {
        final ProductUpdateInfo updateInfo = fileList();
        // Cleared before each run because awaitEnd matches any final status in the list; a
        // FINISHED left from the previous run would end the wait at once.
        statuses.clear();
        onFx(() -> {
            updater.reset();
            updater.updateDownloadDirectory(PRODUCT_ID);
            start.accept(updateInfo);
            return null;
        });
        awaitEnd();
        // Returns the last status of this run only, since the list was cleared above.
        return statuses.get(statuses.size() - 1);
    }

    private static ProductUpdateInfo fileList() throws Exception {
        // Blocks up to 30 seconds on the future of the file list; a timeout throws and fails the
        // test.
        return DI.getInstance(ComandDataUpdateService.class).getFileListForDownload(PRODUCT_ID).get(30, TimeUnit.SECONDS);
    }

    private void selectProductAndDevice() throws Exception {
        final var product = DeviceTestSupport.product(PRODUCT_ID);
        // the device as the storage polling reports it
        final ExternalDeviceService deviceService = DI.getInstance(ExternalDeviceService.class);
        final ExternalDevicesModel devices = DI.getInstance(ExternalDevicesModel.class);
        // Waits up to 10000 ms for the single STICK directory to be reported before the FX block
        // reads it with get(0).
        await("device detected", () -> devices.getExternalDevices().size() == 1, 10000);
        onFx(() -> {
            final ExternalStorageInfo device = devices.getExternalDevices().get(0);
            // The product and the device are both set on the FX thread; the updater runs read this
            // selection.
            DI.getInstance(SettingsModel.class).setSelectedProduct(product);
            deviceService.setSelectedDevice(device);
            return null;
        });
    }

    private void awaitEnd() throws Exception {
        // The wait ends on any one of four final statuses, whether success or failure, within
        // 60000 ms; callers then judge the outcome by the last status.
        await("update ended, statuses " + statuses, () -> statuses.stream().anyMatch(status ->
                status == ActionStatus.FINISHED || status == ActionStatus.ERROR || status == ActionStatus.COPY_RETRY_ERROR
                        || status == ActionStatus.DELETE_ERROR), 60000);
    }

    /**
     * Lists only the top level of PRODUCT_DATA and skips product.properties, which the device and
     * the cache are not checked for.
     */
    private static List<Path> productFiles() throws Exception {
        try (Stream<Path> files = Files.list(PRODUCT_DATA)) {
            return files.filter(file -> !file.getFileName().toString().equals("product.properties"))
                    .collect(Collectors.toList());
        }
    }
}
