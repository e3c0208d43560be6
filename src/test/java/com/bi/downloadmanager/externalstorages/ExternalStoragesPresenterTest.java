/*
 * Starts a logged-in program against a local HTTP server, loads the test product, and builds the
 * devices screen and the update screen as the app does. Tests drive the device table by selecting
 * a row and firing a mouse press on the FX thread. They cover how a detected device is listed and
 * accepted, and a list change while the FX thread is blocked. They cover three reasons for
 * rejecting a device. They also cover an interrupted update found through the marker the journal
 * writes: it is offered in a dialog, resumed with yes, and reuses valid files, which EARLIER
 * timestamps show. Finally, no product is resumed when a device's marker file is empty.
 */
package com.bi.downloadmanager.externalstorages;

import static com.bi.downloadmanager.DeviceTestSupport.PRODUCT_DATA;
import static com.bi.downloadmanager.DeviceTestSupport.PRODUCT_ID;
import static com.bi.downloadmanager.AppStartHarness.await;
import static com.bi.downloadmanager.AppStartHarness.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.common.driveinfodetector.ExternalStorageInfoService;
import com.bi.common.update.ActionStatus;
import com.bi.common.utils.DI;
import com.bi.common.utils.FileUtils;
import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.DeviceTestSupport;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.download.DeviceUpdater;
import com.bi.downloadmanager.download.DownloadView;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.system.ExternalDevicesModel;
import com.bi.downloadmanager.update.ProductUpdateJournalService;
import com.bi.downloadmanager.utils.Messages;
import com.bi.downloadmanager.utils.NavigationService;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.bi.overlaydialog.OverlayDialogViewModel;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.model.Product;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device list and the device check of the devices screen, and an
 * interrupted update found on the device, resumed through the update screen.
 */
class ExternalStoragesPresenterTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources");
    /**
     * A fixed modification time set on files placed before a test; a file that still has it
     * afterwards was not written again.
     */
    private static final FileTime EARLIER = FileTime.fromMillis(1_000_000_000_000L);

    @TempDir
    Path home;
    @TempDir
    Path storages;

    private HttpServer server;
    private Path localCache;
    private Product product;
    /**
     * Set by showDevicesScreen; each test must call that before touching the table.
     */
    private ExternalStoragesPresenter presenter;

    @BeforeAll
    static void startFx() {
        AppStartHarness.startToolkit();
    }

    @BeforeEach
    void startProgram() throws Exception {
        server = DeviceTestSupport.startServer(home);
        localCache = DeviceTestSupport.startProgram(home, server, storages);
        DeviceTestSupport.login();
        product = DeviceTestSupport.product(PRODUCT_ID);
    }

    @AfterEach
    void stopProgram() {
        DeviceTestSupport.stopProgram(server);
    }

    @Test
    void detectedDeviceIsListedAndAcceptedForTheSelectedProduct() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        showDevicesScreen();

        await("device listed", () -> presenter.deviceTableView.getItems().size() == 1, 10000);
        // Column 0 shows the name with the path in brackets and a trailing space, column 1 the
        // file system type of the real store, and column 3 the localized yes; column 2 is not
        // checked.
        assertEquals(List.of("STICK (" + stick + ") ", Files.getFileStore(stick).type(), BUNDLE.getString("app.message.yes")), onFx(() -> List.of(
                presenter.deviceTableView.getColumns().get(0).getCellData(0),
                presenter.deviceTableView.getColumns().get(1).getCellData(0),
                presenter.deviceTableView.getColumns().get(3).getCellData(0))));

        selectProduct();
        // The product is selected before the press, so the device check runs against that product.
        press(onFx(() -> presenter.deviceTableView.getItems().get(0)));

        // An empty message and an enabled select button together mean the device was accepted.
        assertEquals("", onFx(() -> presenter.deviceMessageLabel.getText()));
        assertFalse(onFx(() -> presenter.moreDeviceButton.isDisable()), "select button enabled");
    }

    @Test
    void aDeviceAddedWhileAnotherIsRemovedBeforeTheListIsUpdatedIsListed() throws Exception {
        final Path first = Files.createDirectory(storages.resolve("A"));
        showDevicesScreen();
        await("first device listed", () -> presenter.deviceTableView.getItems().size() == 1, 10000);

        // the FX thread is busy while the polling thread sees B come and A go
        final List<ExternalStorageInfo> polled = DI.getInstance(ExternalStorageInfoService.class).getExternalStorageInfoList();
        final CountDownLatch busy = new CountDownLatch(1);
        // Blocks the FX thread until the latch opens, so the presenter cannot apply B's arrival
        // before A is gone; both changes reach it only afterwards.
        Platform.runLater(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The latch is released in finally, so a failed awaitPolled cannot leave the FX thread
        // blocked and hang later onFx calls.
        try {
            Files.createDirectory(storages.resolve("B"));
            awaitPolled(polled, 2);
            Files.delete(first);
            awaitPolled(polled, 1);
        } finally {
            busy.countDown();
        }
        // Only B may remain; A must be dropped and B must not be lost while both changes were
        // pending.
        await("B listed", () -> presenter.deviceTableView.getItems().stream()
                .map(ExternalStorageInfo::getName).collect(Collectors.toList()).equals(List.of("B")), 10000);
    }

    @Test
    void rejectedDevicesShowTheReasonAndKeepTheSelectButtonDisabled() throws Exception {
        showDevicesScreen();
        selectProduct();
        // Built through the package-private constructor and added straight to the model, so no
        // real read-only or ntfs storage is needed.
        final ExternalStorageInfo readOnly = storage("RO", storages.resolve("RO"), "ext4", false);
        final ExternalStorageInfo otherFileSystem = storage("WIN", storages.resolve("WIN"), "ntfs", true);
        // Points at the home directory, so the device is rejected because it holds the program's
        // data.
        final ExternalStorageInfo holdingTheCache = storage("HOME", home, "ext4", true);
        onFx(() -> {
            final ExternalDevicesModel devices = DI.getInstance(ExternalDevicesModel.class);
            devices.addExternalDevice(readOnly);
            devices.addExternalDevice(otherFileSystem);
            devices.addExternalDevice(holdingTheCache);
            return null;
        });

        // Each rejection shows its own message and leaves the select button disabled.
        assertRejected(readOnly, Messages.getString(BUNDLE, "card.msg.not_writable"));
        assertRejected(otherFileSystem,
                Messages.getString(BUNDLE, "card.msg.device_format_not_allowed", product.getFileSystemTypesAsString()));
        assertRejected(holdingTheCache, BUNDLE.getString("settings.writeAccessDenied.message"));
    }

    @Test
    void interruptedUpdateOnTheDeviceIsOfferedAndResumedReusingValidFiles() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        final Path cached = Files.createDirectories(localCache.resolve(PRODUCT_ID));
        // left by an earlier run: two files valid in the cache, one of them also on the device
        copyUnchanged("navigation.dat", cached, stick);
        copyUnchanged("release-notes.txt", cached);
        corrupt("voice_de.dat", cached);
        corrupt("release-notes.txt", stick);
        // and the marker, written by the program's journal for the product of that run
        leaveMarker(stick);
        final Path marker = stick.resolve(DI.getInstance(ConfigurationModel.class).getUpdateMarkerFile());
        assertTrue(Files.exists(marker));
        final List<ActionStatus> statuses = new CopyOnWriteArrayList<>();
        DI.getInstance(DeviceUpdater.class).actionStatusProperty()
                .addListener((observable, oldValue, newValue) -> statuses.add(newValue));

        showDevicesScreen();
        await("device listed", () -> presenter.deviceTableView.getItems().size() == 1, 10000);
        // Pressing the device finds the marker and opens the interrupted-update dialog instead of
        // accepting the device.
        press(onFx(() -> presenter.deviceTableView.getItems().get(0)));

        final NavigationService navigation = DI.getInstance(NavigationService.class);
        final OverlayDialogViewModel dialog = onFx(() -> navigation.dialogViewModelProperty().get());
        assertEquals(Messages.getString(BUNDLE, "app.message.broken_update1", PRODUCT_ID + " (NTG5|ECE|2023/1)"),
                dialog.getTitle());
        // Button 0 carries the key app.message.yes, not its translation; running its handler
        // starts the resume.
        assertEquals("app.message.yes", dialog.getButtons().get(0).getText());
        onFx(() -> {
            dialog.getButtons().get(0).getHandler().run();
            return null;
        });

        await("update ended, statuses " + statuses, () -> statuses.contains(ActionStatus.FINISHED)
                || statuses.contains(ActionStatus.ERROR) || statuses.contains(ActionStatus.COPY_RETRY_ERROR), 60000);
        // The first status recorded after the listener was added is BROKEN_UPDATE, and the resumed
        // run ends FINISHED.
        assertEquals(ActionStatus.BROKEN_UPDATE, statuses.get(0), "statuses " + statuses);
        assertEquals(ActionStatus.FINISHED, statuses.get(statuses.size() - 1), "statuses " + statuses);
        // Resuming stores the marker's product as the broken product and STICK as the device
        // directory.
        assertEquals(PRODUCT_ID, DI.getInstance(SettingsModel.class).brokenProductProperty().get().getId());
        assertEquals(stick, DI.getInstance(ExternalDeviceModel.class).deviceDirectoryProperty().get());
        // After the resume all three files match PRODUCT_DATA in both places, so the corrupt
        // copies were replaced.
        for (final String name : List.of("navigation.dat", "release-notes.txt", "voice_de.dat")) {
            final String md5 = FileUtils.calculateChecksum(PRODUCT_DATA.resolve(name).toFile());
            assertEquals(md5, FileUtils.calculateChecksum(cached.resolve(name).toFile()), "cached " + name);
            assertEquals(md5, FileUtils.calculateChecksum(stick.resolve(name).toFile()), "on device " + name);
        }
        // The unchanged EARLIER times prove valid files were reused rather than downloaded or
        // copied again.
        assertEquals(EARLIER, Files.getLastModifiedTime(cached.resolve("navigation.dat")), "valid cached file not downloaded again");
        assertEquals(EARLIER, Files.getLastModifiedTime(cached.resolve("release-notes.txt")), "valid cached file not downloaded again");
        assertEquals(EARLIER, Files.getLastModifiedTime(stick.resolve("navigation.dat")), "valid device file not copied again");
        assertFalse(Files.exists(marker), "marker removed at the end");
    }

    @Test
    void markerThatCannotBeReadResumesNoProductOfAnEarlierDevice() throws Exception {
        final Path stick = Files.createDirectory(storages.resolve("STICK"));
        final Path card = Files.createDirectory(storages.resolve("CARD"));
        leaveMarker(stick);
        // An empty file at the marker path, so a marker exists but has nothing to read.
        Files.writeString(card.resolve(DI.getInstance(ConfigurationModel.class).getUpdateMarkerFile()), "");
        showDevicesScreen();
        await("devices listed", () -> presenter.deviceTableView.getItems().size() == 2, 10000);

        answerBrokenUpdateDialog(stick, 1);
        answerBrokenUpdateDialog(card, 0);

        assertNull(onFx(() -> DI.getInstance(SettingsModel.class).brokenProductProperty().get()), "no update resumed");
    }

    /** The marker the program's journal writes for the selected product. */
    private void leaveMarker(final Path device) throws Exception {
        // The product is selected first because the marker records the selected product; the
        // journal needs its device directory before creating and saving the marker.
        onFx(() -> {
            DI.getInstance(SettingsModel.class).setSelectedProduct(product);
            final ProductUpdateJournalService journal = DI.getInstance(ProductUpdateJournalService.class);
            journal.setDeviceDir(device);
            journal.createMarker();
            journal.saveMarker();
            return null;
        });
    }

    /** Presses the device, then the button (0 yes, 1 no) of the interrupted-update dialog it opens. */
    private void answerBrokenUpdateDialog(final Path device, final int button) throws Exception {
        // Finds the row by path; orElseThrow fails the test if the device is not listed.
        press(onFx(() -> presenter.deviceTableView.getItems().stream()
                .filter(storage -> storage.getPath().equals(device)).findFirst().orElseThrow()));
        onFx(() -> {
            // Assumes the press opened a dialog; the index selects which button's handler runs.
            DI.getInstance(NavigationService.class).dialogViewModelProperty().get().getButtons().get(button).getHandler().run();
            return null;
        });
    }

    /** The devices screen and the update screen, built and registered as ProductsPresenter does. */
    private void showDevicesScreen() throws Exception {
        // Both views are built and registered, but only the devices screen is shown; the update
        // screen is there to be navigated to when an update starts or resumes.
        presenter = onFx(() -> {
            final ExternalStoragesView devicesView = new ExternalStoragesView(BUNDLE);
            final DownloadView downloadView = new DownloadView(BUNDLE);
            devicesView.getView();
            downloadView.getView();
            final SubNavigationService subNavigation = DI.getInstance(SubNavigationService.class);
            subNavigation.registerView(devicesView);
            subNavigation.registerView(downloadView);
            subNavigation.navigate(devicesView);
            return (ExternalStoragesPresenter) devicesView.getPresenter();
        });
    }

    private void selectProduct() throws Exception {
        onFx(() -> {
            DI.getInstance(SettingsModel.class).setSelectedProduct(product);
            return null;
        });
    }

    /** Polls on the test thread: AppStartHarness.await evaluates on the FX thread, which the caller keeps busy. */
    private static void awaitPolled(final List<ExternalStorageInfo> polled, final int size) throws Exception {
        // Checks at most 200 times with 50 ms pauses, about 10 seconds, and then asserts so a
        // timeout fails with a message.
        for (int i = 0; i < 200 && polled.size() != size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, polled.size(), "storages seen by the polling thread");
    }

    /** A mouse press on the table row of the device. */
    private void press(final ExternalStorageInfo device) throws Exception {
        onFx(() -> {
            // The row is selected first because the press is fired on the table itself at 0,0 and
            // carries no row of its own.
            presenter.deviceTableView.getSelectionModel().select(device);
            // A primary-button press with click count 1 and the primary button marked down, as a
            // real click would send.
            presenter.deviceTableView.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    private void assertRejected(final ExternalStorageInfo device, final String message) throws Exception {
        press(device);
        assertEquals(message, onFx(() -> presenter.deviceMessageLabel.getText()), device.getName());
        assertTrue(onFx(() -> presenter.moreDeviceButton.isDisable()), device.getName());
    }

    /** A storage as the polling service reports it (its constructor is package-private). */
    private static ExternalStorageInfo storage(final String name, final Path path, final String type, final boolean writable)
            throws Exception {
        // Parameters in order: name, path, file system type, writable, a flag always passed true
        // here, and a size text.
        final Constructor<ExternalStorageInfo> constructor = ExternalStorageInfo.class.getDeclaredConstructor(
                String.class, Path.class, String.class, boolean.class, boolean.class, String.class);
        // Needed because the constructor is not public.
        constructor.setAccessible(true);
        return constructor.newInstance(name, path, type, writable, true, "1 GB");
    }

    private static void copyUnchanged(final String name, final Path... folders) throws Exception {
        for (final Path folder : folders) {
            // Files.copy returns the target path, so EARLIER is set on the copy, never on
            // PRODUCT_DATA.
            Files.setLastModifiedTime(Files.copy(PRODUCT_DATA.resolve(name), folder.resolve(name)), EARLIER);
        }
    }

    private static void corrupt(final String name, final Path folder) throws Exception {
        // Writes zero bytes of the same length as the original, so a size check passes while the
        // checksum differs.
        Files.write(folder.resolve(name), new byte[(int) Files.size(PRODUCT_DATA.resolve(name))]);
    }
}
