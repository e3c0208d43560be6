package io.swagger.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Sends the API requests: base path + endpoint path, through the JAX-RS client set with
 * setHttpClient (a default Jersey client with the JSON provider until one is set).
 */
public class ApiClient {
    private static final Logger logger = LogManager.getLogger(ApiClient.class);
    /**
     * Matches case-insensitively, with optional parameters after ';'. For example,
     * "application/vnd.x+json; charset=UTF-8" matches, while "text/json" and
     * "application/json-patch" do not.
     */
    private static final Pattern JSON_MIME =
        Pattern.compile("(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$");

    /**
     * Volatile, so a base path set on one thread is seen by the threads sending requests. Requests
     * go to localhost until setBasePath is called.
     */
    private volatile String basePath = "http://localhost";
    /**
     * No caller switches debugging on, so Gateway never adds request logging.
     */
    private final boolean debugging = false;
    private final JSON json = new JSON();
    /**
     * Created lazily under the lock in getHttpClient, so at most one default client is built.
     */
    private volatile Client httpClient;

    /**
     * Gets the JSON instance to do JSON serialization and deserialization.
     *
     * @return JSON
     */
    public JSON getJSON() {
        return json;
    }

    /**
     * The client requests are sent through; builds a default Jersey client when none was set.
     *
     * @return the HTTP client
     */
    public synchronized Client getHttpClient() {
        if (httpClient == null) {
            ClientConfig config = new ClientConfig();
            // Registering the resolver makes the client's Jackson provider use this class's
            // mapper.
            config.register(json);
            config.register(JacksonFeature.class);
            httpClient = ClientBuilder.newBuilder().withConfig(config).build();
        }
        return httpClient;
    }

    /**
     * Set the HTTP client used by all later requests.
     *
     * @param httpClient the JAX-RS client
     * @return API client
     */
    public synchronized ApiClient setHttpClient(Client httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    /**
     * Endpoint paths are appended to this base path (e.g. "http://localhost:8089").
     *
     * @param basePath base path, root context of the server
     * @return API client
     */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Check that whether debugging is enabled for this API client.
     *
     * @return True if debugging is switched on
     */
    public boolean isDebugging() {
        return debugging;
    }

    /**
     * Select the Accept header's value from the given accepts array:
     * if JSON exists in the given array, use it;
     * otherwise use all of them (joining into a string)
     *
     * @param accepts The accepts array to select from
     * @return The Accept header to use. If the given array is empty,
     *   null will be returned (not to set the Accept header explicitly).
     */
    public String selectHeaderAccept(String[] accepts) {
        // Returning null means invokeAPI sets no Accept header.
        if (accepts.length == 0) {
            return null;
        }
        for (String accept : accepts) {
            if (isJsonMime(accept)) {
                return accept;
            }
        }
        // With no JSON type, all are offered. For example, {"text/plain", "application/xml"} gives
        // "text/plain,application/xml".
        return String.join(",", accepts);
    }

    /**
     * Select the Content-Type header's value from the given array:
     * if JSON exists in the given array, use it;
     * otherwise use the first one of the array.
     *
     * @param contentTypes The Content-Type array to select from
     * @return The Content-Type header to use. If the given array is empty,
     *   JSON will be used.
     */
    public String selectHeaderContentType(String[] contentTypes) {
        // An empty array yields JSON. For GET, HEAD and DELETE the value is unused, since no
        // entity is sent.
        if (contentTypes.length == 0) {
            return "application/json";
        }
        for (String contentType : contentTypes) {
            if (isJsonMime(contentType)) {
                return contentType;
            }
        }
        return contentTypes[0];
    }

    /**
     * Check if the given MIME is a JSON MIME.
     * JSON MIME examples:
     *   application/json
     *   application/json; charset=UTF8
     *   APPLICATION/JSON
     *   application/vnd.company+json
     * @param mime MIME
     * @return True if the MIME type is JSON
     */
    private boolean isJsonMime(String mime) {
        return mime != null && (mime.equals("*/*") || JSON_MIME.matcher(mime).matches());
    }

    /**
     * Invoke API by sending HTTP request with the given options.
     *
     * @param <T> Type
     * @param path The sub-path of the HTTP URL, appended to the base path
     * @param method The request method, one of "GET", "POST", "PUT", "HEAD" and "DELETE"
     * @param queryParams The query parameters (none are sent)
     * @param body The request body object, sent when there are no form parameters
     * @param headerParams The header parameters (none are sent)
     * @param formParams The form parameters; values are sent as String.valueOf, null as ""
     * @param accept The request's Accept header
     * @param contentType The request's Content-Type header
     * @param authNames The authentications to apply (none are defined)
     * @param returnType The return type into which to deserialize the JSON response body;
     *   a String return type gets the body as it is, null ignores the body
     * @return The response body in type of string, null for a 204 answer or a null returnType
     * @throws ApiException for an HTTP status of 300 or more (status as code, body as message) or
     *   a body that cannot be deserialized; transport failures are thrown as the unchecked
     *   javax.ws.rs.ProcessingException
     */
    public <T> T invokeAPI(String path, String method, List<Pair> queryParams, Object body,
                           Map<String, String> headerParams, Map<String, Object> formParams, String accept,
                           String contentType, String[] authNames, GenericType<T> returnType)
        throws ApiException {
        Invocation.Builder invocationBuilder = getHttpClient().target(this.basePath).path(path).request();
        if (accept != null) {
            invocationBuilder = invocationBuilder.accept(accept);
        }
        // queryParams, headerParams and authNames are not evaluated: the API classes send no query
        // parameters and no extra headers, and no authentication scheme is defined, the session
        // key travels in the form body.

        Response response;
        // These methods are sent without an entity. Every other method gets a serialized entity,
        // even when body is null.
        if ("GET".equals(method) || "HEAD".equals(method) || "DELETE".equals(method)) {
            response = invocationBuilder.method(method);
        } else {
            response = invocationBuilder.method(method, serialize(body, formParams, contentType));
        }

        try {
            int statusCode = response.getStatus();
            // 3xx answers count as failures too. The body text becomes the message, or the reason
            // phrase when there is no body.
            if (statusCode >= 300) {
                String message = response.hasEntity() ? response.readEntity(String.class) : null;
                if (message == null || message.isEmpty()) {
                    message = response.getStatusInfo().getReasonPhrase();
                }
                throw new ApiException(statusCode, message);
            }
            // Returns before the body is read. The finally block still closes the response, so the
            // connection is released on every path, including exceptions.
            if (statusCode == Response.Status.NO_CONTENT.getStatusCode() || returnType == null) {
                return null;
            }
            return deserialize(response, returnType);
        } finally {
            response.close();
        }
    }

    /**
     * Form parameters become an x-www-form-urlencoded form; otherwise the body is sent as it is.
     */
    private Entity<?> serialize(Object body, Map<String, Object> formParams, String contentType) {
        String mediaType = contentType != null ? contentType : MediaType.APPLICATION_JSON;
        // startsWith also catches a form type with parameters, such as "; charset=UTF-8". In that
        // case body is ignored.
        if (mediaType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
            Form form = new Form();
            if (formParams != null) {
                for (Map.Entry<String, Object> param : formParams.entrySet()) {
                    // A null value becomes an empty field rather than being dropped.
                    form.param(param.getKey(), Objects.isNull(param.getValue()) ? "" : String.valueOf(param.getValue()));
                }
            }
            return Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        }
        return Entity.entity(body, mediaType);
    }

    /**
     * Reads the body as text and maps it with the JSON ObjectMapper, so the result does not depend
     * on the response's Content-Type or on the providers registered on the client.
     */
    @SuppressWarnings("unchecked")
    private <T> T deserialize(Response response, GenericType<T> returnType) throws ApiException {
        String body = response.readEntity(String.class);
        // String is returned before the empty check, so a String caller gets the body exactly as
        // read.
        if (returnType.getRawType() == String.class) {
            return (T) body;
        }
        if (body == null || body.isEmpty()) {
            return null;
        }
        ObjectMapper mapper = json.getMapper();
        try {
            // constructType keeps generic arguments, so a type such as List<DownloadFile> is
            // mapped element by element.
            return mapper.readValue(body, mapper.getTypeFactory().constructType(returnType.getType()));
        } catch (IOException e) {
            logger.error("cannot deserialize response body to {}", returnType.getType(), e);
            // The cause is kept, and the code stays 0.
            throw new ApiException(e);
        }
    }
}
