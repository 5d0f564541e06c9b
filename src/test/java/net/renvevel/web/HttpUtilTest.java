/*
 * Plain JUnit tests of HttpUtil.get against a loopback server. serve() answers every path with one
 * fixed status and body, url() starts such a server on a free port and gives a URL on it, and
 * stop() shuts it after each test. The tests expect get to return the body's JSON "object" member
 * as a map, null when that member is absent, and an IllegalArgumentException for any status other
 * than 200.
 */
package net.renvevel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtilTest {
    /** A loopback server that answers every request with the given status and body. */
    static HttpServer serve(final int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request body is read to its end before the reply, so a client sending a body
                // can finish writing first.
                exchange.getRequestBody().readAllBytes();
                // For an empty body the length is 0, which HttpServer takes as a chunked reply of
                // any length, not as an empty one.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }

    HttpServer server;

    String url(int status, String body) throws IOException {
        server = serve(status, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a";
    }

    @After
    public void stop() {
        // Never null here, since every test calls url() first.
        server.stop(0);
    }

    @Test
    public void returnsTheObjectMember() throws Exception {
        Map<String, Object> object = HttpUtil.get(url(200, "{\"object\":{\"name\":\"微\",\"n\":2}}"));
        assertEquals("微", object.get("name"));
        // A JSON whole number comes back as an Integer, so comparing with a long or a double would
        // fail.
        assertEquals(2, object.get("n"));
    }

    @Test
    public void bodyWithoutObjectGivesNull() throws Exception {
        assertNull(HttpUtil.get(url(200, "{\"other\":1}")));
    }

    @Test
    public void statusOtherThan200Throws() throws Exception {
        String url = url(404, "{\"object\":{}}");
        assertThrows(IllegalArgumentException.class, () -> HttpUtil.get(url));
    }
}
