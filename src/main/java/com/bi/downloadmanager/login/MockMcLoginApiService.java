/*
 * Serves a login response read from the mocked file LoginResponse.json instead of calling a
 * server; finishing a session does nothing.
 */
package com.bi.downloadmanager.login;

import com.bi.downloadmanager.utils.MockedFile;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.ApiException;

import java.io.IOException;

public class MockMcLoginApiService implements LoginApiService {
    @Override
    public LoginResponse getSessionKey() throws ApiException {
        return getMockFile("LoginResponse.json", LoginResponse.class);
    }

    @Override
    public void finishSessionKey(String sessionKey) {
//        do nothing
    }


    /**
     * Each call creates a new ObjectMapper and reads the whole file into the given type; any
     * IOException is rethrown as ApiException, so callers see the same exception type as from the
     * real service.
     */
    private <T> T getMockFile(String mockFileName, Class<T> clazz) throws ApiException {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            MockedFile file = new MockedFile(mockFileName);
            return objectMapper.readValue(file.open(), clazz);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
