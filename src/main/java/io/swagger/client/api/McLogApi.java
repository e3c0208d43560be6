package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * McLogApi
 * Sends log data to the log endpoint.
 */

public class McLogApi {
    /**
     * This path has no "/rs" segment, unlike the ComandApi endpoints.
     */
    private static final String API_ENDPOINT_LOG = "/mc/dm/1.0/log";
    private ApiClient apiClient;

    public McLogApi() {
        this(Configuration.getDefaultApiClient());
    }

    public McLogApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Report log data
     * Posts the given log information as form parameters.
     * @param localVarFormParams Log information
     * @throws ApiException If fail to call the API, e.g. server error
     */
    public void log(Map<String, Object> localVarFormParams) throws ApiException {
        // Always null; the log data travels only as form parameters.
        Object localVarPostBody = null;
        
        // create path and map variables
        String localVarPath = API_ENDPOINT_LOG;

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final Map<String, String> localVarHeaderParams = new HashMap<>();

        final String[] accepts = {
            "application/json"
        };
        final String accept = apiClient.selectHeaderAccept(accepts);

        final String[] contentTypes = {
            "application/x-www-form-urlencoded"
        };
        final String contentType = apiClient.selectHeaderContentType(contentTypes);

        String[] authNames = new String[] {  };

        // The caller's map is passed as the form body as it is, so its keys become the form field
        // names. A null return type means any response body is ignored.
        apiClient.invokeAPI(localVarPath, "POST", localVarQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, accept, contentType, authNames, null);
    }
}
