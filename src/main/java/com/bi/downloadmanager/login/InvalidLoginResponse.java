/*
 * Builds login responses whose session id is always the INVALID_SESSION marker, so isSessionValid
 * reports false, optionally carrying an error message and status code.
 */
package com.bi.downloadmanager.login;

public class InvalidLoginResponse extends LoginResponse{

    public InvalidLoginResponse() {
        this.sessionId = INVALID_SESSION;
    }

    public InvalidLoginResponse(String errorMessage) {
        this.sessionId = INVALID_SESSION;
        this.errorMessage = errorMessage;
    }

    public InvalidLoginResponse(String errorMessage, int statusCode) {
        this.sessionId = INVALID_SESSION;
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }
}
