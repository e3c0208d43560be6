package io.swagger.client;

/**
 * Holds the one ApiClient shared by all API classes created with their no-arg constructors, so
 * the base path and HTTP client set on it apply to all of them.
 */
public class Configuration {
    /**
     * The API classes keep this reference and do not copy it, so later changes to its base path or
     * client apply to every one of them.
     */
    private static volatile ApiClient defaultApiClient = new ApiClient();

    /**
     * Get the default API client, which would be used when creating API instances without
     * providing an API client.
     *
     * @return Default API client
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
