/*
 * Checks that CopyFileTask copies a cached file into a device folder and reports success only when
 * the checksum matches the expected one. copy builds a DownloadResult for a five-byte file, runs
 * the task on the test thread, and reads its CopyResult with get. The JavaFX toolkit is started
 * once before all tests through AppStartHarness.
 */
package com.bi.common.workers.copy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.common.update.ActionStatus;
import com.bi.common.update.TaskProgress;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.AppStartHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyFileTaskTest {

    private static final byte[] CONTENT = "hello".getBytes(StandardCharsets.US_ASCII);
    /**
     * This is the lower-case hex MD5 of CONTENT, the same value FileUtilsTest expects for these
     * bytes.
     */
    private static final String CONTENT_MD5 = "5d41402abc4b2a76b9719d911017c592";

    @TempDir
    Path tempDir;

    @BeforeAll
    static void startToolkit() {
        AppStartHarness.startToolkit();
    }

    private CopyResult copy(final String expectedChecksum) throws Exception {
        final DownloadResult source = new DownloadResult();
        source.fileName = "a.bin";
        source.path = Files.write(tempDir.resolve("cache-a.bin"), CONTENT);
        source.fileSize = (long) CONTENT.length;
        source.checksum = expectedChecksum;
        // The target folder tempDir/device does not exist yet; the matching test finds the copy
        // there under source.fileName.
        final CopyFileTask task = new CopyFileTask(source, tempDir.resolve("device"));
        // The progress tracker is sized to the file's 5 bytes.
        task.setProgressTracker(new TaskProgress(ActionStatus.COPY, source.fileSize));
        task.setTextLengthLimit(45);
        // run is called directly on the test thread, so the get below returns the finished result.
        task.run();
        return task.get();
    }

    @Test
    void matchingChecksumIsSuccess() throws Exception {
        final CopyResult result = copy(CONTENT_MD5);

        final Path target = tempDir.resolve("device/a.bin");
        assertTrue(result.success);
        // result.path is the copy in the device folder, not the cache file.
        assertEquals(target, result.path);
        assertArrayEquals(CONTENT, Files.readAllBytes(target));
    }

    @Test
    void wrongExpectedChecksumIsNoSuccess() throws Exception {
        // Any expected value other than CONTENT_MD5 must make the copy count as failed.
        assertFalse(copy("00000000000000000000000000000000").success);
    }
}
