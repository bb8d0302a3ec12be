/*
 * Replacement for the app's catalogue and registration server, on 127.0.0.1. GET serves the files
 * of a folder, with "{server}" in a .json file replaced by this server's own address; a POST to
 * REGISTER_PATH records the registration form that it carries.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts an HTTP server as soon as it is built, with one handler for every path: a POST to
 * REGISTER_PATH is split into URL-decoded key=value pairs, and the map is added to registrations,
 * which other threads can read while requests arrive; a GET returns a file that resolves inside
 * the folder; anything else gets 404.
 */
public class CatalogueServer {

    public static final String REGISTER_PATH = "/register.php";

    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    private final Path folder;
    private final HttpServer server;

    /**
     * Serves folder on the given port of 127.0.0.1, or on a free one when port is 0.
     */
    public CatalogueServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/plain";
        if (exchange.getRequestMethod().equals("POST") && path.equals(REGISTER_PATH)) {
            Map<String, String> form = new HashMap<>();
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : posted.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            registrations.add(form);
            System.out.println("registration gcmId=" + form.get("gcmId") + " userId=" + form.get("userId"));
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET")) {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                type = Files.probeContentType(file);
                if (file.toString().endsWith(".json")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{server}", url(""))
                            .getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
