package com.bi.downloadmanager.download;

import com.bi.downloadmanager.system.DeviceConnectException;
import com.bi.downloadmanager.system.SessionModel;
import com.bi.downloadmanager.update.ProductUpdateInfo;

import io.swagger.client.model.DownloadFile;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.DownloadInfo;
import io.swagger.client.model.Product;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the blocking API calls in futures and turns every failure into a DeviceConnectException,
 * which is the type callers cast to when handling errors.
 */
public class ComandDataUpdateService {

    private static final Logger logger = LogManager.getLogger(ComandDataUpdateService.class);

    @Inject
    DownloadsApiService downloadsApiService;

    @Inject
    SessionModel sessionModel;

    /**
     * Retrieves the products from comand
     */
    public CompletableFuture<List<Product>> getProducts() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return downloadsApiService.getProducts(sessionModel.getCurrentSession());
            } catch (Exception exception) {
                // Any failure, checked or unchecked, reaches the future's consumers as a
                // DeviceConnectException wrapped by the async stage.
                throw new DeviceConnectException(exception);
            }
        });
    }

    /**
     * retrieves the file list for the given product
     */
    public CompletableFuture<ProductUpdateInfo> getFileListForDownload(String productKey) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return downloadsApiService.getFileListForDownload(sessionModel.getCurrentSession(), productKey);
            } catch (Exception exception) {
                throw new DeviceConnectException(exception);
            }
        }).thenApply(files -> {
            try {
                return getProductUpdateInfo(files);
            } catch (Exception exception) {
                throw new DeviceConnectException(exception);
            }
        });
    }

    /**
     * prepares a {@link ProductUpdateInfo} object with the given {@link DownloadFiles}
     */
    private ProductUpdateInfo getProductUpdateInfo(DownloadFiles downloadFiles) {
        return new ProductUpdateInfo(prepareDownloadFiles(downloadFiles));
    }

    /**
     * prepares a {@link DownloadFiles} object for the update.
     * <p/>
     * <br/>
     * Additional tasks:
     * <br/> <ul>
     * <li>generate a absolute url for each file</li>
     * <li>sort the files descending by url</li>
     * </ul>
     */
    @SuppressWarnings("Duplicates")
    DownloadFiles prepareDownloadFiles(DownloadFiles downloadFiles) {
        logger.info("prepare download files for update");

        final DownloadFiles fileListForDownload = new DownloadFiles();
        fileListForDownload.setDownloadInfo(downloadFiles.getDownloadInfo());
        fileListForDownload.files(getPreparedDownloadFiles(downloadFiles));

        logger.debug("total download files {}", fileListForDownload.getFiles().size());
        return fileListForDownload;
    }

    /**
     * prepare the files for update
     * <p>
     * sort the files descending by url
     * generate a absolute url for each file
     */
    private List<DownloadFile> getPreparedDownloadFiles(DownloadFiles downloadFiles) {
        // The DownloadFile objects are changed in place, so the input DownloadFiles sees the
        // filled-in URLs too.
        final List<DownloadFile> files = new ArrayList<>();
        final DownloadInfo downloadInfo = downloadFiles.getDownloadInfo();
        for (DownloadFile downloadFile : downloadFiles.getFiles()) {
            if (StringUtils.isEmpty(downloadFile.getUrl())) {
                downloadFile.setUrl(downloadInfo.getUrl() + downloadFile.getFileName());
            }
            files.add(downloadFile);
        }

        // Sorts descending by URL. A file whose URL is still null after the step above makes the
        // comparator throw.
        files.sort(Comparator.comparing(DownloadFile::getUrl).reversed());
        return files;
    }
}
