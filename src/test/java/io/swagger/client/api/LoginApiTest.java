package io.swagger.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.downloadmanager.login.LoginResponse;

import io.swagger.client.ApiClient;
import io.swagger.client.LocalServer;

import org.junit.jupiter.api.Test;

class LoginApiTest {

    private static LoginResponse login(LocalServer server) throws Exception {
        return new LoginApi(new ApiClient().setBasePath(server.baseUrl())).getSessionKey();
    }

    @Test
    void sessionIdIsReadFromTheXmlAnswer() throws Exception {
        try (LocalServer server = new LocalServer(200, "application/xml",
                                                  "<mResponse><sessionId>S123</sessionId></mResponse>")) {
            LoginResponse response = login(server);

            assertEquals("S123", response.getSessionId());
            assertTrue(response.isSessionValid());
            assertEquals("POST", server.method);
            assertEquals("/navis/xmluser/login", server.path);
        }
    }

    @Test
    void refusedLoginIsInvalidWithItsErrorText() throws Exception {
        try (LocalServer server = new LocalServer(200, "application/xml",
                                                  "<mResponse><sessionId>-1</sessionId><error>unknown user</error></mResponse>")) {
            LoginResponse response = login(server);

            assertFalse(response.isSessionValid());
            assertEquals("unknown user", response.getErrorMessage());
        }
    }
}
