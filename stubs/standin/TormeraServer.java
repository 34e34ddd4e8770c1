/*
 * Stand-in for the Tormera SDK's server (not rebuilt here): a plain local HTTP server on
 * 127.0.0.1 that serves the manifest from stubs/standin/data/manifest.json (its "{server}" marks
 * become this server's address), the files under stubs/standin/data/assets, the server
 * timestamp, and takes the analytics posts, plain and priority, recording every request it gets (its path,
 * API key and body).
 * The SDK is pointed at it with the system property tormera.server (see io.tormera.sdk.ServerUrl).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TormeraServer {
    /** One request as the server got it. */
    public static final class Request {
        public final String path;
        public final String apiKey;
        public final String body;

        Request(String path, String apiKey, String body) {
            this.path = path;
            this.apiKey = apiKey;
            this.body = body;
        }
    }

    private final HttpServer server;
    /** The data folder, stubs/standin/data under the working directory. */
    private final File data = new File("stubs/standin/data");
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public TormeraServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests whose path starts with the given prefix, in the order they came. */
    public List<Request> requestsTo(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, exchange.getRequestHeaders().getFirst("apiKey"), body));
        if (path.startsWith("/api/v1/manifest")) {
            String manifest = new String(Files.readAllBytes(new File(data, "manifest.json").toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", manifest.replace("{server}", address()).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/v1/server-timestamp")) {
            send(exchange, 200, "application/json", ("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/v1/analytics")) {
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/assets/")) {
            File file = new File(new File(data, "assets"), path.substring("/assets/".length()));
            if (file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
