/*
 * Forwards the login calls to the generated LoginApi client, keeping the client's base path equal
 * to the root context of the session's current start parameters.
 */
package com.bi.downloadmanager.login;

import com.bi.common.system.StartParameters;
import com.bi.downloadmanager.system.SessionModel;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.LoginApi;

import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McLoginApiService implements LoginApiService {

    private static final Logger logger = LogManager.getLogger(McLoginApiService.class);

    @Inject
    SessionModel sessionModel;
    @Inject
    LoginApi loginApi;

    /**
     * Runs after injection: the listener follows later changes to the start parameters, and the
     * direct call applies the value already present, which the listener alone would miss.
     */
    @PostConstruct
    public void init(){
        sessionModel.getStartParameters().addListener((observable, oldValue, newValue) -> {
            updateContext( newValue );
        });
        updateContext( sessionModel.getStartParameters().getValue() );
    }

    private void updateContext(StartParameters startParameters) {
        // Null start parameters leave the previous base path in place.
        if (Objects.nonNull(startParameters)) {
            ApiClient apiClient = loginApi.getApiClient();
            apiClient.setBasePath(startParameters.getRootContext());
        }
    }

    @Override
    public LoginResponse getSessionKey() throws ApiException {
        return loginApi.getSessionKey();
    }

    /**
     * An ApiException is logged and swallowed, so callers never learn whether the session was
     * finished.
     */
    @Override
    public void finishSessionKey(String sessionKey) {
        try {
            loginApi.finishSessionKey(sessionKey);
        } catch (ApiException e) {
            logger.error("error during finish session key", e);
        }
    }
}
