/*
 * Downloads one file over HTTP into a working directory as a JavaFX task, reporting progress and
 * allowing a stopped download to resume. call derives the file name, checks that it stays inside
 * the working directory, opens the connection through the gateway and streams the body to disk. A
 * progress consumer records the written byte count in loadedBytes. That count survives a
 * cancellation, so a task built with the resume constructor asks only for the remaining bytes and
 * appends them; success and other failures reset it to zero. setContentType and setProgressTracker
 * must be called before the task runs, because call dereferences both.
 */
package com.bi.downloadmanager.workers.download;

import com.bi.common.update.TaskProgress;
import com.bi.common.utils.FileTransferSpeed;
import com.bi.common.utils.FileUtils;
import com.bi.common.utils.StringUtils;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.system.DeviceConnectException;
import com.bi.downloadmanager.system.Gateway;

import io.swagger.client.model.DownloadFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("Duplicates") public class DownloadFileTask extends Task<DownloadResult> {
    private static final Logger logger = LogManager.getLogger(DownloadFileTask.class);
    private final DownloadFile downloadFile;
    private final Path workingDir;
    private final Gateway gateway;
    private Locale locale;
    private String contentType;
    private TaskProgress progress;
    private HttpURLConnection connection;
    /**
     * Offset of bytes already on disk: the start point for a resumed download, updated as bytes
     * are written, and read back through getLoadedBytes.
     */
    private long loadedBytes = 0;
    /**
     * Length limit given to the display-name formatter; DownloadService replaces this default of
     * 60 with 45.
     */
    private int textLengthLimit = 60;

    public DownloadFileTask(final DownloadFile downloadFile, final Path workingDir,
                            final Gateway gateway) {
        super();
        this.downloadFile = downloadFile;
        this.workingDir = workingDir;
        this.gateway = gateway;
    }

    /**
     * A positive loadedBytes makes call request the rest of the file and append it to the existing
     * partial file.
     */
    public DownloadFileTask(final DownloadFile downloadFile, final Path workingDir, final Gateway gateway,
                            final long loadedBytes) {
        this(downloadFile, workingDir, gateway);
        this.loadedBytes = loadedBytes;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    @Override protected DownloadResult call() throws Exception {
        InputStream inputStream = null;
        connection = null;
        String fileName = null;

        try {
            final long startTime = System.nanoTime();
            fileName = downloadFile.getFileName();
            // A null or empty file name in the download record falls back to a name derived from
            // the URL.
            if (fileName == null || fileName.isEmpty()) {
                fileName = StringUtils.extractFileName(downloadFile.getUrl());
            }

            updateMessage(StringUtils.getDisplayName(fileName, downloadFile.getFileSize(), getTextLengthLimit(), "..."));

            // Checked before any connection opens, so a rejected name fails without network
            // traffic and reaches the caller as a DeviceConnectException with status 0.
            final Path targetFile = resolveInWorkingDir(fileName);
            final URL url = new URL(downloadFile.getUrl());
            connection = (HttpURLConnection) gateway.openConnection(url);

            if (!getContentType().isEmpty()) {
                connection.setRequestProperty("Content-Type", getContentType());
            }

            // A fresh download creates or overwrites the target. Example: with loadedBytes 4096
            // the request carries Range: bytes=4096- and the file is opened with APPEND only, so
            // it must already exist.
            OpenOption[] options = new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};
            if (loadedBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + loadedBytes + "-");
                options = new OpenOption[] {StandardOpenOption.APPEND};
            }

            logger.debug("url: {}", downloadFile.getUrl());

            // Reading the header fields already sends the request, so all request properties must
            // be set above this point.
            logger.debug("headers: {}", connection.getHeaderFields());

            inputStream = connection.getInputStream();

            // Writes from offset loadedBytes toward the declared size, feeding the progress
            // consumer and polling isCancelled so that a cancel stops the write.
            FileUtils.cancelableWriteStreamToFileWithProgressAndBufferSize(inputStream, loadedBytes,
                    downloadFile.getFileSize(), targetFile, options, updateProgressConsumer(), () -> isCancelled());
            progress.complete();

            // set loadedBytes to zero, otherwise the next file can use wrong loadedBytes value
            loadedBytes = 0;

            // Success requires the on-disk length to equal the declared size, including bytes
            // appended on earlier runs: for example 4096 earlier plus 5904 now matches a declared
            // 10000.
            final long realFileSize = targetFile.toFile().length();
            final DownloadResult result = new DownloadResult();
            result.checksum = downloadFile.getMd5Checksum();
            result.displayName = fileName;
            result.path = targetFile;
            result.fileSize = downloadFile.getFileSize();
            result.fileName = fileName;
            result.success = downloadFile.getFileSize().longValue() == realFileSize;

            final Duration duration = Duration.ofNanos(System.nanoTime()).minus(startTime, ChronoUnit.NANOS);
            final FileTransferSpeed fileTransfer = new FileTransferSpeed(realFileSize, duration).invoke();
            final double transferSpeed = fileTransfer.getTransferSpeed();
            final String formattedDuration = fileTransfer.getDurationHMS();
            final NumberFormat globalFormat = NumberFormat.getNumberInstance();
            globalFormat.setMaximumFractionDigits(5);

            logger.debug("downloadFile: {}, " + "file size:{} = {} " + "duration:{}, " + "speed:{} MB/s",
                    result.fileName, StringUtils.formatFileSize(downloadFile.getFileSize().longValue()),
                    StringUtils.formatFileSize(realFileSize), formattedDuration, globalFormat.format(transferSpeed));

            return result;
        } catch (final Exception e) {
            // Stays 0 when no connection was opened or the response code itself cannot be read.
            int statusCode = 0;
            try {
                statusCode = Objects.nonNull(connection) ? connection.getResponseCode() : 0;
            } catch (final IOException ex) {
                logger.error(ex);
            }
            // A cancel rethrows the original exception and keeps loadedBytes, so the service can
            // save it and resume later.
            if (isCancelled()) {
                logger.error("download file {} canceled", fileName, e);
                throw e;
            }
            // Any other failure drops the offset so the next attempt starts from byte 0, and wraps
            // the cause together with the HTTP status.
            loadedBytes = 0;

            DeviceConnectException deviceConnectException = new DeviceConnectException(e, statusCode);
            logger.error("error during download file {}, status: {}, code: {}", fileName,
                    deviceConnectException.getStatusCode(), deviceConnectException.getErrorCode(), e);
            throw deviceConnectException;
        } finally {
            // Runs on success, failure and cancel: the stream is closed first, then the connection
            // is disconnected.
            if (Objects.nonNull(inputStream)) inputStream.close();

            closeConnection();
        }
    }

    /**
     * Rejects names that, once normalized against the absolute working directory, leave it or name
     * the directory itself: "../x" and "." throw IOException, while "a/b.zip" passes. The returned
     * path is resolved against workingDir as given.
     */
    private Path resolveInWorkingDir(final String fileName) throws IOException {
        final Path base = workingDir.toAbsolutePath().normalize();
        final Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("invalid file name: " + fileName);
        }
        return workingDir.resolve(fileName);
    }

    /**
     * Each callback stores the written count in loadedBytes, then forwards it to the TaskProgress
     * tracker and to the task's own progress property.
     */
    private BiConsumer<Long, Long> updateProgressConsumer() {
        return (progress, max) -> {
            loadedBytes = progress;
            this.progress.updateProgress(progress, max);
            updateProgress(progress.longValue(), max.longValue());
        };
    }

    public int getTextLengthLimit() {
        return textLengthLimit;
    }

    public void setTextLengthLimit(final int textLengthLimit) {
        this.textLengthLimit = textLengthLimit;
    }

    public void setProgressTracker(final TaskProgress progress) {
        this.progress = progress;
    }

    public long getLoadedBytes() {
        return loadedBytes;
    }

    /**
     * Public so the owning service can disconnect from outside the task; it does nothing before a
     * connection exists.
     */
    public void closeConnection() {
        if (Objects.nonNull(connection)) {
            connection.disconnect();
            logger.debug("connection to {} is closed.", connection.getURL());
        }
    }

}
