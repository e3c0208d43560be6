/*
 * Runs the session-key request off the calling thread and always hands back a future of a
 * LoginResponse, turning API failures into invalid responses instead of exceptions.
 */
package com.bi.downloadmanager.login;

import io.swagger.client.ApiException;

import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginService {

    final Logger logger = LogManager.getLogger(LoginService.class);


    @Inject
    LoginApiService loginApiService;

    public CompletableFuture<LoginResponse> login() {
        CompletableFuture<LoginResponse> sessionCompletableFuture = new CompletableFuture<>();
        // Uses the default async executor; when getSessionKey throws ApiException, the returned
        // future still completes normally, carrying an InvalidLoginResponse with the exception's
        // message and code, so only other exceptions complete it exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loginApiService.getSessionKey();
            } catch (ApiException e) {
                logger.error("login failed", e);
                sessionCompletableFuture.completeExceptionally(e);

                InvalidLoginResponse invalidLoginResponse;
                if (e instanceof ApiException) {
                    invalidLoginResponse = new InvalidLoginResponse(e.getMessage(), e.getCode());
                } else {
                    invalidLoginResponse = new InvalidLoginResponse(e.getMessage());
                }
                return invalidLoginResponse;
            }
        });
    }
}
