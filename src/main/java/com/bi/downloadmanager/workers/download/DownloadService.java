/*
 * Runs DownloadFileTask as a restartable JavaFX service and carries the resume offset from one run
 * to the next. Callers set the download file and working directory before starting. Each start
 * calls createTask, which builds a fresh task with the session locale, the configured content
 * type, a text limit of 45 and a new progress tracker. After a success or a cancel, the task's
 * byte count is copied into loadedBytes, and a positive value makes the next task resume from that
 * offset.
 */
package com.bi.downloadmanager.workers.download;

import com.bi.common.update.ActionStatus;
import com.bi.common.update.TaskProgress;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.system.Gateway;
import com.bi.downloadmanager.system.SessionModel;

import io.swagger.client.model.DownloadFile;

import java.nio.file.Path;
import java.util.Objects;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadService extends Service<DownloadResult> {
    private static final Logger logger = LogManager.getLogger(DownloadService.class);
    private static final int TEXT_LENGTH_LIMIT = 45;

    @Inject SessionModel sessionModel;
    @Inject ConfigurationModel configurationModel;
    @Inject Gateway gateway;

    private DownloadFileTask task;
    private DownloadFile downloadFile;
    private Path workingDir;
    private long loadedBytes = 0;

    public DownloadFile getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(final DownloadFile downloadFile) {
        this.downloadFile = downloadFile;
    }

    public Path getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(final Path workingDir) {
        this.workingDir = workingDir;
    }

    @Override protected void succeeded() {
        saveLoadedBytes();
        super.succeeded();
    }

    @Override protected void cancelled() {
        saveLoadedBytes();
        super.cancelled();
    }

    @Override protected Task<DownloadResult> createTask() {
        if (shouldResumeDownload()) {
            // file was canceled then retry, resume the download
            logger.debug("createTask for canceled file {}", getDownloadFile().getFileName());
            // Passing the saved offset makes the task request only the missing bytes and append
            // them to the partial file.
            task = new DownloadFileTask(getDownloadFile(), getWorkingDir(), gateway, loadedBytes);
        } else {
            logger.debug("createTask for file {}", getDownloadFile().getFileName());
            task = new DownloadFileTask(getDownloadFile(), getWorkingDir(), gateway);
        }

        task.setLocale(sessionModel.getLocale());
        task.setContentType(configurationModel.getContentType());
        task.setTextLengthLimit(TEXT_LENGTH_LIMIT);
        task.setProgressTracker(createProgressFor());

        return task;
    }

    private TaskProgress createProgressFor() {
        return new TaskProgress(ActionStatus.DOWNLOAD, downloadFile.getFileSize());
    }

    /**
     * After a success the task has already reset its count to zero, so only a cancelled download
     * leaves a positive offset for the next run.
     */
    private void saveLoadedBytes() {
        if (Objects.nonNull(task)) {
            loadedBytes = task.getLoadedBytes();
            if (loadedBytes > 0) {
                logger.debug("download stopped, save loadedBytes {}", loadedBytes);
            }
        }
    }

    private boolean shouldResumeDownload() {
        return loadedBytes > 0;
    }

    /**
     * Delegates to the most recently created task, and does nothing before the first start.
     */
    public void closeConnection() {
        if (Objects.nonNull(task)) {
            task.closeConnection();
        }
    }
}
