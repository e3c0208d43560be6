package io.swagger.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.downloadmanager.login.LoginResponse;

import io.swagger.client.Configuration;
import io.swagger.client.LocalServer;

import org.junit.jupiter.api.Test;

class LoginApiTest {

    @Test
    void sessionIdIsReadFromTheXmlAnswer() throws Exception {
        try (LocalServer server = new LocalServer(200, "application/xml",
                                                  "<mResponse><sessionId>S123</sessionId></mResponse>")) {
            Configuration.getDefaultApiClient().setBasePath(server.baseUrl());
            LoginResponse response = new LoginApi().getSessionKey();

            assertEquals("S123", response.getSessionId());
            assertTrue(response.isSessionValid());
            assertEquals("POST", server.method);
            assertEquals("/navis/xmluser/login", server.path);
        }
    }
}
