/*
 * Categories a DeviceConnectException assigns to a failed device or service call.
 */
package com.bi.downloadmanager.system;

public enum ErrorCode {
    NO_PROXY,
    NOT_ONLINE,
    NOT_FOUND,
    BAD_REQUEST,
    SERVICE_UNAVAILABLE,
    CONNECTION_LOST,
    UNEXPECTED;
}
