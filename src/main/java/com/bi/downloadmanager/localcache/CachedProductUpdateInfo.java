/*
 * Update info whose download list holds only files still to fetch, alongside results for files
 * already found valid in the local cache.
 */
package com.bi.downloadmanager.localcache;

import com.bi.common.workers.download.DownloadResult;
import com.bi.downloadmanager.update.ProductUpdateInfo;

import io.swagger.client.model.DownloadFiles;

import java.util.List;

public class CachedProductUpdateInfo extends ProductUpdateInfo {

    /**
     * Package-private so LocalCacheService can fill it after construction; it stays null until
     * then.
     */
    List<DownloadResult> cachedDownloadResults;

    public CachedProductUpdateInfo(DownloadFiles downloadFiles) {
        super(downloadFiles);
    }


    public List<DownloadResult> getCachedDownloadResults() {
        return cachedDownloadResults;
    }

}
