/*
 * Covers two FileUtils operations. calculateChecksum is expected to give lower-case hex MD5. The
 * cancelable stream-to-file writer, on cancel, throws CancellationException and leaves the partly
 * written file at the size it last reported.
 */
package com.bi.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path tempDir;

    @Test
    void checksumIsLowerCaseHexMd5() throws IOException {
        final Path file = Files.write(tempDir.resolve("hello.txt"), "hello".getBytes(StandardCharsets.US_ASCII));

        assertEquals("5d41402abc4b2a76b9719d911017c592", FileUtils.calculateChecksum(file.toFile()));
    }

    @Test
    void cancelThrowsAndKeepsThePartialFileWithTheReportedOffset() throws IOException {
        final long offset = 100;
        final Path target = tempDir.resolve("sub/part.bin");
        Files.createDirectories(target.getParent());
        // The target already holds offset bytes, and APPEND makes the writer continue after them,
        // as when resuming a transfer.
        Files.write(target, new byte[(int) offset]);
        final byte[] rest = new byte[1024 * 1024];
        // total is 100 + 1048576 = 1048676 bytes, the maximum the writer is expected to report
        // against.
        final long total = offset + rest.length;
        final List<long[]> reports = new ArrayList<>();

        // The cancel check turns true as soon as any progress has been reported, so the test
        // expects the write to stop well before the megabyte is done.
        assertThrows(CancellationException.class, () -> FileUtils.cancelableWriteStreamToFileWithProgressAndBufferSize(
                new ByteArrayInputStream(rest), offset, total, target, new OpenOption[] {StandardOpenOption.APPEND},
                (done, max) -> reports.add(new long[] {done, max}), () -> !reports.isEmpty()));

        assertFalse(reports.isEmpty());
        final long reported = reports.get(reports.size() - 1)[0];
        // The last report must lie strictly between offset and total, which shows that bytes were
        // appended and that the cancel cut in before the end.
        assertTrue(reported > offset && reported < total, "reported " + reported);
        assertEquals(total, reports.get(0)[1]);
        // The file on disk must match the last reported count, so that count is a usable offset
        // for continuing.
        assertEquals(reported, Files.size(target));
    }
}
