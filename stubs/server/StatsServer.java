package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the stats server at https://stats.example, which is not part of this project.
 * Run it alone with {@code java stubs/server/StatsServer.java [port]} (port 443 by default), or
 * start it in-process with {@link #start(int)}. It serves HTTPS with the key store
 * stubs/stats.example.p12:
 * <ul>
 * <li>POST /api/v3/umid issues a new random UMID;</li>
 * <li>POST /api/v3/event/{pkgKey}/batch and /realtime take the multipart part "file", check its
 * md5 and the request's sign (else code 401), gunzip it and expect a JSON array (batch) or
 * object (realtime) (else code 415), then keep and print each event with its pkgKey.</li>
 * </ul>
 */
public class StatsServer {

    /** One event received: the pkgKey it came under, "batch" or "realtime", and its JSON text. */
    public record Event(String pkgKey, String endpoint, String json) {
    }

    public final List<Event> events = new CopyOnWriteArrayList<Event>();
    public final List<String> umids = new CopyOnWriteArrayList<String>();
    private final HttpsServer httpsServer;

    private StatsServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stats.example.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/api/v3/", this::handle);
    }

    public static StatsServer start(int port) throws Exception {
        StatsServer server = new StatsServer(port);
        server.httpsServer.start();
        return server;
    }

    public void stop() {
        httpsServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("stats server stand-in listening on https://stats.example:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"code\":405}");
            } else if (path.equals("/api/v3/umid")) {
                String umid = UUID.randomUUID().toString().replace("-", "");
                umids.add(umid);
                System.out.println("umid issued: " + umid);
                reply(exchange, 200, "{\"code\":200,\"umid\":\"" + umid + "\"}");
            } else if (path.matches("/api/v3/event/[^/]+/(batch|realtime)")) {
                reply(exchange, 200, "{\"code\":" + receive(exchange, path, body) + "}");
            } else {
                reply(exchange, 404, "{\"code\":404}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"code\":500}");
        }
    }

    /** Checks and keeps the uploaded events; returns the code to answer. */
    private int receive(HttpExchange exchange, String path, byte[] body) throws Exception {
        String[] parts = path.split("/");
        String pkgKey = parts[4];
        String endpoint = parts[5];
        byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (file == null) {
            return 415;
        }
        String md5 = md5(file);
        Map<String, String> signed = new TreeMap<String, String>();
        for (String key : new String[]{"md5", "ts", "nonce"}) {
            signed.put(key, query.get(key));
        }
        // what the client signs: "POST", the bare URL, then the sorted md5, nonce and ts pairs
        StringBuilder toSign = new StringBuilder("POSThttps://" + exchange.getRequestHeaders().getFirst("Host") + path);
        String separator = "";
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            toSign.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = "&";
        }
        if (!md5.equals(query.get("md5")) || !md5(toSign.toString().getBytes(StandardCharsets.UTF_8)).equals(query.get("sign"))) {
            return 401;
        }
        String text;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return 415;
        }
        List<String> received = endpoint.equals("batch") ? jsonObjects(text) : jsonObjects("[" + text + "]");
        if (received == null || (endpoint.equals("realtime") && received.size() != 1)) {
            return 415;
        }
        for (String json : received) {
            events.add(new Event(pkgKey, endpoint, json));
            System.out.println("event " + endpoint + " pkgKey=" + pkgKey + " " + json);
        }
        return 200;
    }

    /** The content of the multipart part named "file", or null when there is none. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int dataStart = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (dataStart < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, dataStart - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                // the part's data ends with the CRLF before the next delimiter
                byte[] data = new byte[next - 2 - (dataStart + 4)];
                System.arraycopy(body, dataStart + 4, data, 0, data.length);
                return data;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The objects of a JSON array's text, or null when it is not an array of objects. */
    private static List<String> jsonObjects(String text) {
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return null;
        }
        List<String> objects = new ArrayList<String>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth < 0) {
                return null;
            } else if (c == ',' && depth == 0) {
                objects.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty() || !objects.isEmpty()) {
            objects.add(last);
        }
        if (depth != 0 || inString) {
            return null;
        }
        for (String object : objects) {
            if (!object.startsWith("{") || !object.endsWith("}")) {
                return null;
            }
        }
        return objects;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new TreeMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
