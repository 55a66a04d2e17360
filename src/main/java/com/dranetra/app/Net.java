package com.dranetra.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** HTTP/HLS probe helpers with credentials always redacted. */
final class Net {

    static final String UA = "DraneTra/1.0 (Android TV; Media3)";

    private Net() { }

    /** Hides anything containing a URL; otherwise masks userinfo, XtreamCodes path credentials and sensitive query values. */
    static String sanitize(String url) {
        if (url == null) return "";
        if (url.matches("(?is).*?[a-z][a-z0-9+.-]*://.*")) return "[url]";
        return url
            .replaceAll("://[^/@\\s]+:[^/@\\s]+@", "://***:***@")
            .replaceAll("(?i)(/(?:live|movie|series)/)[^/]+/[^/]+/", "$1***/***/")
            .replaceAll("(?i)([?&](username|password|token|auth|key|pass|sid)=)[^&]*", "$1***");
    }

    /** One-line diagnosis for a single URL. */
    static String probe(String url, String override) {
        HttpResult r = http(url, override, "GET", 8000);
        StringBuilder sb = new StringBuilder();
        if (r.error != null) {
            return "Sin respuesta HTTP · " + r.error + " · " + r.totalMs + " ms";
        }
        sb.append("HTTP ").append(r.status).append(" · content-type ")
          .append(r.contentType == null ? "desconocido" : r.contentType)
          .append(" · ").append(r.totalMs).append(" ms");
        if (r.location != null) sb.append(" · redirección presente");
        // Heuristic: HTML instead of stream usually means the channel is down
        if (r.contentType != null && r.contentType.contains("text/html"))
            sb.append(" · el servidor devolvió HTML, no video (canal no disponible o límite de conexiones)");
        if (r.body != null && r.body.trim().startsWith("<"))
            sb.append(" · cuerpo HTML");
        return sb.toString();
    }

    /** Raw GET with manual redirect handling so we can see every hop. */
    static HttpResult http(String url, String override, String method, int timeout) {
        HttpResult r = new HttpResult();
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            String current = url;
            for (int hop = 0; hop < 5; hop++) {
                c = (HttpURLConnection) new URL(current).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", override != null ? override : UA);
                c.setRequestProperty("Accept", "*/*");
                c.setRequestProperty("Connection", "close");
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                c.connect();
                r.connectMs = System.currentTimeMillis() - t0;
                r.status = c.getResponseCode();
                r.ttfbMs = System.currentTimeMillis() - t0; // approx. to headers
                r.contentType = c.getContentType();
                r.contentLength = c.getHeaderField("Content-Length");
                r.location = c.getHeaderField("Location");
                r.finalUrl = current;
                for (String h : new String[]{"Server", "Content-Type", "Content-Length",
                        "Location", "Transfer-Encoding", "Cache-Control",
                        "Access-Control-Allow-Origin"}) {
                    String v = c.getHeaderField(h);
                    if (v != null) r.headers.add(h + ": " + sanitize(v));
                }
                if (r.status >= 300 && r.status < 400 && r.location != null) {
                    current = new URL(new URL(current), r.location).toString();
                    c.disconnect();
                    continue;
                }
                if (r.status >= 200 && r.status < 300 && "GET".equals(method)) {
                    r.body = read(c.getInputStream(), 4096);
                }
                break;
            }
        } catch (Exception e) {
            r.error = e.getClass().getSimpleName()
                + (e.getMessage() == null ? "" : ": " + sanitize(e.getMessage()));
        } finally {
            r.totalMs = System.currentTimeMillis() - t0;
            if (c != null) c.disconnect();
        }
        return r;
    }

    /** POST a JSON body and keep the response body. */
    static HttpResult postJson(String url, String json, int timeout) {
        HttpResult r = new HttpResult();
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            byte[] body = json == null ? new byte[0] : json.getBytes("UTF-8");
            c.getOutputStream().write(body);
            c.getOutputStream().flush();
            r.status = c.getResponseCode();
            r.finalUrl = url;
            InputStream in = (r.status >= 200 && r.status < 300)
                ? c.getInputStream() : c.getErrorStream();
            if (in != null) r.body = read(in, 2048);
        } catch (Exception e) {
            // Only the exception type is kept so the URL never surfaces.
            r.error = e.getClass().getSimpleName();
        } finally {
            r.totalMs = System.currentTimeMillis() - t0;
            if (c != null) c.disconnect();
        }
        return r;
    }

    private static String read(InputStream in, int max) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] buf = new char[max];
            int n = br.read(buf);
            br.close();
            return n > 0 ? new String(buf, 0, n) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Layer-by-layer report for one URL: DNS -> TCP -> HTTP -> HLS manifest ->
     * first segment. Every credential is redacted. Returns plain text.
     */
    static String inspect(String url, boolean deep) {
        StringBuilder o = new StringBuilder();
        String host; int port; String scheme;
        try {
            URL u = new URL(url);
            host = u.getHost(); scheme = u.getProtocol();
            port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
        } catch (Exception e) {
            return "RED\n  URL no válida: " + e.getClass().getSimpleName() + "\n";
        }

        o.append("RED\n");
        o.append("  Host: [redacted]\n");
        o.append("  Puerto: [redacted]\n");

        // --- DNS ---
        long t = System.currentTimeMillis();
        StringBuilder v4 = new StringBuilder(), v6 = new StringBuilder();
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet6Address) v6.append(v6.length() > 0 ? ", " : "").append(a.getHostAddress());
                else v4.append(v4.length() > 0 ? ", " : "").append(a.getHostAddress());
            }
            o.append("  DNS: resuelta en ").append(System.currentTimeMillis() - t).append(" ms\n");
        } catch (Exception e) {
            o.append("  DNS: FALLÓ · ").append(e.getClass().getSimpleName())
             .append(" tras ").append(System.currentTimeMillis() - t).append(" ms\n");
        }

        o.append("  IPv4: [redacted]\n");
        o.append("  IPv6: [redacted]\n");

        // --- TCP ---
        String tcp; String realIp = null;
        t = System.currentTimeMillis();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 8000);
            if (s.getInetAddress() != null)
                realIp = s.getInetAddress().getHostAddress()
                      + (s.getInetAddress() instanceof Inet4Address ? " (IPv4)" : " (IPv6)");
            tcp = "conectado en " + (System.currentTimeMillis() - t) + " ms";
        } catch (Exception e) {
            tcp = "FALLÓ · " + e.getClass().getSimpleName()
                + " tras " + (System.currentTimeMillis() - t) + " ms";
        }
        o.append("  IP usada realmente: [redacted]\n");
        o.append("  Protocolo: ").append(scheme.toUpperCase()).append('\n');
        o.append("  TCP: ").append(tcp).append('\n');

        // --- HTTP ---
        o.append("\nHTTP\n");
        o.append("  URL inicial: [redacted]\n");
        HttpResult r = http(url, UA, "GET", 8000);
        if (r.error != null) {
            o.append("  HTTP status: sin respuesta · ").append(r.error).append('\n');
            o.append("  Tiempo de conexión: ").append(r.totalMs).append(" ms\n");
            return o.toString();
        }
        boolean redirected = r.finalUrl != null && !r.finalUrl.equals(url);
        o.append("  Redirección: ").append(redirected ? "sí" : "no").append('\n');
        o.append("  URL final: [redacted]\n");
        o.append("  HTTP status: ").append(r.status).append('\n');
        o.append("  Content-Type: ").append(r.contentType == null ? "desconocido" : r.contentType).append('\n');
        o.append("  Content-Length: ").append(r.contentLength == null ? "no informado" : r.contentLength).append('\n');
        o.append("  Tiempo de conexión: ").append(r.connectMs).append(" ms\n");
        o.append("  TTFB: ").append(r.ttfbMs).append(" ms\n");
        for (String h : r.headers) o.append("  · ").append(h).append('\n');

        String body = r.body == null ? "" : r.body.trim();
        if (body.startsWith("<")) {
            o.append("  Respuesta: HTML/XML, no video (canal caído, credenciales sin acceso o límite de conexiones)\n");
            return o.toString();
        }
        boolean hlsUrl = deep || body.startsWith("#EXTM3U");
        if (!hlsUrl) return o.toString();

        // --- HLS manifest ---
        o.append("\nHLS\n");
        if (!body.startsWith("#EXTM3U")) {
            o.append("  Playlist válida: no (la respuesta no empieza por #EXTM3U)\n");
            return o.toString();
        }
        String manifestUrl = r.finalUrl != null ? r.finalUrl : url;
        boolean master = body.contains("#EXT-X-STREAM-INF");
        o.append("  Playlist válida: sí\n");
        o.append("  Tipo: ").append(master ? "master (variantes)" : "media (segmentos)").append('\n');

        if (master) {
            String variant = firstUri(body);
            if (variant == null) {
                o.append("  Variantes encontradas: 0 (master vacío)\n");
                return o.toString();
            }
            variant = resolve(manifestUrl, variant);
            o.append("  Variante seguida: [redacted]\n");
            HttpResult vr = http(variant, UA, "GET", 8000);
            if (vr.error != null || vr.body == null || !vr.body.trim().startsWith("#EXTM3U")) {
                o.append("  Variante: FALLÓ · ").append(vr.error != null ? vr.error
                    : "HTTP " + vr.status + " sin playlist válida").append('\n');
                return o.toString();
            }
            o.append("  Variante HTTP: ").append(vr.status).append(" · ").append(vr.totalMs).append(" ms\n");
            body = vr.body.trim();
            manifestUrl = vr.finalUrl != null ? vr.finalUrl : variant;
        }

        List<String> segs = new ArrayList<>();
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            segs.add(line);
        }
        o.append("  Segmentos encontrados: ").append(segs.size()).append('\n');
        if (segs.isEmpty()) {
            o.append("  El proveedor devolvió una lista sin segmentos\n");
            return o.toString();
        }
        // --- first segment download (the step where live streams really die)
        String first = segs.get(0);
        boolean segAbsolute = first.startsWith("http://") || first.startsWith("https://");
        String segUrl = resolve(manifestUrl, first);
        o.append("  Segmento 1: [redacted]\n");
        o.append("  URL: ").append(segAbsolute ? "absoluta" : "relativa").append('\n');
        o.append("  Origen del segmento: [redacted]\n");
        Segment seg = download(segUrl);
        if (seg.error != null) {
            o.append("  HTTP: FALLÓ · ").append(seg.error).append('\n');
            o.append("  Bytes recibidos: 0\n");
        } else {
            o.append("  HTTP: ").append(seg.status).append(" · ").append(seg.ms).append(" ms\n");
            o.append("  Content-Type: ").append(seg.contentType != null ? seg.contentType : "desconocido").append('\n');
            o.append("  Bytes recibidos: ").append(seg.bytes).append('\n');
            if (seg.status >= 400)
                o.append("  El segmento NO está disponible: la playlist responde 200 pero el video no se descarga\n");
            else if (seg.bytes == 0)
                o.append("  El servidor aceptó el segmento pero no envió datos (0 bytes)\n");
        }

        return o.toString();
    }

    private static String firstUri(String m3u) {
        for (String l : m3u.split("\n")) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) return l;
        }
        return null;
    }

    private static String resolve(String manifest, String ref) {
        try { return new URL(new URL(manifest), ref).toString(); }
        catch (Exception e) { return ref; }
    }

    static final class Segment {
        int status; long ms; String contentType, error; int bytes;
    }

    /** Downloads up to 64 KB of the first segment. A playlist can return
     *  200 and still serve an empty or rejected segment; this is the check
     *  that catches "the channel does not play". */
    static Segment download(String url) {
        Segment s = new Segment();
        long t = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "*/*");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.connect();
            s.status = c.getResponseCode();
            s.contentType = c.getContentType();
            if (s.status < 400) {
                InputStream in = c.getInputStream();
                byte[] buf = new byte[16384];
                while (s.bytes < 65536) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    s.bytes += n;
                }
                in.close();
            }
        } catch (Exception e) {
            s.error = e.getClass().getSimpleName()
                + (e.getMessage() == null ? "" : ": " + sanitize(e.getMessage()));
        } finally {
            s.ms = System.currentTimeMillis() - t;
            if (c != null) c.disconnect();
        }
        return s;
    }
    private static String hostOf(String url) {
        try { return new URL(url).getHost(); } catch (Exception e) { return "otro servidor"; }
    }


    /** Lists real (non-loopback, up) addresses bound to this device, IPv4
     *  and IPv6 separated. Returns an IPv4 field, a 0x01 separator and an
     *  IPv6 field. */
    static String localAddresses() {
        StringBuilder ipv4 = new StringBuilder();
        StringBuilder ipv6 = new StringBuilder();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a.isLoopbackAddress()) continue;
                    String addr = a.getHostAddress();
                    if (addr == null) continue;
                    int z = addr.indexOf('%');
                    if (z > -1) addr = addr.substring(0, z);
                    StringBuilder target = addr.contains(":") ? ipv6 : ipv4;
                    if (target.length() > 0) target.append(", ");
                    target.append(addr).append(" (").append(nif.getName()).append(")");
                }
            }
        } catch (Exception e) { /* ignored; whatever was collected is returned */ }
        return ipv4 + "\u0001" + ipv6;
    }

    static final class HttpResult {
        int status; long totalMs; long connectMs; long ttfbMs;
        String contentType, contentLength, location, finalUrl, error, body;
        List<String> headers = new ArrayList<>();
    }

}
