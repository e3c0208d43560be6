package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

/**
 * Asks the server for its health status.
 */
public class ServerHealthCheckApi {
    private static final String API_ENDPOINT_HEALTHCHECK = "/mc/rs/healthcheck";
    private ApiClient apiClient;

    public ServerHealthCheckApi() {
        this.apiClient = Configuration.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Server health check
     * @return the status text as sent, "SYSTEM_STATUS_OK" when the server is up; null for an
     *   answer without body (204)
     * @throws ApiException for an HTTP status of 300 or more
     */
    public String serverHealthCheck() throws ApiException {
        String localVarPath = API_ENDPOINT_HEALTHCHECK;

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        Map<String, String> localVarHeaderParams = new HashMap<String, String>();
        Map<String, Object> localVarFormParams = new HashMap<String, Object>();

        // text/plain is not JSON, so selectHeaderAccept returns it unchanged.
        final String[] accepts = {
            "text/plain"
        };
        final String accept = apiClient.selectHeaderAccept(accepts);

        // Empty, so the selection falls back to application/json. It has no effect, because a GET
        // carries no entity.
        final String[] contentTypes = {

        };
        final String contentType = apiClient.selectHeaderContentType(contentTypes);

        String[] authNames = new String[] {  };

        // The String return type means the status text is returned exactly as sent, with no JSON
        // parsing.
        GenericType<String> returnType = new GenericType<String>() {};
        return apiClient.invokeAPI(localVarPath, "GET", localVarQueryParams, null, localVarHeaderParams,
                                   localVarFormParams, accept, contentType, authNames, returnType);
    }
}
