package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.Pair;
import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client for the product endpoints. Both calls POST form-encoded data and send no auth names, so
 * the session key in the form body is the only credential passed on.
 */
public class ComandApi {
    private static final Logger logger = LogManager.getLogger(ComandApi.class);
    /**
     * Both endpoint paths are relative; the ApiClient supplies the base path they are appended to.
     */
    private static final String API_ENDPOINT_PRODUCTS = "/mc/rs/dm/1.0/comand/products";
    private static final String API_ENDPOINT_PRODUCT = "/mc/rs/dm/1.0/comand/product";
    /**
     * Not final: setApiClient can swap the client, and the next call uses whatever client is set
     * at that moment.
     */
    private ApiClient apiClient;

    public ComandApi() {
        // Uses the shared default client from Configuration, so settings changed on that client
        // apply here too.
        this(Configuration.getDefaultApiClient());
    }

    public ComandApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Product information request
     * Requests the available products for the given session.
     * @param sessionKey The IS session key
     * @return List of products
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public List<Product> getProducts(String sessionKey) throws ApiException {
        String localVarPath = API_ENDPOINT_PRODUCTS;

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        Map<String, Object> localVarFormParams = new HashMap<String, Object>();
        // The session key goes out under the form name "sessionId", not as a header. A null
        // sessionKey is not rejected here, unlike in getFileListForDownload.
        localVarFormParams.put("sessionId", sessionKey);
        

        final String[] accepts = {
            "application/json"
        };
        final String accept = apiClient.selectHeaderAccept(accepts);

        final String[] contentTypes = {
            "application/x-www-form-urlencoded"
        };
        final String contentType = apiClient.selectHeaderContentType(contentTypes);

        String[] authNames = new String[] {  };

        GenericType<List<Product>> returnType = new GenericType<List<Product>>() {};
        
        // A null body argument is passed because the data travels as form parameters instead.
        List<Product> products = apiClient.invokeAPI(localVarPath, "POST", localVarQueryParams, null, localVarHeaderParams, localVarFormParams, accept, contentType, authNames, returnType);
        // Assumes invokeAPI returned a list; if the response deserializes to null, isEmpty throws
        // a NullPointerException before anything is returned.
        logger.debug("find products? {}", !products.isEmpty());
                
        return products;
    }

    /**
     * get file list for download
     * Retrieves the list of files to download for the given product.
     * @param productKey The product key
     * @param sessionKey The IS session key
     * @return DownloadFiles
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body,
     *         or if a parameter is missing
     */
    public DownloadFiles getFileListForDownload(String productKey, String sessionKey) throws ApiException {
        // Both keys must be non-null before any request is made; an empty string still passes this
        // check.
        if (sessionKey != null && productKey != null) {
            String localVarPath = API_ENDPOINT_PRODUCT;

            List<Pair> localVarQueryParams = new ArrayList<Pair>();
            Map<String, String> localVarHeaderParams = new HashMap<String, String>();
            Map<String, Object> localVarFormParams = new HashMap<String, Object>();
            localVarFormParams.put("productKey", productKey);
            localVarFormParams.put("sessionId", sessionKey);

            final String[] accepts = {
                    "application/json"
            };
            final String accept = apiClient.selectHeaderAccept(accepts);

            final String[] contentTypes = {
                    "application/x-www-form-urlencoded"
            };
            final String contentType = apiClient.selectHeaderContentType(contentTypes);

            String[] authNames = new String[] {  };

            GenericType<DownloadFiles> returnType = new GenericType<DownloadFiles>() {};
            final DownloadFiles downloadFiles = apiClient.invokeAPI(localVarPath, "POST", localVarQueryParams, null, localVarHeaderParams, localVarFormParams, accept, contentType, authNames, returnType);
            // toString is called on the result directly, so a null response fails here even when
            // debug logging is off.
            logger.debug(downloadFiles.toString());

            return downloadFiles;
        } else {
            // Status 400 is set locally, so callers see it without any request having been sent.
            throw new ApiException(400, "Missing the required parameter 'sessionKey' and/or 'productKey' when calling getFileListForDownload");
        }
    }
}
