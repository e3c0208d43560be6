package com.bi.common.clientupdate;

/**
 * Outcome of the client-update check at startup.
 */
public enum ClientUpdateStatus {
    IS_OUT_OF_DATE,
    HAS_LATEST,
    NOT_AVAILABLE
}
