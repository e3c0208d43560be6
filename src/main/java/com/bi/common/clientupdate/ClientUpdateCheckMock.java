package com.bi.common.clientupdate;

/**
 * Used outside the installer runtime: never contacts the server and always reports the latest
 * version, so IDE and debug runs start on the login view.
 */
public class ClientUpdateCheckMock implements ClientUpdateCheckProvider {

    /**
     * Never contacts the server and never throws ServerNotAvailableException.
     */
    @Override
    public boolean hasLatestVersion() {
        return true;
    }
}
