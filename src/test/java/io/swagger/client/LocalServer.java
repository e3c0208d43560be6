package io.swagger.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One-answer HTTP server on 127.0.0.1 (free port) for the client tests; remembers the last request.
 */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final int status;
    private final String contentType;
    private final String responseBody;

    public volatile String method;
    public volatile String path;
    public volatile String requestContentType;
    public volatile String accept;
    public volatile String requestBody;

    public LocalServer(int status, String contentType, String responseBody) throws IOException {
        this.status = status;
        this.contentType = contentType;
        this.responseBody = responseBody;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The last request body decoded as x-www-form-urlencoded fields.
     */
    public Map<String, String> form() {
        Map<String, String> fields = new HashMap<>();
        if (requestBody != null && !requestBody.isEmpty()) {
            for (String pair : requestBody.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                           nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        requestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        accept = exchange.getRequestHeaders().getFirst("Accept");
        requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (responseBody == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
