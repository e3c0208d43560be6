package com.bi.common.update;

/**
 * Phase or error state of an update run. The name of each constant is also its resource-bundle
 * key (the UI looks up {@code toString()}).
 */
public enum ActionStatus {
    /**
     * Renaming a constant needs the same rename in the resource bundles, or the UI lookup fails.
     */
    DOWNLOAD,
    DOWNLOAD_RETRY,
    COPY,
    COPY_RETRY_ERROR,
    LOCAL_CACHE_UPDATE,
    BROKEN_UPDATE,
    FINISHED,
    ERROR,
    DELETE_ERROR,
    PROXY_ERROR,
    NOT_ONLINE_ERROR,
    CONNECTION_LOST_ERROR
}
