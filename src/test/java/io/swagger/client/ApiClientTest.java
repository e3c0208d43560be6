package io.swagger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.client.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.GenericType;

import org.junit.jupiter.api.Test;

class ApiClientTest {
    private static final String PRODUCTS_JSON = "[{\"id\":\"A1\",\"ntg\":\"NTG6\",\"market\":\"EU\",\"version\":\"v2.10\","
        + "\"packetSize\":\"1234\",\"availableSince\":\"01.02.2024\",\"fileSystemTypes\":[{\"fileSystemType\":\"vfat\"}],"
        + "\"diskNote\":\"disk.note\",\"notInTheModel\":1}]";

    private static <T> T post(String baseUrl, Map<String, Object> form, GenericType<T> returnType) throws ApiException {
        ApiClient apiClient = new ApiClient().setBasePath(baseUrl);
        return apiClient.invokeAPI("/mc/rs/dm/1.0/comand/products", "POST", new ArrayList<>(), null, new HashMap<>(), form,
                                   apiClient.selectHeaderAccept(new String[] {"application/json"}),
                                   apiClient.selectHeaderContentType(new String[] {"application/x-www-form-urlencoded"}),
                                   new String[] {}, returnType);
    }

    @Test
    void jsonAnswerIsReadIntoTheGenericTypeAndFormFieldsArrive() throws Exception {
        UUID uuid = UUID.randomUUID();
        Map<String, Object> form = new HashMap<>();
        form.put("sessionId", "abc");
        form.put("uuid", uuid);
        form.put("empty", null);
        try (LocalServer server = new LocalServer(200, "application/json", PRODUCTS_JSON)) {
            List<Product> products = post(server.baseUrl(), form, new GenericType<List<Product>>() {});

            assertEquals(1, products.size());
            assertEquals("A1", products.get(0).getId());
            assertEquals("vfat", products.get(0).getFileSystemTypesAsString());
            assertEquals("disk.note", products.get(0).getDiskNote().get());
            assertEquals("POST", server.method);
            assertEquals("/mc/rs/dm/1.0/comand/products", server.path);
            assertEquals("application/json", server.accept);
            assertTrue(server.requestContentType.startsWith("application/x-www-form-urlencoded"));
            assertEquals(Map.of("sessionId", "abc", "uuid", uuid.toString(), "empty", ""), server.form());
        }
    }

    @Test
    void statusOf300OrMoreIsThrownWithItsCodeAndBody() throws Exception {
        try (LocalServer server = new LocalServer(404, "text/plain", "no such product")) {
            ApiException e = assertThrows(ApiException.class,
                () -> post(server.baseUrl(), new HashMap<>(), new GenericType<List<Product>>() {}));
            assertEquals(404, e.getCode());
            assertEquals("no such product", e.getMessage());
        }
    }

    @Test
    void nullReturnTypeWith204ReturnsNull() throws Exception {
        try (LocalServer server = new LocalServer(204, null, null)) {
            assertNull(post(server.baseUrl(), Map.of("level", "INFO"), null));
            assertEquals(Map.of("level", "INFO"), server.form());
        }
    }

    @Test
    void transportFailureStaysProcessingException() throws Exception {
        String baseUrl;
        try (LocalServer server = new LocalServer(204, null, null)) {
            baseUrl = server.baseUrl();
        }
        assertThrows(ProcessingException.class, () -> post(baseUrl, new HashMap<>(), null));
    }
}
