/*
 * Abstracts the two remote calls of the download flow, product list and per-product file list,
 * each taking a session key.
 */
package com.bi.downloadmanager.download;

import io.swagger.client.ApiException;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.util.List;

public interface DownloadsApiService {
    List<Product> getProducts(String sessionKey) throws ApiException;

    DownloadFiles getFileListForDownload(String sessionKey, String productKey) throws ApiException;
}
