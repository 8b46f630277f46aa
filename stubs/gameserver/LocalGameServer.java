// Stand-in for the game's web server, for tests and the start: a small local HTTP server, not
// the real one. It serves files from a folder with a Cache-Control max-age, and takes the API
// requests SupUtils.sendApiRequest sends ("index.php?eID=api&key=...&action=...&data=...&hash=..."),
// checking the hash as the app computes it and printing the decoded fields.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalGameServer {

    private final HttpServer server;
    private final File root;
    private final int maxAgeSeconds;
    private final BlockingQueue<Map<String, String>> apiRequests = new LinkedBlockingQueue<>();

    /**
     * Listens on a free loopback port; files are served from root.
     */
    public LocalGameServer(File root, int maxAgeSeconds) throws IOException {
        this.root = root;
        this.maxAgeSeconds = maxAgeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL of the game page on this server, e.g. "http://127.0.0.1:40123/index.php?l=1".
     */
    public String getBaseURL() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/index.php?l=1";
    }

    /**
     * The decoded fields of the next API request with a valid hash, plus "action"; null when none
     * arrives in time.
     */
    public Map<String, String> takeApiRequest(long timeoutMillis) throws InterruptedException {
        return apiRequests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if ("api".equals(query.get("eID"))) {
            handleApi(exchange, query);
            return;
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            respond(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().add("Cache-Control", "public, max-age=" + maxAgeSeconds);
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
        respond(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * The hash is SHA-1 of key + action + data, where data is the URL-encoded Base64 text exactly
     * as it stands in the request's query.
     */
    private void handleApi(HttpExchange exchange, Map<String, String> rawQuery) throws IOException {
        String key = decode(rawQuery.get("key"));
        String action = decode(rawQuery.get("action"));
        String data = rawQuery.get("data");
        if (key == null || action == null || data == null || !sha1Hex(key + action + data).equals(rawQuery.get("hash"))) {
            System.out.println("[game server] API request refused: bad hash");
            respond(exchange, 403, "bad hash".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fieldsText = new String(Base64.getDecoder().decode(decode(data)), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, String> field : parse(fieldsText).entrySet()) {
            fields.put(field.getKey(), decode(field.getValue()));
        }
        fields.put("action", action);
        System.out.println("[game server] API " + action + ": " + fields);
        apiRequests.add(fields);
        respond(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits "a=1&b=2" into its raw, still encoded values.
     */
    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return values;
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
