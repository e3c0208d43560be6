package com.bi.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * File helpers (not to be confused with commons-io's FileUtils).
 */
public final class FileUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    private FileUtils() {
    }

    /**
     * MD5 of the file's content as lower-case hex, the form the server sends.
     */
    public static String calculateChecksum(final File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reads the stream to its end. Only this method's own file stream is closed.
            return DigestUtils.md5Hex(in);
        }
    }

    /**
     * Copies in to target (parent folders are created, options as for
     * {@link Files#newOutputStream(Path, OpenOption...)}, e.g. APPEND when resuming). After each
     * buffer written, progress receives (alreadyLoaded + bytes written so far, total).
     *
     * @param cancelled polled before each buffer is written
     * @throws CancellationException when cancelled; the file then holds exactly the bytes last
     *                               reported, so a later request can resume from that offset
     */
    public static void cancelableWriteStreamToFileWithProgressAndBufferSize(final InputStream in, final long alreadyLoaded,
            final long total, final Path target, final OpenOption[] options, final BiConsumer<Long, Long> progress,
            final BooleanSupplier cancelled) throws IOException {
        // toAbsolutePath gives a relative name like "a.bin" a parent, so its folder is created as
        // well.
        final Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        final byte[] buffer = new byte[BUFFER_SIZE];
        // Progress counts from alreadyLoaded. Whether the file is appended or overwritten depends
        // only on options; no options means create or truncate.
        long written = alreadyLoaded;
        try (OutputStream out = Files.newOutputStream(target, options)) {
            int read;
            // in is not closed here; the caller keeps ownership of it.
            while ((read = in.read(buffer)) != -1) {
                // Checked after reading but before writing, so the buffer just read is dropped.
                // The file then ends at the last value passed to progress.
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException("writing " + target + " cancelled after " + written + " bytes");
                }
                out.write(buffer, 0, read);
                written += read;
                progress.accept(written, total);
            }
        }
    }
}
