package com.bi.common.clientupdate;

/**
 * Tells whether the running client is the newest version the server publishes.
 */
public interface ClientUpdateCheckProvider {

    /**
     * Called synchronously on the FX thread, so implementations must answer quickly.
     *
     * @return true when no newer client version is available
     * @throws ServerNotAvailableException when the update information cannot be read
     */
    boolean hasLatestVersion() throws ServerNotAvailableException;
}
