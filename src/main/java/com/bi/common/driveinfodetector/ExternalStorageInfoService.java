package com.bi.common.driveinfodetector;

import com.bi.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls for removable storages mounted on this machine and keeps one live list of them. The list
 * is changed from the polling thread: a new storage is added, a vanished one removed, and one whose
 * values changed is removed and added again.
 * <p>
 * Storages: Windows - removable drive roots; macOS - the volumes under /Volumes; Linux - the folders
 * under /media/&lt;user&gt;/ and /run/media/&lt;user&gt;/. When the system property
 * {@value #FOLDER_PROPERTY} is set, each sub-folder of that folder counts as a mounted storage
 * instead.
 */
public class ExternalStorageInfoService {

    private static final Logger logger = LogManager.getLogger(ExternalStorageInfoService.class);
    public static final String FOLDER_PROPERTY = "externalStorages.folder";
    private static final long DEFAULT_INTERVAL_MILLIS = 1000;

    /**
     * List listeners are called on the polling thread, not the FX thread; UI code has to hand
     * changes over itself.
     */
    private final ObservableList<ExternalStorageInfo> externalStorageInfoList =
            FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    private long pollingInterval = DEFAULT_INTERVAL_MILLIS;
    private ScheduledExecutorService scheduler;

    /**
     * @param interval milliseconds between two polls; takes effect at the next start
     */
    public void setPollingInterval(final int interval) {
        // Zero or a negative interval falls back to 1000 ms. A running scheduler keeps its old
        // interval until it is stopped and started again.
        this.pollingInterval = interval > 0 ? interval : DEFAULT_INTERVAL_MILLIS;
    }

    /**
     * Polls once at once and then every interval on a daemon thread; a running service is kept.
     */
    public synchronized void startService() {
        if (scheduler != null) {
            return;
        }
        // A daemon thread, so polling does not keep the JVM alive when shutdownService is never
        // called.
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "external-storage-poll");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the wait starts after a poll ends, so a slow poll shifts the next
        // one instead of queuing runs.
        scheduler.scheduleWithFixedDelay(this::poll, 0, pollingInterval, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdownService() {
        if (scheduler != null) {
            // shutdownNow interrupts a running poll. Setting the field to null lets a later
            // startService create a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * The same live list on every call; it changes on the polling thread.
     */
    public ObservableList<ExternalStorageInfo> getExternalStorageInfoList() {
        return externalStorageInfoList;
    }

    private void poll() {
        try {
            // Keyed by root path, so a root listed twice is counted once. Insertion order keeps
            // new storages in discovery order.
            final Map<Path, ExternalStorageInfo> found = new LinkedHashMap<>();
            for (final Path root : findStorageRoots()) {
                final ExternalStorageInfo info = readInfo(root);
                if (info != null) {
                    found.put(root, info);
                }
            }
            // Iterates over a copy because the list is changed inside the loop.
            for (final ExternalStorageInfo known : new ArrayList<>(externalStorageInfoList)) {
                final ExternalStorageInfo current = found.get(known.getPath());
                // A changed storage is removed here so that the add loop below, which tests by
                // path only, adds its new state. Both loops must stay in this order.
                if (current == null || !current.hasSameState(known)) {
                    logger.debug("storage removed or changed: {}", known);
                    externalStorageInfoList.remove(known);
                }
            }
            for (final ExternalStorageInfo current : found.values()) {
                if (!externalStorageInfoList.contains(current)) {
                    logger.debug("storage added: {}", current);
                    externalStorageInfoList.add(current);
                }
            }
        } catch (final RuntimeException e) {
            // keeps the schedule alive; the next poll tries again
            logger.error("polling external storages failed", e);
        }
    }

    private List<Path> findStorageRoots() {
        final List<Path> roots = new ArrayList<>();
        final String folder = System.getProperty(FOLDER_PROPERTY);
        // An empty property counts as unset. When the property is set, the OS-specific search is
        // skipped entirely.
        if (folder != null && !folder.isEmpty()) {
            addSubFolders(Paths.get(folder), roots);
            return roots;
        }
        // An unknown or missing os.name falls through to the Linux branch.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            for (final File root : File.listRoots()) {
                // Only drives Windows reports as removable are listed; disks it reports as fixed
                // are ignored.
                if (Kernel32.INSTANCE.GetDriveType(root.getPath()) == WinBase.DRIVE_REMOVABLE) {
                    roots.add(root.toPath());
                }
            }
        } else if (os.startsWith("mac")) {
            addSubFolders(Paths.get("/Volumes"), roots);
        } else {
            final String user = System.getProperty("user.name", "");
            addSubFolders(Paths.get("/media", user), roots);
            addSubFolders(Paths.get("/run/media", user), roots);
        }
        return roots;
    }

    /**
     * Adds the directories directly inside parent; symbolic links are skipped (on macOS the boot
     * volume appears in /Volumes as a link to /).
     */
    private static void addSubFolders(final Path parent, final List<Path> roots) {
        if (!Files.isDirectory(parent)) {
            return;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(parent)) {
            for (final Path entry : entries) {
                if (Files.isDirectory(entry) && !Files.isSymbolicLink(entry)) {
                    roots.add(entry);
                }
            }
        } catch (final IOException e) {
            logger.debug("unable to list {}", parent, e);
        }
    }

    private static ExternalStorageInfo readInfo(final Path root) {
        try {
            final FileStore store = Files.getFileStore(root);
            final Path fileName = root.getFileName();
            // A drive root such as "E:\" has no file name, so the store's name is used instead.
            final String name = fileName != null ? fileName.toString() : store.name();
            // present comes from Files.exists at the time of the poll; a storage vanishing right
            // afterwards shows up at the next poll.
            return new ExternalStorageInfo(name, root, store.type(), Files.isWritable(root), Files.exists(root),
                    StringUtils.formatFileSize(store.getTotalSpace()));
        } catch (final IOException e) {
            // e.g. a drive without medium or a storage removed during the poll
            logger.debug("unable to read storage {}", root, e);
            return null;
        }
    }
}
