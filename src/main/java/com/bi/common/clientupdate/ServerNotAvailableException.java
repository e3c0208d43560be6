package com.bi.common.clientupdate;

/**
 * The client-update information could not be read from the server.
 */
public class ServerNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * cause is null when the server answered but the answer was unusable, e.g. a status other than
     * 200 or a descriptor without a version.
     */
    public ServerNotAvailableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
