/*
 * Abstracts the login backend: fetching a session key and finishing one.
 */
package com.bi.downloadmanager.login;

import io.swagger.client.ApiException;

public interface LoginApiService {
    LoginResponse getSessionKey() throws ApiException;

    void finishSessionKey(String sessionKey);
}
