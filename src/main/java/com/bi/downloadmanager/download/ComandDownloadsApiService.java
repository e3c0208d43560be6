/*
 * Implements DownloadsApiService by delegating to the generated ComandApi client and logging each
 * call. After injection it points the client's base path at the root context of the session's
 * start parameters, and keeps it in step when those parameters change.
 */
package com.bi.downloadmanager.download;

import com.bi.common.system.StartParameters;
import com.bi.downloadmanager.system.SessionModel;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.ComandApi;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComandDownloadsApiService implements DownloadsApiService {
    private static final Logger logger = LogManager.getLogger(ComandDownloadsApiService.class);

    @Inject
    ComandApi comandApi;

    @Inject
    SessionModel sessionModel;

    @PostConstruct
    public void init() {
        // The listener covers later replacements, and the direct call below applies the value
        // already present, since a listener does not fire for a value that was set before it was
        // added.
        sessionModel.getStartParameters().addListener((observable, oldValue, newValue) -> updateContext(newValue));
        updateContext(sessionModel.getStartParameters().getValue());
    }

    private void updateContext(StartParameters startParameters) {
        // With no start parameters yet, the client keeps whatever base path it already had.
        if (Objects.isNull(startParameters)) {
            return;
        }

        final ApiClient apiClient = comandApi.getApiClient();
        apiClient.setBasePath(startParameters.getRootContext());
    }

    @Override
    public List<Product> getProducts(String sessionKey) throws ApiException {
        logger.info("get all active products");
        return comandApi.getProducts(sessionKey);
    }

    @Override
    public DownloadFiles getFileListForDownload(String sessionKey, String productKey) throws ApiException {
        logger.info("get file list for product {}", productKey);
        // The generated call takes the product key first and the session key second, the reverse
        // of this interface's order.
        return comandApi.getFileListForDownload(productKey, sessionKey);
    }
}
