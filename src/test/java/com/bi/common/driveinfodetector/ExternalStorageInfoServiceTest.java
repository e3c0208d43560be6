/*
 * Checks that ExternalStorageInfoService, with its folder property pointing at a temporary
 * directory, reports a subfolder created there as a storage and drops it once the subfolder is
 * deleted. The property is set before startService, and the service's list is then polled through
 * waitFor until the expected state shows or five seconds pass. tearDown stops the service and
 * clears the property so no later test sees this folder.
 */
package com.bi.common.driveinfodetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalStorageInfoServiceTest {

    @TempDir
    Path storagesFolder;

    private final ExternalStorageInfoService service = new ExternalStorageInfoService();

    @AfterEach
    void tearDown() {
        service.shutdownService();
        System.clearProperty(ExternalStorageInfoService.FOLDER_PROPERTY);
    }

    @Test
    void folderStorageComesAndGoes() throws Exception {
        System.setProperty(ExternalStorageInfoService.FOLDER_PROPERTY, storagesFolder.toString());
        service.setPollingInterval(20);
        service.startService();
        // The folder is created only after startService, so the storage has to be picked up while
        // the service runs.
        final Path stick = Files.createDirectory(storagesFolder.resolve("STICK"));

        final List<ExternalStorageInfo> mounted = waitFor(list -> list.size() == 1);
        final ExternalStorageInfo info = mounted.get(0);
        assertEquals(stick, info.getPath());
        assertEquals("STICK", info.getName());
        // The expected type comes from the same FileStore query, so the check holds whatever file
        // system the temporary folder lies on.
        assertEquals(Files.getFileStore(stick).type(), info.getFileSystemType());
        assertTrue(info.isWritable());
        assertTrue(info.isPresent());

        Files.delete(stick);
        waitFor(List::isEmpty);
    }

    private List<ExternalStorageInfo> waitFor(final Predicate<List<ExternalStorageInfo>> condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5000;
        // Each check works on a copy of the list, so the predicate and the returned value see one
        // state even if the service changes its list meanwhile.
        List<ExternalStorageInfo> snapshot = new ArrayList<>(service.getExternalStorageInfoList());
        while (!condition.test(snapshot) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            snapshot = new ArrayList<>(service.getExternalStorageInfoList());
        }
        // The condition is tested once more after the loop, so a timeout fails here with the last
        // snapshot in the message; 5000 ms with 20 ms sleeps allows about 250 polls.
        assertTrue(condition.test(snapshot), "storages: " + snapshot);
        return snapshot;
    }
}
