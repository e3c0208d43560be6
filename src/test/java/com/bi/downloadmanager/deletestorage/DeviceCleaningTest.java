/*
 * Sets up a started program against a local HTTP server and a device directory STICK, then checks
 * the screen for a device that already holds entries. STICK gets regular entries, a hidden file, a
 * system folder and the update marker. The setup builds the three screens on the FX thread,
 * registers them with the sub-navigation service, shows the device list and locks navigation. Each
 * test then navigates to the not-empty screen and presses one button. Yes must delete only the
 * listed entries. No must return to the device list, deselect the device, unlock navigation and
 * keep every entry.
 */
package com.bi.downloadmanager.deletestorage;

import static com.bi.downloadmanager.AppStartHarness.await;
import static com.bi.downloadmanager.AppStartHarness.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.DeviceTestSupport;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.externalstorages.ExternalStoragesView;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.system.ExternalDeviceService;
import com.bi.downloadmanager.system.ExternalDevicesModel;
import com.bi.downloadmanager.utils.SubNavigationService;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A device holding other entries is shown with them; yes deletes them, no goes back to
 * the device list.
 */
class DeviceCleaningTest {

    /**
     * Loaded once for the class and passed to every view built in the setup.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources");

    @TempDir
    Path home;
    /**
     * Subdirectories created here are reported as devices; the setup relies on this when it waits
     * for exactly one detected device after creating STICK.
     */
    @TempDir
    Path storages;

    private HttpServer server;
    private Path stick;
    /**
     * Read from the configuration once the program has started; the marker is one of the entries
     * the yes test expects to survive.
     */
    private String marker;
    private SubNavigationService subNavigation;
    private DeviceNotEmptyPresenter notEmptyPresenter;
    private DeleteStoragePresenter deletePresenter;

    @BeforeAll
    static void startFx() {
        AppStartHarness.startToolkit();
    }

    @BeforeEach
    void deviceWithEntriesSelected() throws Exception {
        // Created before the program starts; any second directory under storages would make the
        // one-device wait below time out.
        stick = Files.createDirectory(storages.resolve("STICK"));
        server = DeviceTestSupport.startServer(home);
        DeviceTestSupport.startProgram(home, server, storages);
        marker = DI.getInstance(ConfigurationModel.class).getUpdateMarkerFile();
        // map.dat and the Old tree are the entries expected to be listed and deleted; .hidden,
        // System Volume Information and the marker are expected to stay.
        Files.writeString(stick.resolve("map.dat"), "old map");
        Files.createDirectories(stick.resolve("Old/sub"));
        Files.writeString(stick.resolve("Old/sub/x.bin"), "x");
        Files.writeString(stick.resolve(".hidden"), "kept");
        Files.createDirectory(stick.resolve("System Volume Information"));
        Files.writeString(stick.resolve(marker), "{}");

        // the device as detected and selected on the devices screen; the screens built as
        // ProductsPresenter does
        final ExternalDevicesModel devices = DI.getInstance(ExternalDevicesModel.class);
        DI.getInstance(ExternalDeviceService.class);
        // Waits up to 10000 ms for exactly one device in the model before the FX block reads it
        // with get(0).
        await("device detected", () -> devices.getExternalDevices().size() == 1, 10000);
        subNavigation = DI.getInstance(SubNavigationService.class);
        onFx(() -> {
            DI.getInstance(ExternalDeviceService.class).setSelectedDevice(devices.getExternalDevices().get(0));
            final ExternalStoragesView devicesView = new ExternalStoragesView(BUNDLE);
            final DeviceNotEmptyView notEmptyView = new DeviceNotEmptyView(BUNDLE);
            final DeleteStorageView deleteView = new DeleteStorageView(BUNDLE);
            for (final var view : List.of(devicesView, notEmptyView, deleteView)) {
                // The view is built before it is registered, so getPresenter below returns a
                // presenter for each of the three screens.
                view.getView();
                subNavigation.registerView(view);
            }
            notEmptyPresenter = (DeviceNotEmptyPresenter) notEmptyView.getPresenter();
            deletePresenter = (DeleteStoragePresenter) deleteView.getPresenter();
            subNavigation.navigate(devicesView);
            // Navigation is locked after the device list is shown; the no test checks that
            // pressing no unlocks it.
            subNavigation.lockNavigation();
            return null;
        });
        // Precondition for both tests: the device holds entries that are not allowed, so the
        // not-empty screen has something to list.
        assertTrue(DI.getInstance(ExternalDeviceService.class).hasNotAllowedFiles(stick));
    }

    @AfterEach
    void stopProgram() {
        DeviceTestSupport.stopProgram(server);
    }

    @Test
    void entriesAreListedAndDeletedOnYes() throws Exception {
        onFx(() -> {
            subNavigation.navigate(DeviceNotEmptyView.class);
            return null;
        });
        // Exactly two items are expected: the hidden file, the system folder and the marker are
        // not listed, and the nested x.bin appears only through its folder Old.
        await("entries listed", () -> notEmptyPresenter.filesListView.getItems().size() == 2, 10000);
        // The list is copied on the FX thread, and the order is fixed: the folder Old comes before
        // the file map.dat.
        assertEquals(List.of(stick.resolve("Old"), stick.resolve("map.dat")),
                onFx(() -> List.copyOf(notEmptyPresenter.filesListView.getItems())));

        onFx(() -> {
            notEmptyPresenter.confirmYesButton.fire();
            return null;
        });
        // Deletion counts as done once the percent label reads exactly "100 %".
        await("deleted", () -> "100 %".equals(deletePresenter.deletePercent.getText()), 10000);

        // Only the three kept entries remain, so deleting Old also removed its nested sub folder
        // and file.
        assertEquals(Set.of(".hidden", "System Volume Information", marker), entries());
        assertFalse(DI.getInstance(ExternalDeviceService.class).hasNotAllowedFiles(stick));
        // A hidden message label means the delete screen reported no error.
        assertFalse(onFx(() -> deletePresenter.deleteMessageLabel.isVisible()), "no delete error shown");
    }

    @Test
    void noKeepsTheEntriesAndGoesBackToTheDeviceList() throws Exception {
        onFx(() -> {
            subNavigation.navigate(DeviceNotEmptyView.class);
            notEmptyPresenter.confirmNoButton.fire();
            return null;
        });

        // The no button must bring back the device list registered in the setup, not just leave
        // the not-empty screen.
        assertEquals(ExternalStoragesView.class, onFx(() -> subNavigation.currentViewProperty().get().getClass()));
        assertNull(DI.getInstance(ExternalDeviceModel.class).externalStorageInfoProperty().get(), "device deselected");
        assertFalse(subNavigation.navigationLockProperty().get(), "navigation unlocked");
        // All five top-level entries are still present after no.
        assertEquals(Set.of("map.dat", "Old", ".hidden", "System Volume Information", marker), entries());
    }

    /**
     * Names of the top-level entries of STICK only, as a set so listing order does not matter;
     * nested files are not included.
     */
    private Set<String> entries() throws Exception {
        try (Stream<Path> list = Files.list(stick)) {
            return list.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
        }
    }
}
