/*
 * Copies one cached file into the working directory as a JavaFX task, reporting byte progress both
 * to the task's own progress and to an optional TaskProgress tracker. call() sizes the source,
 * streams it to the target while watching isCancelled, then computes the MD5 of the written target
 * and compares it with the expected checksum. The tracker and the text limit are read inside
 * call(), so their setters take effect only if called before the task runs.
 */
package com.bi.common.workers.copy;

import com.bi.common.update.TaskProgress;
import com.bi.common.utils.FileUtils;
import com.bi.common.utils.StringUtils;
import com.bi.common.workers.download.DownloadResult;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies one file of the local cache to workingDir/&lt;fileName&gt; (usually the device root) and
 * verifies the copy's MD5 against the expected checksum. Progress counts bytes.
 */
public class CopyFileTask extends Task<CopyResult> {

    private static final Logger logger = LogManager.getLogger(CopyFileTask.class);
    private final DownloadResult copyFile;
    private final Path workingDir;
    private TaskProgress progress;
    private int textLengthLimit = 60;

    public CopyFileTask(final DownloadResult copyFile, final Path workingDir) {
        this.copyFile = copyFile;
        this.workingDir = workingDir;
    }

    /**
     * @return a result whose success is true only when the copy's MD5 equals copyFile.checksum
     * @throws Exception on I/O errors and on cancel
     */
    @Override
    protected CopyResult call() throws Exception {
        final Path source = copyFile.path;
        final Path target = workingDir.resolve(copyFile.fileName);
        // A size from the server wins; only when it is null is the source measured, e.g. a
        // 1024-byte cache file gives 1024. The result still carries the original null.
        final long fileSize = Objects.nonNull(copyFile.fileSize) ? copyFile.fileSize : Files.size(source);
        updateMessage(StringUtils.getDisplayName(copyFile.fileName, fileSize, textLengthLimit, "..."));
        logger.debug("copy {} to {}", source, target);

        // TRUNCATE_EXISTING ensures that an older, longer file at the target leaves no trailing
        // bytes behind the new content.
        final OpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE};
        try (InputStream in = Files.newInputStream(source)) {
            FileUtils.cancelableWriteStreamToFileWithProgressAndBufferSize(in, 0, fileSize, target, options,
                    (done, max) -> {
                        if (Objects.nonNull(progress)) {
                            progress.updateProgress(done, max);
                        }
                        // Also feeds the Task's own progress, so UI bound to this task sees the
                        // byte counts.
                        updateProgress(done.longValue(), max.longValue());
                    }, this::isCancelled);
        }
        // Reached only when the write returned normally; on cancel or an I/O error the tracker is
        // not completed.
        if (Objects.nonNull(progress)) {
            progress.complete();
        }

        // The checksum is taken from the written target, not the source, so a faulty copy shows up
        // as a mismatch.
        final String checksum = FileUtils.calculateChecksum(target.toFile());
        final CopyResult result = new CopyResult();
        result.fileName = copyFile.fileName;
        result.checksum = copyFile.checksum;
        result.displayName = copyFile.displayName;
        result.fileSize = copyFile.fileSize;
        result.path = target;
        // Plain case-sensitive string equality; a null expected checksum never matches a computed
        // one.
        result.success = Objects.equals(checksum, copyFile.checksum);
        if (!result.success) {
            logger.error("checksum of copy {} is {}, expected {}", target, checksum, copyFile.checksum);
        }
        return result;
    }

    public void setProgressTracker(final TaskProgress progress) {
        this.progress = progress;
    }

    public void setTextLengthLimit(final int textLengthLimit) {
        this.textLengthLimit = textLengthLimit;
    }
}
