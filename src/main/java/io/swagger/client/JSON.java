package io.swagger.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;

/**
 * Supplies the ObjectMapper used for the API's JSON; registered as a JAX-RS component, so the
 * Jackson provider of the HTTP client uses it too. Unknown JSON properties are ignored.
 */
public class JSON implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper;

    public JSON() {
        mapper = new ObjectMapper();
        // Null fields are left out of the JSON, so model fields that default to null are not sent.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // New properties from the server then do not break deserialization of older models.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // The same mapper is returned for every type; the type argument is not consulted.
        return mapper;
    }

    /**
     * The same mapper getContext hands out, for ApiClient's own reading of response bodies.
     */
    ObjectMapper getMapper() {
        return mapper;
    }
}
