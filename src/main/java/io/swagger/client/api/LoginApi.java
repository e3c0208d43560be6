package io.swagger.client.api;

import com.bi.downloadmanager.login.LoginResponse;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.Configuration;
import io.swagger.client.Pair;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Opens and ends the server session. The login answer is XML
 * ({@code <mResponse><sessionId>…</sessionId><error>…</error></mResponse>}) and is bound with
 * JAXB to {@link LoginResponse}.
 */
public class LoginApi {
    /**
     * The path must keep "navis/xmluser/login": Gateway's response filter leaves requests with it
     * out of the log.
     */
    private static final String API_ENDPOINT_LOGIN = "/navis/xmluser/login";
    private static final String API_ENDPOINT_LOGOUT = "/navis/xmluser/logout";
    private ApiClient apiClient;

    public LoginApi() {
        this.apiClient = Configuration.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Login
     * Requests a new session; no credentials are sent (empty form).
     * @return the login answer; a refused login has the session id "-1" and an error text
     * @throws ApiException for an HTTP status of 300 or more, or an answer that is not an mResponse
     */
    public LoginResponse getSessionKey() throws ApiException {
        // The form is empty, but it is still sent as x-www-form-urlencoded because of the content
        // type in invokeForm.
        Map<String, Object> localVarFormParams = new HashMap<String, Object>();
        // The String return type gives the raw body, which JAXB parses below instead of the JSON
        // mapper.
        String xml = invokeForm(API_ENDPOINT_LOGIN, localVarFormParams, "application/xml", new GenericType<String>() {});
        // invokeAPI returns null here only for a 204 answer. It is reported with code 204 even
        // though the HTTP call succeeded.
        if (xml == null) {
            throw new ApiException(204, "empty login response");
        }
        try {
            // A new JAXBContext is built on every login.
            JAXBContext jaxbContext = JAXBContext.newInstance(LoginResponse.class);
            return (LoginResponse) jaxbContext.createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (JAXBException | ClassCastException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Logout
     * Ends the given session.
     * @param sessionKey The session key, sent as form field "sessionId"
     * @throws ApiException for an HTTP status of 300 or more
     */
    public void finishSessionKey(String sessionKey) throws ApiException {
        Map<String, Object> localVarFormParams = new HashMap<String, Object>();
        // A null key is sent as an empty field, because serialize maps null to "".
        localVarFormParams.put("sessionId", sessionKey);
        // A null return type makes invokeAPI skip the response body.
        invokeForm(API_ENDPOINT_LOGOUT, localVarFormParams, "application/xml", null);
    }

    private <T> T invokeForm(String localVarPath, Map<String, Object> localVarFormParams, String acceptType,
                             GenericType<T> returnType) throws ApiException {
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        Map<String, String> localVarHeaderParams = new HashMap<String, String>();

        final String[] accepts = {
            acceptType
        };
        // With a single type, it is returned unchanged whether or not it is JSON.
        final String accept = apiClient.selectHeaderAccept(accepts);

        final String[] contentTypes = {
            "application/x-www-form-urlencoded"
        };
        // This content type makes serialize build a Form from the form parameters.
        final String contentType = apiClient.selectHeaderContentType(contentTypes);

        String[] authNames = new String[] {  };

        // Both login and logout are always POST.
        return apiClient.invokeAPI(localVarPath, "POST", localVarQueryParams, null, localVarHeaderParams,
                                   localVarFormParams, accept, contentType, authNames, returnType);
    }
}
