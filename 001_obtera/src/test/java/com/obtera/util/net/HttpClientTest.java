package com.obtera.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The HTTP client that the model-service calls and the sitemap jobs go through.
 */
class HttpClientTest {

    @Test
    void requestsGoThroughTheProxySet() throws Exception {
        // a local server in the proxy's place answers with the address it was asked for
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = ("via proxy " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            HttpClient client = new HttpClient();
            client.setProxyHost("127.0.0.1");
            client.setProxyPort(proxy.getAddress().getPort());
            ClientResponse response = client.get(new ClientRequest("http://sandi.invalid/page"));
            assertEquals("via proxy http://sandi.invalid/page", response.getContent());
        } finally {
            proxy.stop(0);
        }
    }
}
