/*
 * Runs a two-stage product update: one JavaFX Service downloads files into a local working
 * directory and a second copies them to the external device, with results passed between them
 * through queues. Download results go into finishedDownloadsQueue and copy results into
 * finishedCopyQueue. The update ends when the number of copied results equals countUpdateFiles;
 * the journal marker is then removed, and the local cache too when it is disabled. An update can
 * start fresh, from the local cache, or as a broken update restored from the journal, and stop,
 * resume, cancel and reset change the services' states. Failures record their phase in
 * actionStatusDuringFailure so that startBrokenUpdate can resume there.
 */
package com.bi.downloadmanager.download;

import com.bi.common.driveinfodetector.ExternalStorageInfo;
import com.bi.common.update.ActionStatus;
import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.localcache.CachedProductUpdateInfo;
import com.bi.downloadmanager.localcache.LocalCacheService;
import com.bi.downloadmanager.settings.SettingsModel;
import com.bi.downloadmanager.settings.SettingsService;
import com.bi.downloadmanager.settings.UpdateProcess;
import com.bi.downloadmanager.system.ExternalDeviceModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;
import com.bi.downloadmanager.update.ProductUpdateJournalService;
import com.bi.downloadmanager.workers.copy.CopyService;
import com.bi.downloadmanager.workers.download.DownloadService;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.bi.common.update.ActionStatus.BROKEN_UPDATE;
import static com.bi.common.update.ActionStatus.COPY;
import static com.bi.common.update.ActionStatus.COPY_RETRY_ERROR;
import static com.bi.common.update.ActionStatus.DELETE_ERROR;
import static com.bi.common.update.ActionStatus.DOWNLOAD;
import static com.bi.common.update.ActionStatus.DOWNLOAD_RETRY;
import static com.bi.common.update.ActionStatus.ERROR;
import static com.bi.common.update.ActionStatus.FINISHED;
import static com.bi.common.update.ActionStatus.LOCAL_CACHE_UPDATE;
import static com.bi.downloadmanager.utils.Change.bindValue;
import static com.bi.downloadmanager.utils.UI.callLater;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.nio.file.Files.createDirectories;
import static java.util.concurrent.CompletableFuture.delayedExecutor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Relies on field injection, so init must run after the fields are set, because it registers
 * listeners and handlers on the injected services and models.
 */
public class DeviceUpdater {

    private final static Logger logger = LogManager.getLogger(DeviceUpdater.class);

    @Inject
    CopyService copyService;
    @Inject
    DownloadService downloadService;
    @Inject
    SettingsModel settingsModel;
    @Inject
    ExternalDeviceModel externalDeviceModel;
    @Inject
    ConfigurationModel configurationModel;
    @Inject
    SettingsService settingsService;
    @Inject
    ProductUpdateJournalService mapUpdateJournalService;
    @Inject
    LocalCacheService localCacheService;

    /**
     * Per-file progress, bound in init to the running service's progress clamped at 0, so the
     * undetermined value -1 shows as 0.
     */
    private final SimpleDoubleProperty singleDownloadProgress = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty singleCopyProgress = new SimpleDoubleProperty(0);

    /**
     * Fraction from 0 to 1 of updateFileSize: bytes of finished files plus the work done on the
     * current file. Example: 300 finished bytes, 100 in flight and 1000 required give 0.4.
     */
    private final SimpleDoubleProperty combinedDownloadProgress = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty combinedCopyProgress = new SimpleDoubleProperty(0);
    // average progress of download and copy
    private final SimpleDoubleProperty combinedTotalProgress = new SimpleDoubleProperty(0);
    /**
     * Declared without a type argument; actionStatusProperty hands it out as
     * ReadOnlyObjectProperty<ActionStatus>, and only ActionStatus values are set on it.
     */
    private final SimpleObjectProperty actionStatus = new SimpleObjectProperty();
    private final SimpleStringProperty actionMessage = new SimpleStringProperty("");

    private final ConcurrentLinkedDeque<DownloadFile> downloadFilesQueue = new ConcurrentLinkedDeque<>(); // use a concurrent deque for thread-safety
    /**
     * Results that are downloaded or found valid in the local cache and are waiting to be copied;
     * the copy service takes them in FIFO order.
     */
    private final BlockingQueue<DownloadResult> finishedDownloadsQueue = new LinkedBlockingQueue<>();
    /**
     * Copied results, including those the journal reports as already copied; its size is compared
     * with countUpdateFiles to detect the end of the update.
     */
    private final BlockingQueue<DownloadResult> finishedCopyQueue = new LinkedBlockingQueue<>();

    /**
     * Running means files are actively moving; in progress stays true while paused. stopUpdate
     * sets in progress true and running false, and cancelUpdate and errors set both to false.
     */
    private final SimpleBooleanProperty updateRunningProperty = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty isUpdateInProgressProperty = new SimpleBooleanProperty(false);
    /**
     * True once the download queue was empty when a download succeeded; in SEQUENTIAL mode copying
     * may only start after this.
     */
    private final SimpleBooleanProperty completeDownloadProperty = new SimpleBooleanProperty(false);

    /**
     * The counters below are checked with incrementAndGet() < limit, so 5 allows four download
     * retries before an error and 3 allows two re-downloads of a file that failed its copy check.
     */
    private static final int DOWNLOAD_RETRY_COUNT = 5;
    private static final int COPY_RETRY_COUNT = 3;

    private final List<DownloadFile> downloadFiles = new ArrayList<>(); //contains all current update files
    /**
     * Number of files the update must copy; set from the file list in setUpdateInfo.
     */
    private final AtomicInteger countUpdateFiles = new AtomicInteger(0);
    /**
     * Total bytes of the update (requiredSize), the divisor of both combined progress values.
     */
    private final AtomicLong updateFileSize = new AtomicLong(0);
    private final AtomicLong combinedBytesDownloaded = new AtomicLong(0);
    private final AtomicLong combinedBytesCopied = new AtomicLong(0);
    /**
     * Counts checksum failures of downloads, kept apart from retryForLostGatewayCount, which
     * counts failed download tasks; a successful download resets both.
     */
    private final AtomicInteger retryDownloadCount = new AtomicInteger(0);
    private final AtomicInteger retryForLostGatewayCount = new AtomicInteger(0);
    private final AtomicInteger retryInvalidCopyCount = new AtomicInteger(0);

    /**
     * Phase in which the last failure happened, or FINISHED when removing the journal or cache
     * failed; non-null means hasBrokenUpdate is true. updateActionMessageInUI clears it.
     */
    private ActionStatus actionStatusDuringFailure;

    public DeviceUpdater() {
        // Binds the total to the mean of the two stages. Example: download at 1.0 and copy at 0.4
        // give 0.7.
        DoubleBinding totalProgressBinding = combinedDownloadProgress.add(combinedCopyProgress).divide(2);
        combinedTotalProgress.bind(totalProgressBinding);
    }

    @PostConstruct
    public void init() {
        // Each listener adds the work done on the current file to the bytes of files already
        // finished, and reads the byte counter at the moment of the change.
        ChangeListener<Number> updateTotalDownloadProgress = (observable, oldValue, newValue) -> updateCombinedProgress(newValue, combinedBytesDownloaded.get(), combinedDownloadProgress);
        ChangeListener<Number> updateTotalCopyProgress = (observable, oldValue, newValue) -> updateCombinedProgress(newValue, combinedBytesCopied.get(), combinedCopyProgress);

        initDownloadService(updateTotalDownloadProgress);
        initCopyService(updateTotalCopyProgress);

        // Keeps the download working directory and the copy target in step with the settings and
        // the external device through bindValue.
        bindValue(settingsModel.localCachePathProperty(), this::downloadDirectory);
        bindValue(externalDeviceModel.externalStorageInfoProperty(), this::updateDeviceDirectory);
    }

    @PreDestroy
    public void preDestroy() {
        closeConnectionToUrl();
    }


    /**
     * createDirectories creates missing parents and does not fail when the directory already
     * exists; on an IOException the previous working directory stays in place.
     */
    private void downloadDirectory(Path newValue) {
        try {
            Path downloadDirectory = createDirectories(newValue);
            setDownloadDirectory(downloadDirectory);
        } catch (IOException e) {
            logger.error("set custom download directory", e);
        }
    }


    /**
     * Points downloads at a subfolder named by cachedProduct under the local cache path, creating
     * it if needed; the cache path property must hold a non-null path.
     */
    public void updateDownloadDirectory(String cachedProduct) {
        try {
            var localCachePath = settingsModel.localCachePathProperty().get();
            var downloadDirectory = createDirectories(localCachePath.resolve(cachedProduct));
            setDownloadDirectory(downloadDirectory);
        } catch (IOException e) {
            logger.error("set custom download directory", e);
        }
    }

    private void setDownloadDirectory(final Path downloadDirectory) {
        downloadService.setWorkingDir(downloadDirectory);
    }

    public Path getDownloadDirectory() {
        return downloadService.getWorkingDir();
    }


    /**
     * The copy service and the update journal both use the device path, so the journal marker
     * lives on the device the files are copied to.
     */
    private void updateDeviceDirectory(ExternalStorageInfo newValue) {
        copyService.setWorkingDir(newValue.getPath());
        mapUpdateJournalService.setDeviceDir(newValue.getPath());
    }

    public ReadOnlyDoubleProperty combinedCopyProgressProperty() {
        return combinedCopyProgress;
    }

    public ReadOnlyDoubleProperty combinedDownloadProgressProperty() {
        return combinedDownloadProgress;
    }

    public ReadOnlyDoubleProperty combinedTotalProgressProperty() {
        return combinedTotalProgress;
    }

    public ReadOnlyStringProperty downloadMessageProperty() {
        return downloadService.messageProperty();
    }

    public ReadOnlyStringProperty copyMessageProperty() {
        return copyService.messageProperty();
    }

    public ReadOnlyDoubleProperty copyProgressProperty() {
        return singleCopyProgress;
    }

    public ReadOnlyDoubleProperty downloadProgressProperty() {
        return singleDownloadProgress;
    }

    public void setActionStatusProperty(ActionStatus actionStatus) {
        this.actionStatus.set(actionStatus);
    }

    public ReadOnlyObjectProperty<ActionStatus> actionStatusProperty() {
        return actionStatus;
    }

    public boolean isUpdateInProgress() {
        return isUpdateInProgressProperty.get();
    }

    public ReadOnlyBooleanProperty isUpdateInProgressProperty() {
        return isUpdateInProgressProperty;
    }

    public ReadOnlyBooleanProperty isUpdateRunningProperty() {
        return updateRunningProperty;
    }

    public boolean isUpdateRunning() {
        return updateRunningProperty.get();
    }

    /**
     * SUCCEEDED counts as ready because the callers use restart(), which also accepts a finished
     * service; the service is busy in SCHEDULED or RUNNING, and CANCELLED or FAILED also count as
     * not ready.
     */
    private boolean serviceReadyForNextTask(Service service) {
        return service.getState().equals(Worker.State.READY) || service.getState().equals(Worker.State.SUCCEEDED);
    }

    /**
     * Negative work done (JavaFX reports -1 before work is known) counts as 0. The division is
     * done in double, so an updateFileSize of 0 gives Infinity or NaN instead of throwing.
     */
    private void updateCombinedProgress(Number newValue, long totalBytes, SimpleDoubleProperty property) {
        long value = 0;
        if (newValue.longValue() > 0) {
            value = newValue.longValue();
        }
        // Example: totalBytes 500, newValue 250, updateFileSize 1000 give (500 + 250) / 1000 =
        // 0.75.
        double combinedDownload = ((double) (totalBytes + value)) / updateFileSize.get();
        property.set(combinedDownload);
    }

    /**
     * The byte total is read by the caller now; only the property write goes through callLater.
     */
    private void updateCombinedProgressInUI(Number newValue, long totalBytes, SimpleDoubleProperty property) {
        callLater(() -> updateCombinedProgress(newValue, totalBytes, property));
    }

    /**
     * Wires the download service: work done updates the combined progress, success and failure go
     * to the handlers below, and per-file progress is bound with a floor of 0.
     */
    private void initDownloadService(final ChangeListener<Number> updateTotalDownloadProgress) {
        downloadService.workDoneProperty().addListener(updateTotalDownloadProgress);
        downloadService.setOnSucceeded(this::handleDownloadSuccess);
        downloadService.setOnFailed(this::handleDownloadFail);
        singleDownloadProgress.bind(Bindings.max(0, downloadService.progressProperty()));
    }

    /**
     * Same wiring for the copy service, feeding combinedCopyProgress and the copy handlers.
     */
    private void initCopyService(final ChangeListener<Number> updateTotalCopyProgress) {
        copyService.workDoneProperty().addListener(updateTotalCopyProgress);
        copyService.setOnSucceeded(this::handleCopySuccess);
        copyService.setOnFailed(this::handleCopyFail);
        singleCopyProgress.bind(Bindings.max(0, copyService.progressProperty()));
    }

    /**
     * checkNextTask runs first so that completeDownloadProperty is already set when
     * canStartCopyService reads it; in SEQUENTIAL mode the last download's success is what lets
     * copying begin.
     */
    private void handleDownloadSuccess(WorkerStateEvent event) {
        checkNextTask(downloadFilesQueue, finishedDownloadsQueue);
        startNextCopyFile();
    }

    private void startNextCopyFile() {
        try {
            logger.debug("finished download queue {}, copy state {}", finishedDownloadsQueue.size(), copyService.getState());
            if (canStartCopyService()) {
                // take() blocks while the queue is empty; this runs in the download service's
                // success handler.
                DownloadResult downloadResult = finishedDownloadsQueue.take();
                logger.debug("start next copy file {}", downloadResult.fileName);
                copyService.setCopyFile(downloadResult);
                copyService.restart();
            }

        } catch (Exception e) {
            logger.error("handleDownloadSuccess", e);
            setActionErrorStatusInUI(COPY);
        }
    }

    /**
     * In PARALLEL mode copying starts when the copy service is idle and a finished download is
     * waiting. In SEQUENTIAL mode it starts once every download is done, and further copies are
     * then chained by handleCopySuccess.
     */
    private boolean canStartCopyService() {
        boolean isFileReadyForNextTask = serviceReadyForNextTask(copyService);
        boolean canStart = false;
        UpdateProcess updateProcess = settingsModel.updateProcessProperty().get();
        if ((isFileReadyForNextTask && !finishedDownloadsQueue.isEmpty() && updateProcess.equals(UpdateProcess.PARALLEL))
                ||
                (completeDownloadProperty.get() && updateProcess.equals(UpdateProcess.SEQUENTIAL))) {
            canStart = true;
        }
        logger.debug("can start CopyService - updateProcess {}, isDownloadsQueueEmpty? {}, isFileReadyForNextTask? {}, completeDownloadProperty? {}, canStart? {}",
                updateProcess,
                finishedDownloadsQueue.isEmpty(),
                isFileReadyForNextTask,
                completeDownloadProperty.get(),
                canStart);
        return canStart;
    }

    /**
     * Callers pass the fields of the same names. On success the result is queued for copying and
     * the next queued file is downloaded, or the download phase ends. On a checksum failure the
     * local file is deleted and the same file is downloaded again after a delay.
     */
    private void checkNextTask(final Queue<DownloadFile> downloadFilesQueue, final BlockingQueue<DownloadResult> finishedDownloadsQueue) {
        try {
            DownloadResult resultValue = downloadService.getValue();
            logger.debug("DOWNLOAD finished file:{}, md5:{}", resultValue.fileName, resultValue.checksum);
            if (resultValue.success) {
                retryDownloadCount.set(0);
                retryForLostGatewayCount.set(0);
                combinedBytesDownloaded.addAndGet(resultValue.fileSize);
                finishedDownloadsQueue.put(resultValue);
                logger.debug("ADD {} to finished download queue, queue size {}", resultValue.fileName, finishedDownloadsQueue.size());
                logger.debug("Download queue has {} files", downloadFilesQueue.size());
                // Set before the next download starts, so it is true only when the file just
                // finished was the last one queued.
                completeDownloadProperty.set(downloadFilesQueue.isEmpty());
                if (!downloadFilesQueue.isEmpty()) {
                    logger.debug("start next download");
                    restartNextDownloadTask(downloadFilesQueue.poll());
                } else {
                    completeDownloadSuccessfully();
                }
            } else {
                logger.error("checksum is not valid {}", resultValue.path);
                deleteInvalidDownloadFile(resultValue.fileName);
                int retryCount = retryDownloadCount.incrementAndGet();
                // Example: the fifth consecutive checksum failure gives 5, which is not below 5,
                // so the error is reported and the counter reset.
                if (retryCount < DOWNLOAD_RETRY_COUNT) {
                    logger.info("retry to connect, retry-count {}, delay {} ms", retryCount, configurationModel.getConnectionPollingIntervalValue());
                    updateProxySettingsAndRestartDownloadService();
                } else {
                    this.setActionErrorStatusInUI(DOWNLOAD);
                    retryDownloadCount.set(0);
                }
            }
        } catch (Exception e) {
            this.setActionErrorStatusInUI(DOWNLOAD);
            retryDownloadCount.set(0);
            logger.error("Check next task", e);
        }
    }

    /**
     * A failed task, not a bad checksum. The status first shows DOWNLOAD_RETRY, and the fifth
     * consecutive failure turns it into a DOWNLOAD error.
     */
    private void handleDownloadFail(WorkerStateEvent event) {
        try {
            this.updateActionStatusInUI(DOWNLOAD_RETRY);
            int retryCount = retryForLostGatewayCount.incrementAndGet();
            if (retryCount < DOWNLOAD_RETRY_COUNT) {
                logger.info("retry to connect, retry-count {}, delay {} ms", retryCount, configurationModel.getConnectionPollingIntervalValue());
                updateProxySettingsAndRestartDownloadService();
            } else {
                logger.error("handle download fail, worker state {}", event.getSource().getState());
                this.setActionErrorStatusInUI(DOWNLOAD);
                retryForLostGatewayCount.set(0);
            }
        } catch (Exception e) {
            logger.error("error during handleDownloadFail", e);
            this.setActionErrorStatusInUI(DOWNLOAD);
        }
    }


    /**
     * Waits the polling interval on a delayed executor, tests the connection with the proxy,
     * applies the resulting proxy settings without saving them, then restarts the download service
     * through callLater. restart keeps the file the service already holds, so the same file is
     * retried.
     */
    private void updateProxySettingsAndRestartDownloadService() {
        CompletableFuture.supplyAsync(() -> settingsService.testConnectionWithProxy(), delayedExecutor(configurationModel.getConnectionPollingIntervalValue(), MILLISECONDS))
                .thenApply(proxy -> {
                    settingsService.updateProxySettingsWithoutSave(proxy);
                    return proxy;
                })
                .thenAccept(proxy -> {
                    try {
                        callLater(() -> {
                            logger.debug("restart download service, file {}, status downloadService: {}, fileService: {}",
                                    downloadService.getDownloadFile().getFileName(), downloadService.getState(), copyService.getState());
                            updateActionStatusInUI(DOWNLOAD);
                            downloadService.restart();
                        });
                    } catch (Exception e) {
                        logger.error("error during restart download service", e);
                    }
                });
    }

    /**
     * Chains copies: it takes the next waiting result at once. With nothing waiting it either
     * finishes the update or waits for the next download success to start a copy. Example: 3
     * files, 2 copied and none waiting means waiting.
     */
    private void handleCopySuccess(WorkerStateEvent event) {
        try {
            DownloadResult resultValue = copyService.getValue();
            logger.debug("COPY finished file:{}, md5:{}", resultValue.fileName, resultValue.checksum);
            if (resultValue.success) {
                combinedBytesCopied.addAndGet(resultValue.fileSize);
                finishedCopyQueue.put(resultValue);
                logger.debug("Copied files {} / {}", finishedCopyQueue.size(), countUpdateFiles.get());
                if (!finishedDownloadsQueue.isEmpty()) {
                    logger.debug("start next copy");
                    copyService.setCopyFile(finishedDownloadsQueue.take());
                    copyService.restart();
                } else if (finishedCopyQueue.size() == countUpdateFiles.get()) {
                    updateFinished();
                } else {
                    logger.info("Waiting, downloadFilesQueue size {} finishedDownloadsQueue size {} finishedFileQueue size {} countUpdateFiles {}",
                            downloadFilesQueue.size(), finishedDownloadsQueue.size(), finishedCopyQueue.size(), countUpdateFiles.get());
                }
            } else {
                // A result that fails its check after copying goes back to the download stage
                // through downloadInvalidCopyFile.
                logger.error("CHECKSUM IS NOT VALID, re-download invalid copy file {}", resultValue.path);
                downloadInvalidCopyFile(resultValue);
            }
        } catch (Exception e) {
            logger.error("handleCopySuccess", e);
            setActionErrorStatusInUI(COPY_RETRY_ERROR);
        }
    }


    /**
     * A failed copy task is not retried; it reports COPY_RETRY_ERROR and cancels both services.
     */
    private void handleCopyFail(WorkerStateEvent event) {
        logger.error("copy service failed {}", getCopyServiceException());
        handleRetryCopyError();
    }

    private Throwable getCopyServiceException() {
        return copyService.getException();
    }


    /**
     * start() requires the download service to be READY, so after an earlier update reset() has to
     * run first; otherwise the IllegalStateException is caught below and reported as a DOWNLOAD
     * error.
     */
    public void startUpdate(final ProductUpdateInfo productUpdate) {
        try {
            logger.debug("START UPDATE");
            updateActionStatusInUI(DOWNLOAD);
            setUpdateInProgressInUI(TRUE, TRUE);
            // Fills the queue and writes the journal marker before the first file is taken from
            // the queue.
            prepareForUpdate(productUpdate.getDownloadFiles().getFiles(), productUpdate.getRequiredSize());
            startNextDownloadTask(downloadFilesQueue.poll());
        } catch (Exception e) {
            logger.error("start update", e);
            setActionErrorStatusInUI(DOWNLOAD);
        }

    }

    /**
     * Looks up the valid cached files off the calling thread. Cached results go straight to the
     * copy queue and count as already downloaded, and only the missing files are queued for
     * download. With nothing missing, the copy stage starts directly.
     */
    public void startUpdateFromLocalCache(final ProductUpdateInfo productUpdate, final String partNumber) {
        try {
            logger.debug("START UPDATE FROM LOCAL CACHE");
            updateActionStatusInUI(LOCAL_CACHE_UPDATE);
            setUpdateInProgressInUI(TRUE, TRUE);
            // Only the totals are set here; the download queue is filled later with the files
            // missing from the cache.
            setUpdateInfo(productUpdate.getDownloadFiles().getFiles(), productUpdate.getRequiredSize());
            CompletableFuture.supplyAsync(() -> localCacheService.getCachedProductUpdate(productUpdate, partNumber))
                    .thenAccept(cachedProductUpdate -> {
                        List<DownloadResult> cachedDownloadResults = cachedProductUpdate.getCachedDownloadResults();
                        DownloadFiles notCachedDownloadFiles = cachedProductUpdate.getDownloadFiles();
                        logger.debug("prepare update from local cache, valid files for copy: {}, files for download: {}",
                                cachedDownloadResults.size(), notCachedDownloadFiles.getFiles().size());
                        createAndSaveUpdateMarker();
                        finishedDownloadsQueue.addAll(cachedDownloadResults);
                        if (notCachedDownloadFiles.getFiles().isEmpty()) {
                            callLater(this::downloadFinishedStartCopyTask);
                        } else {
                            addFilesToDownload(notCachedDownloadFiles.getFiles());
                            updateCombinedBytesDownloaded(cachedDownloadResults);
                            callLater(this::startUpdateFromLastValidFile);
                        }
                    })
                    .whenComplete((cachedProductUpdateInfo, throwable) -> {
                        if (Objects.nonNull(throwable)) {
                            logger.error("error during start update from local cache", throwable);
                            setActionErrorStatusInUI(DOWNLOAD);
                        }
                    });
        } catch (Exception e) {
            logger.error("start update from local cache", e);
            setActionErrorStatusInUI(DOWNLOAD);
        }
    }


    /**
     * Combines the journal's list of files already on the device with the local cache. Cached
     * files not yet copied are queued for copying, copied files are counted as done, and missing
     * files are downloaded. If everything was copied, only the final cleanup runs.
     */
    public void restoreBrokenUpdate(final ProductUpdateInfo productUpdate, final String partNumber) {
        try {
            logger.debug("RESTORE BROKEN UPDATE");
            updateActionStatusInUI(BROKEN_UPDATE);
            setUpdateInProgressInUI(TRUE, TRUE);
            setUpdateInfo(productUpdate.getDownloadFiles().getFiles(), productUpdate.getRequiredSize());

            // The journal reads the update's file list before the cache lookup narrows it down to
            // the files that are not cached.
            CompletableFuture<List<DownloadResult>> copiedFileFuture = CompletableFuture
                    .supplyAsync(() -> mapUpdateJournalService.getCopiedProductUpdate(productUpdate));
            CompletableFuture<CachedProductUpdateInfo> cachedProductUpdateFuture = copiedFileFuture
                    .thenApply(copied -> localCacheService.getCachedProductUpdate(productUpdate, partNumber));

            cachedProductUpdateFuture
                    .thenCombine(copiedFileFuture, (cachedProductUpdate, copiedDownloadResult) -> {
                        DownloadFiles notCachedDownloadFiles = cachedProductUpdate.getDownloadFiles();
                        List<DownloadResult> cachedDownloadResults = cachedProductUpdate.getCachedDownloadResults();
                        // contains uses DownloadResult.equals, so the journal's results must
                        // compare equal to the cache's results for a file to be skipped.
                        List<DownloadResult> copyDownloadResults = cachedProductUpdate.getCachedDownloadResults().stream()
                                .filter(downloadResult -> !copiedDownloadResult.contains(downloadResult))
                                .collect(Collectors.toList());

                        logger.debug("restore broken update, files for download: {}, valid files in local cache: {}, copied files: {}, valid files for copy: {}",
                                notCachedDownloadFiles.getFiles().size(),
                                cachedDownloadResults.size(),
                                copiedDownloadResult.size(),
                                copyDownloadResults.size());

                        finishedDownloadsQueue.addAll(copyDownloadResults);
                        // Pre-filling the copied queue means the completion check in
                        // handleCopySuccess also counts files copied before the break.
                        finishedCopyQueue.addAll(copiedDownloadResult);

                        // Example: 10 update files with 10 copied in the journal finish here
                        // without touching either service.
                        if (finishedCopyQueue.size() == countUpdateFiles.get()) {
                            logger.info("update finished");
                            downloadProgressCompleteInUI();
                            fileProgressCompleteInUI();
                            updateFinished();
                        } else {
                            updateCombinedBytesDownloaded(cachedDownloadResults);
                            updateCombinedBytesCopied(copiedDownloadResult);
                            if (notCachedDownloadFiles.getFiles().isEmpty()) {
                                callLater(this::downloadFinishedStartCopyTask);
                            } else {
                                addFilesToDownload(notCachedDownloadFiles.getFiles());
                                callLater(this::startUpdateFromLastValidFile);
                            }
                        }

                        // cachedProductUpdateFuture already waits for copiedFileFuture, so
                        // thenCombine adds no further wait; it only brings both results into one
                        // function.
                        return cachedProductUpdate;
                    })
                    .whenComplete(callLater((cachedProductUpdate, throwable) -> {
                        if (Objects.nonNull(throwable)) {
                            logger.error("error during restore broken update", throwable);
                            cancelUpdate();
                            setActionErrorStatusInUI(DOWNLOAD);
                        }
                    }));

        } catch (Exception e) {
            logger.error("restore broken update", e);
            cancelUpdate();
            setActionErrorStatusInUI(DOWNLOAD);
        }
    }


    /**
     * Counts cached files as downloaded and refreshes the combined download progress with no file
     * in flight. Example: cached files of 200 and 300 bytes out of 1000 give 0.5.
     */
    private void updateCombinedBytesDownloaded(List<DownloadResult> cachedDownloadResults) {
        long downloadedFileSize = cachedDownloadResults.stream().mapToLong(DownloadResult::getFileSize).sum();
        logger.debug("downloaded file size {}", downloadedFileSize);
        combinedBytesDownloaded.addAndGet(downloadedFileSize);
        updateCombinedProgressInUI(0, combinedBytesDownloaded.get(), combinedDownloadProgress);
    }

    /**
     * Same for files already copied, feeding combinedCopyProgress.
     */
    private void updateCombinedBytesCopied(List<DownloadResult> copiedDownloadResults) {
        long copiedFileSize = copiedDownloadResults.stream().mapToLong(DownloadResult::getFileSize).sum();
        logger.debug("copied file size {}", copiedFileSize);
        combinedBytesCopied.addAndGet(copiedFileSize);
        updateCombinedProgressInUI(0, combinedBytesCopied.get(), combinedCopyProgress);
    }

    /**
     * Order: totals, then the queue, then the journal marker that lets a broken update be detected
     * later.
     */
    private void prepareForUpdate(List<DownloadFile> files, final long requiredSize) {
        setUpdateInfo(files, requiredSize);
        addFilesToDownload(files);
        createAndSaveUpdateMarker();
    }

    private void setUpdateInfo(List<DownloadFile> files, final long requiredSize) {
        // The list holds the files of this update only; findDownloadFileToDownloadResult searches
        // it by file name.
        downloadFiles.clear();
        downloadFiles.addAll(files);
        updateFileSize.set(requiredSize);
        countUpdateFiles.set(files.size());
        logger.debug("prepare for update - files: {}, required size: {}", files.size(), requiredSize);
    }

    /**
     * The marker is removed again only by updateFinished, through removeUpdateMarker.
     */
    private void createAndSaveUpdateMarker() {
        mapUpdateJournalService.createMarker();
        mapUpdateJournalService.saveMarker();
    }

    /**
     * Appends at the tail; re-downloads use offerFirst instead so they jump the queue.
     */
    private void addFilesToDownload(List<DownloadFile> files) {
        downloadFilesQueue.addAll(files);
    }

    /**
     * start() only works from READY; restartNextDownloadTask uses restart(), which also works from
     * any other state.
     */
    private void startNextDownloadTask(final DownloadFile downloadFile) {
        downloadService.setDownloadFile(downloadFile);
        downloadService.start();
    }

    private void restartNextDownloadTask(final DownloadFile downloadFile) {
        downloadService.setDownloadFile(downloadFile);
        downloadService.restart();
    }

    /**
     * Restarts the download service only when it is busy or was stopped; restart re-runs the file
     * it holds, so a file cancelled by stopUpdate begins again.
     */
    public void resumeUpdate() {
        logger.debug("RESUME UPDATE");
        updateActionStatusInUI(DOWNLOAD);
        setUpdateInProgressInUI(TRUE, TRUE);
        if (!serviceReadyForNextTask(downloadService)) {
            downloadService.restart();
        }
        logger.debug("resume update, status downloadService: {}, fileService: {}", downloadService.getState(), copyService.getState());
    }

    /**
     * Reset update, used for restore broken update and error
     */
    public void cancelUpdate() {
        // Unlike stopUpdate, both flags become false and the copy service is cancelled too; queues
        // and counters are kept until reset().
        logger.debug("CANCEL UPDATE");
        setUpdateInProgressInUI(FALSE, FALSE);
        downloadService.cancel();
        copyService.cancel();
        logger.debug("cancel update, status downloadService: {}, fileService: {}", downloadService.getState(), copyService.getState());
    }

    /**
     * Pauses: in progress stays true while running becomes false. Only downloading is cancelled; a
     * copy already running goes on.
     */
    public void stopUpdate() {
        logger.debug("STOP UPDATE");
        setUpdateInProgressInUI(TRUE, FALSE);
        if (!serviceReadyForNextTask(downloadService)) {
            downloadService.cancel();
        }
        logger.debug("stop update, status downloadService: {}, fileService: {}", downloadService.getState(), copyService.getState());

    }

    /**
     * Removes the journal marker off the calling thread, then deletes the entire local cache when
     * caching is disabled. FINISHED is shown only if every removal reported success; a false
     * result or an exception goes to handleDeleteFail.
     */
    private void updateFinished() {
        CompletableFuture<Boolean> removeUpdateJournalFuture = removeUpdateJournal();
        removeUpdateJournalFuture.thenApplyAsync(deleteSuccessful -> {
            logger.debug("was the update journal successfully deleted? {}", deleteSuccessful);
            // With caching enabled the cache is kept, and the journal result alone decides
            // success.
            if (Boolean.TRUE.equals(deleteSuccessful) && !settingsModel.doUseLocalCacheProperty().get()) {
                deleteSuccessful = localCacheService.deleteEntireLocalCache();
            }
            return deleteSuccessful;
        })
                .thenAccept(deleteSuccessful -> {
                    if (Boolean.TRUE.equals(deleteSuccessful)) {
                        logger.info("UPDATE FINISHED");
                        fileProgressCompleteInUI();
                        updateActionStatusInUI(FINISHED);
                    } else {
                        logger.error("update finished with error");
                        handleDeleteFail();
                    }
                })
                .whenComplete(
                        callLater((deleteSuccessful, throwable) -> {
                            if (Objects.nonNull(throwable)) {
                                logger.error("delete update journal failed", throwable);
                                handleDeleteFail();
                            }
                        })
                );
    }


    /**
     * Runs when downloading ends, so the cached product file is written only after every file of
     * the update was downloaded. The product is taken from the selected product setting.
     */
    private void saveCachedProductFile() {
        if (settingsModel.doUseLocalCacheProperty().get()) {
            var product = settingsModel.selectedProductProperty().get();
            if (Objects.nonNull(product)) {
                logger.debug("save cached product file for product {}", product.getId());
                localCacheService.saveCachedProductFile(product);
            } else {
                logger.error("product from journal marker was null, cached product file not created");
            }
        }
    }

    /**
     * Downloads resume with the head of the queue while the first waiting copy starts at once, so
     * cached files are copied during the downloads.
     */
    private void startUpdateFromLastValidFile() {
        logger.info("START DOWNLOAD");
        updateActionStatusInUI(DOWNLOAD);
        try {
            restartNextDownloadTask(downloadFilesQueue.poll());
            if (!finishedDownloadsQueue.isEmpty()) {
                copyService.setCopyFile(finishedDownloadsQueue.take());
                copyService.restart();
            }
        } catch (Exception e) {
            logger.error("start update from last valid file", e);
            // restartNextDownloadTask has already polled a file, so the reset service starts again
            // with the file it holds.
            resetAndStartDownloadService();
        }
    }

    /**
     * reset() returns the service to READY, which start() requires.
     */
    private void resetAndStartDownloadService() {
        downloadService.reset();
        downloadService.start();
    }

    private CompletableFuture<Boolean> removeUpdateJournal() {
        return CompletableFuture.supplyAsync(mapUpdateJournalService::removeUpdateMarker);
    }

    private void handleDeleteFail() {
        // The failure status is recorded as FINISHED. hasBrokenUpdate then reports true, and
        // startBrokenUpdate retries the removal of the journal (and of the cache).
        actionStatusDuringFailure = FINISHED;
        updateActionStatusInUI(DELETE_ERROR);
    }

    /**
     * Called from the download success handler, which JavaFX runs on the application thread, so
     * the property is set directly. The copy stage may still be running; the update ends only in
     * handleCopySuccess.
     */
    private void completeDownloadSuccessfully() {
        logger.info("DOWNLOAD FINISHED");
        combinedDownloadProgress.set(1.0);
        updateActionStatusInUI(COPY);
        saveCachedProductFile();
        closeConnectionToUrl();
    }

    /**
     * Used when no file needs downloading; the first waiting result is copied and the rest are
     * chained by handleCopySuccess.
     */
    private void downloadFinishedStartCopyTask() {
        logger.info("DOWNLOAD FINISHED, START COPY");
        updateActionStatusInUI(COPY);
        downloadProgressCompleteInUI();
        try {
            copyService.setCopyFile(finishedDownloadsQueue.take());
            copyService.restart();
        } catch (Exception e) {
            // If take() is interrupted, the copy service restarts with whatever file it held.
            logger.error("thread interrupted", e);
            copyService.restart();
        }
    }

    /**
     * A bound property cannot be set, so it is unbound first; after this, per-file download
     * progress no longer follows the service.
     */
    private void downloadProgressCompleteInUI() {
        callLater(() -> {
            singleDownloadProgress.unbind();
            singleDownloadProgress.set(1.0);
            combinedDownloadProgress.set(1.0);
        });
    }

    private void closeConnectionToUrl() {
        downloadService.closeConnection();
    }

    /**
     * Same unbind-then-set as for the download progress, for the copy side.
     */
    private void fileProgressCompleteInUI() {
        callLater(() -> {
            singleCopyProgress.unbind();
            singleCopyProgress.set(1.0);
            combinedCopyProgress.set(1.0);
        });
    }

    /**
     * Clears the shared state between updates and returns both services to READY so startUpdate
     * can use start(). The file list, totals and retry counters are not touched here;
     * setUpdateInfo overwrites the list and totals at the next start.
     */
    public void reset() {
        setUpdateInProgressInUI(FALSE, FALSE);
        updateActionMessageInUI();
        downloadFilesQueue.clear();
        finishedCopyQueue.clear();
        finishedDownloadsQueue.clear();
        combinedBytesDownloaded.set(0);
        combinedBytesCopied.set(0);
        combinedDownloadProgress.set(0.0);
        combinedCopyProgress.set(0.0);
        downloadService.reset();
        copyService.reset();
    }

    private void updateActionStatusInUI(final ActionStatus actionStatus) {
        callLater(() -> this.actionStatus.set(actionStatus));
    }

    /**
     * Records the failing phase for hasBrokenUpdate and startBrokenUpdate, shows ERROR, and clears
     * both the in-progress and running flags.
     */
    private void setActionErrorStatusInUI(final ActionStatus actionStatusFailure) {
        callLater(() -> {
            this.actionStatusDuringFailure = actionStatusFailure;
            this.actionStatus.set(ERROR);
        });
        setUpdateInProgressInUI(FALSE, FALSE);
    }

    private void setUpdateInProgressInUI(final boolean isUpdateInProgress, final boolean isUpdateRunning) {
        callLater(() -> {
            this.isUpdateInProgressProperty.setValue(isUpdateInProgress);
            this.updateRunningProperty.setValue(isUpdateRunning);
        });
    }

    /**
     * Clearing actionStatusDuringFailure makes hasBrokenUpdate false again.
     */
    private void updateActionMessageInUI() {
        callLater(() -> {
            this.actionMessage.set("");
            this.actionStatusDuringFailure = null;
        });
    }

    /**
     * Sends a file that failed its check after copying back to the download stage: its bytes are
     * taken off the downloaded total, the local file is deleted and the file is queued first. The
     * third consecutive failure, or a name not in the update's list, ends in COPY_RETRY_ERROR.
     */
    private void downloadInvalidCopyFile(DownloadResult downloadResult) {
        try {
            int retryCount = retryInvalidCopyCount.incrementAndGet();
            if (retryCount < COPY_RETRY_COUNT) {
                DownloadFile downloadFile = findDownloadFileToDownloadResult(downloadResult);
                if (downloadFile != null) {
                    logger.debug("find invalid file {} in download list", downloadFile.getFileName());
                    // Math::subtractExact throws ArithmeticException on long overflow; the catch
                    // below turns that into a copy retry error.
                    combinedBytesDownloaded.accumulateAndGet(downloadResult.fileSize, Math::subtractExact);
                    updateCombinedProgressInUI(0, combinedBytesDownloaded.get(), combinedDownloadProgress);
                    deleteInvalidDownloadFile(downloadResult.fileName);
                    // false: the file is already counted in countUpdateFiles, so the completion
                    // target stays the same.
                    addFileToDownloadWithPriority(downloadFile, false);

                    if (finishedDownloadsQueue.isEmpty()) {
                        logFinishedDownloadsQueue();
                        boolean removed = finishedDownloadsQueue.remove(downloadResult);
                        if (removed) {
                            logger.debug("remove {} from finished download queue, queue count {}", downloadResult.fileName, finishedDownloadsQueue.size());
                        }
                        logFinishedDownloadsQueue();
                    }
                } else {
                    handleRetryCopyError();
                }
            } else {
                handleRetryCopyError();
            }
        } catch (Exception e) {
            logger.error("downloadInvalidCopyFile", e);
            handleRetryCopyError();
        }
    }

    /**
     * Resets the re-download counter and cancels both services, leaving queues and byte counters
     * for reset().
     */
    private void handleRetryCopyError() {
        updateActionStatusInUI(COPY_RETRY_ERROR);
        retryInvalidCopyCount.set(0);
        cancelUpdate();
    }

    /**
     * Matches by file name only, against the list set in setUpdateInfo; returns null when no file
     * of this update has that name.
     */
    private DownloadFile findDownloadFileToDownloadResult(DownloadResult downloadResult) {
        Optional<DownloadFile> resultDownloadFile = downloadFiles.parallelStream()
                .filter(downloadFile -> compareDownloadResultWithDownloadFile(downloadResult, downloadFile))
                .findFirst();
        if (resultDownloadFile.isPresent()) {
            return resultDownloadFile.get();
        }
        return null;
    }

    private boolean compareDownloadResultWithDownloadFile(DownloadResult downloadResult, DownloadFile downloadFile) {
        return downloadFile.getFileName().equals(downloadResult.fileName);
    }

    /**
     * deleteQuietly returns false instead of throwing when the file is missing or cannot be
     * deleted, so a failed delete is only logged.
     */
    private void deleteInvalidDownloadFile(final String downloadFileName) {
        Path targetFile = getDownloadDirectory().resolve(downloadFileName);
        boolean success = FileUtils.deleteQuietly(targetFile.toFile());
        logger.debug("deleting invalid download file {} was successful? {}", downloadFileName, success);
    }

    /**
     * Puts the file at the head of the queue so it is downloaded next. If the queue was empty and
     * the service idle, no success handler would poll again, so the download starts here. Idle is
     * checked before the insert, because afterwards the queue is never empty.
     */
    private void addFileToDownloadWithPriority(final DownloadFile file, boolean incrementUpdateCount) {
        logDownloadFilesQueue();
        boolean isServerReady = serviceReadyForNextTask(downloadService);
        boolean isDownloadFinished = downloadFilesQueue.isEmpty() && isServerReady;

        logger.debug("is downloadFiles queue empty? {}", downloadFilesQueue.isEmpty());
        logger.debug("is server ready? {}", isServerReady);
        logger.debug("is download finished? {}", isDownloadFinished);

        downloadFilesQueue.offerFirst(file);
        if (incrementUpdateCount) {
            countUpdateFiles.incrementAndGet();
        }

        logger.debug("add file {} to download with priority, count update files {}", file.getFileName(), countUpdateFiles.get());
        logDownloadFilesQueue();

        if (isDownloadFinished) {
            logger.debug("start download file");
            restartNextDownloadTask(downloadFilesQueue.poll());
        }
    }


    private void logFinishedDownloadsQueue() {
        logger.debug("finished download files in queue: {}", finishedDownloadsQueue.size());
    }

    private void logDownloadFilesQueue() {
        logger.debug("download files in queue: {}", downloadFilesQueue.size());
    }

    /**
     * True after any error recorded by setActionErrorStatusInUI and after a failed cleanup, until
     * updateActionMessageInUI clears it.
     */
    public boolean hasBrokenUpdate() {
        return Objects.nonNull(actionStatusDuringFailure);
    }

    /**
     * Resumes from the recorded phase. Progress is recomputed directly from the byte counters with
     * no file in flight before the service restarts.
     */
    public void startBrokenUpdate() {
        logger.debug("START BROKEN UPDATE");
        setUpdateInProgressInUI(TRUE, TRUE);
        // A copy failure resumes the copy service, a failed removal at the end is retried. Every
        // other recorded failure resumes the download service. Each resumes the file it last held.
        if (COPY.equals(actionStatusDuringFailure)) {
            updateActionStatusInUI(COPY);
            updateCombinedProgress(0, combinedBytesCopied.get(), combinedCopyProgress);
            copyService.restart();
        } else if (FINISHED.equals(actionStatusDuringFailure)) {
            updateFinished();
        } else {
            updateActionStatusInUI(DOWNLOAD);
            updateCombinedProgress(0, combinedBytesDownloaded.get(), combinedDownloadProgress);
            downloadService.restart();
        }
        // Clears the recorded failure after the restart, so hasBrokenUpdate is false until the
        // next failure.
        updateActionMessageInUI();
    }

}
