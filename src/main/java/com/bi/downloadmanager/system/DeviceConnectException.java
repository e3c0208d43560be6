/*
 * Wraps a failed device or API call as a CompletionException and classifies it into an ErrorCode.
 * An explicit status code of 300 or more decides the code directly. Otherwise the throwable, and
 * then its direct cause, are checked for connection failures or an ApiException status. The
 * status, code and message are exposed through getters.
 */
package com.bi.downloadmanager.system;

import io.swagger.client.ApiException;

import java.net.SocketException;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import org.apache.http.conn.HttpHostConnectException;

public class DeviceConnectException extends CompletionException {

    /**
     * Zero means no status was given, so classification relies on the throwable instead.
     */
    private int statusCode = 0;
    private ErrorCode errorCode = ErrorCode.UNEXPECTED;
    private String errorMessage = "";

    /**
     * No classification happens here: the code stays UNEXPECTED, the status 0 and getErrorMessage
     * returns the empty string, not this message.
     */
    public DeviceConnectException(String message) {
        super(message);
    }

    public DeviceConnectException(Throwable throwable) {
        super(throwable);
        evaluateException(throwable);
    }

    public DeviceConnectException(Throwable throwable, int statusCode) {
        super(throwable);
        this.statusCode = statusCode;
        evaluateException(throwable);
    }

    private void evaluateException(Throwable throwable) {

        // Example: status 503 yields SERVICE_UNAVAILABLE and leaves the message empty; any status
        // below 300, including the default 0, falls through to inspecting the throwable.
        if(statusCode>=300){
            errorCode = getErrorCodeByStatusCode(statusCode);
        }else{
            ErrorCode errorCodeByThrowable = getErrorCodeByThrowable(throwable);
            if(Objects.isNull(errorCodeByThrowable)){
                // Only one level of cause is examined; a matching exception nested deeper leaves
                // the code at UNEXPECTED.
                errorCodeByThrowable = getErrorCodeByThrowable(throwable.getCause());
            }
            if(Objects.nonNull(errorCodeByThrowable)){
                errorCode = errorCodeByThrowable;
            }
            errorMessage = throwable.getMessage();
        }
    }

    private ErrorCode getErrorCodeByThrowable(Throwable throwable){
        // Both a refused host connection and any socket failure are reported as NO_PROXY.
        if( throwable instanceof HttpHostConnectException
            || throwable instanceof SocketException){
            return ErrorCode.NO_PROXY;
        }

        if(throwable instanceof ApiException){
            return getErrorCodeByStatusCode(((ApiException) throwable).getCode());
        }

        return null;
    }

    private ErrorCode getErrorCodeByStatusCode(int statusCode) {
        ErrorCode errorCodeByStatus ;
        // 407 is the proxy authentication status, so it shares NO_PROXY with connection failures;
        // any unlisted code, such as 500, gives UNEXPECTED.
        switch(statusCode){
            case 404:
                errorCodeByStatus = ErrorCode.NOT_FOUND;
                break;
            case 503:
                errorCodeByStatus = ErrorCode.SERVICE_UNAVAILABLE;
                break;
            case 504:
                errorCodeByStatus = ErrorCode.CONNECTION_LOST;
                break;
            case 407:
                errorCodeByStatus = ErrorCode.NO_PROXY;
                break;
            default:
                errorCodeByStatus = ErrorCode.UNEXPECTED;
                break;
        }
        return errorCodeByStatus;
    }

    public int getStatusCode(){
        return statusCode;
    }

    public ErrorCode getErrorCode(){
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
