package com.bi.downloadmanager.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The space rule of the device check: free space in the local cache, total size of the device.
 */
class SpaceRequiredCheckTest {

    @TempDir
    Path localCache;
    @TempDir
    Path device;

    @Test
    void spaceIsEnoughOnlyWhenTheCacheHasTheFreeSpaceAndTheDeviceTheSize() throws Exception {
        // Both figures come from the cache's store. The middle case assumes the device folder lies
        // on the same store.
        final FileStore store = Files.getFileStore(localCache);
        final long free = store.getUsableSpace();
        final long total = store.getTotalSpace();

        // 1 MiB is assumed to fit on any test machine.
        assertEquals(List.of(true, true, true), verdict(1024 * 1024));
        // more than the free space of the cache, less than the size of the device
        assertEquals(List.of(false, true, false), verdict(free + (total - free) / 2));
        assertEquals(List.of(false, false, false), verdict(total + 1));
    }

    /** download, device, both - as ExternalStoragesPresenter builds the check. */
    private List<Boolean> verdict(final long requiredSize) {
        final SpaceRequiredCheck check = new SpaceRequiredCheck(requiredSize, localCache, device);
        return List.of(check.hasEnoughSpaceForDownload(), check.hasEnoughSpaceForUpdateToDevice(), check.hasEnoughSpace());
    }
}
