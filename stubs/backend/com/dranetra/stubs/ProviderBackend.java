/*
 * Stand-in for the app's backend and its IPTV provider, which can't be had here. On 127.0.0.1,
 * over HTTP and over HTTPS (a self-signed certificate made at start), it serves the media files of
 * a folder as streams and counts those in progress; /status answers the provider's connection
 * counter, and past max_connections a stream is refused with 403 MAX_CONNECTIONS; /favorites
 * records add and remove per channel and lists them on GET; /device/bench-auth accepts only the
 * admin code it was started with.
 *
 * Alone: java com.dranetra.stubs.ProviderBackend MEDIA_DIR [HTTP_PORT] [HTTPS_PORT] [MAX] [ADMIN_CODE]
 */
package com.dranetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ProviderBackend {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    private final File media;
    private final int maxConnections;
    private final String adminCode;
    private final AtomicInteger streams = new AtomicInteger();
    /** Channel to its favourite state, in the order first seen. */
    private final Map<String, Boolean> favorites = new LinkedHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final SSLContext ssl;

    public ProviderBackend(File media, int httpPort, int httpsPort, int maxConnections,
                           String adminCode) throws Exception {
        this.media = media;
        this.maxConnections = maxConnections;
        this.adminCode = adminCode;
        ssl = selfSigned();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", new Handler());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public String httpUrl(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public String httpsUrl(String path) {
        return "https://127.0.0.1:" + https.getAddress().getPort() + path;
    }

    /** A context that trusts this stand-in's certificate, for its HTTPS clients. */
    public SSLContext sslContext() {
        return ssl;
    }

    /** The favourite state recorded for a channel, null when it was never posted. */
    public synchronized Boolean favorite(String channel) {
        return favorites.get(channel);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private final class Handler implements HttpHandler {
        @Override public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/status")) {
                    send(exchange, 200, "application/json", "{\"active_connections\": " + streams.get()
                            + ", \"max_connections\": " + maxConnections + "}");
                } else if (path.equals("/favorites")) {
                    favorites(exchange);
                } else if (path.equals("/device/bench-auth")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = CODE.matcher(body);
                    boolean ok = "POST".equals(exchange.getRequestMethod()) && m.find()
                            && !adminCode.isEmpty() && adminCode.equals(m.group(1));
                    send(exchange, ok ? 200 : 403, "application/json", ok ? "{\"ok\":true}" : "{\"ok\":false}");
                } else {
                    stream(exchange, path);
                }
            } finally {
                exchange.close();
            }
        }

        private void favorites(HttpExchange exchange) throws IOException {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            StringBuilder out = new StringBuilder();
            synchronized (ProviderBackend.this) {
                String action = query.get("action");
                if ("POST".equals(exchange.getRequestMethod()) && action != null) {
                    if (!action.equals("add") && !action.equals("remove")) {
                        send(exchange, 400, "text/plain", "action must be add or remove");
                        return;
                    }
                    favorites.put(query.getOrDefault("channel", ""), action.equals("add"));
                }
                for (Map.Entry<String, Boolean> e : favorites.entrySet()) {
                    if (e.getValue()) out.append(e.getKey()).append('\n');
                }
            }
            send(exchange, 200, "text/plain", out.toString());
        }

        private void stream(HttpExchange exchange, String path) throws IOException {
            File file = new File(media, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            if (streams.incrementAndGet() > maxConnections) {
                streams.decrementAndGet();
                send(exchange, 403, "text/plain", "MAX_CONNECTIONS reached");
                return;
            }
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", mime(path));
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } finally {
                streams.decrementAndGet();
            }
        }
    }

    private static String mime(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ProviderBackend MEDIA_DIR [HTTP_PORT] [HTTPS_PORT] [MAX] [ADMIN_CODE]");
            System.exit(2);
        }
        ProviderBackend backend = new ProviderBackend(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 0,
                args.length > 3 ? Integer.parseInt(args[3]) : 1,
                args.length > 4 ? args[4] : "");
        System.out.println("backend " + backend.httpUrl("/") + " · " + backend.httpsUrl("/"));
        Thread.currentThread().join();
    }
}
