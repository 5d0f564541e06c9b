/*
 * Stand-in for the app's server, app.example, which can't be had here: a small receiver for the
 * upload of Ufile. POST /wcm-user/receive?fileuuid=<name>&startPoint=<start>, where <name> is
 * <id>-<length>.mp4, writes the body at offset <start> of the file <name> in its folder and
 * answers the next offset while that file is short of <length>, then the stored file's name.
 * Start: java stubs/app/example/Receiver.java <port> <folder>; the app reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package app.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Receiver {
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wcm-user/receive", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                long start = Long.parseLong(params.get("startPoint"));
                String name = params.get("fileuuid");
                long length = Long.parseLong(name.substring(name.lastIndexOf('-') + 1, name.length() - ".mp4".length()));
                byte[] body = exchange.getRequestBody().readAllBytes();
                File file = new File(folder, name);
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(start);
                    raf.write(body);
                }
                String answer = file.length() < length ? String.valueOf(start + body.length) : name;
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
