package com.dranetra.app;

import static com.dranetra.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The jobs of MainActivity and its bridge: start, device, back, reports, other apps, preview, bench, probes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
public class MainJobsTest {
    private static final String PAGE = "https://appassets.androidplatform.net/index.html";
    private static final String HLS = "application/vnd.apple.mpegurl";
    private ActivityController<MainActivity> main;

    @After public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        until(PlayerActivity::previewResourcesAvailable, 5000);
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static void renderGone(MainActivity a) {
        WebView view = webView(a);
        client(view).onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idle(20);
    }

    @Test public void startsOnTheSplashThenShowsErrorsRetriesAndBlocksOtherOrigins() {
        main = startMain();
        MainActivity a = main.get();
        WebView view = webView(a);
        assertTrue(shows(a, "Iniciando aplicación…"));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        bridge(a);
        client(view).onPageFinished(view, PAGE);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(shows(a, "Iniciando aplicación…"));

        client(view).onReceivedError(view, request(PAGE, true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_FAILED"; }
        });
        idle(20);
        assertTrue(shows(a, "No fue posible cargar Baneador TV"));
        assertTrue(shows(a, "net::ERR_FAILED"));
        click(a, "DIAGNÓSTICO");
        String id = (String) call(bridge(a), "getInstallationId");
        TextView log = texts(a.getWindow().getDecorView()).stream()
                .filter(t -> String.valueOf(t.getText()).startsWith("Versión app: 1.0")).findFirst().orElse(null);
        assertNotNull(log);
        assertTrue(log.isShown());
        assertTrue(log.getText().toString().contains("Installation ID: " + id));
        assertTrue(log.getText().toString().contains("WEBVIEW_ERROR · url=" + PAGE + " mainFrame=true"));
        click(a, "REINTENTAR");
        assertTrue(shows(a, "Iniciando aplicación…"));
        assertFalse(shows(a, "No fue posible cargar Baneador TV"));

        assertTrue(client(view).shouldOverrideUrlLoading(view, request("https://example.org/", true)));
        assertFalse(client(view).shouldOverrideUrlLoading(view, request(PAGE + "#canales", true)));

        for (int gone = 1; gone <= 3; gone++) {
            WebView before = webView(a);
            renderGone(a);
            assertNotSame(before, webView(a));
            assertEquals(PAGE, shadowOf(webView(a)).getLastLoadedUrl());
            assertEquals(gone, call(bridge(a), "getRenderGoneCount"));
        }
        renderGone(a);
        assertTrue(shows(a, "La interfaz se reinició"));
    }

    @Test public void servesThePageFromTheAssetsAndRefusesTheRest() throws Exception {
        main = startMain();
        WebView view = webView(main.get());
        WebResourceResponse page = client(view).shouldInterceptRequest(view, request(PAGE, true));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("DraneTraNative"));
        assertEquals(404, client(view).shouldInterceptRequest(view,
                request("https://appassets.androidplatform.net/falta.js", false)).getStatusCode());
        assertEquals(404, client(view).shouldInterceptRequest(view,
                request("https://appassets.androidplatform.net/a/../index.html", false)).getStatusCode());
        assertNull(client(view).shouldInterceptRequest(view, request("https://example.org/index.html", false)));
    }

    @Test public void deviceIdentityAndInformation() {
        main = startMain();
        Object bridge = bridge(main.get());
        String id = (String) call(bridge, "getInstallationId");
        assertEquals(36, id.length());
        call(bridge, "setDeviceKey", "Abc-123");
        call(bridge, "setDeviceKey", "ab");
        call(bridge, "setDeviceKey", "bad key!");
        assertEquals("Abc-123", call(bridge, "getDeviceKey"));
        main.pause().stop().destroy();
        main = startMain();
        assertEquals(id, call(bridge(main.get()), "getInstallationId"));
        assertEquals(2, ((String) call(bridge(main.get()), "getLocalAddresses")).split("\u0001", -1).length);
        assertEquals(4, ((String) call(bridge(main.get()), "getHardwareInfo")).split("\u0001", -1).length);
        assertEquals(false, call(bridge(main.get()), "isTv"));
        assertEquals("android", call(bridge(main.get()), "getPlatform"));
    }

    @Test @Config(qualifiers = "television")
    public void televisionUiModeMakesItATv() {
        main = startMain();
        assertEquals(true, call(bridge(main.get()), "isTv"));
        assertEquals("androidtv", call(bridge(main.get()), "getPlatform"));
    }

    @Test public void backAsksThePageAndResumeWaitsForThePlayerRelease() throws Exception {
        main = startMain();
        MainActivity a = main.get();
        WebView view = webView(a);
        client(view).onPageFinished(view, PAGE);
        a.onBackPressed();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.DraneTraApp.back()"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(a.isFinishing());

        call(bridge(a), "playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "b1");
        ActivityController<PlayerActivity> player = started(a, PlayerActivity.class);
        until(() -> !PlayerActivity.previewResourcesAvailable(), 5000);
        main.pause().resume();
        idle(200);
        assertFalse(shadowOf(view).getLastEvaluatedJavascript().contains("resume()"));
        player.pause().stop().destroy();
        until(() -> shadowOf(view).getLastEvaluatedJavascript().contains("window.DraneTraApp.resume()"), 5000);

        a.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(a.isFinishing());
    }

    @Test public void copiesAndExportsTheDiagnosticText() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        assertEquals(true, call(bridge, "copyDiagnostic", "informe A"));
        idle(20);
        ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("informe A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        String path = (String) call(bridge, "exportDiagnostic", "informe B");
        assertTrue(path.startsWith(main.get().getExternalFilesDir(null).getPath()));
        assertEquals("informe B", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(false, call(bridge, "copyDiagnostic", ""));
        assertEquals("", call(bridge, "exportDiagnostic", ""));
    }

    @Test public void otherAppsAreFoundOpenedOrObtained() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tv";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent leanback = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        android.content.ComponentName component = new android.content.ComponentName("com.example.tv", "com.example.tv.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        main = startMain();
        Object bridge = bridge(main.get());
        assertEquals(true, call(bridge, "isAppInstalled", "com.example.tv"));
        assertEquals(false, call(bridge, "isAppInstalled", "com.example.none"));
        assertEquals(false, call(bridge, "isAppInstalled", " "));
        assertEquals(true, call(bridge, "openApp", "com.example.tv"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(component, opened.getComponent());
        assertTrue(opened.hasCategory(leanback.getCategories().iterator().next()));
        assertEquals(true, call(bridge, "getApp", "com.example.none", "https://example.org/app"));
        assertEquals("market://details?id=com.example.none",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(true, call(bridge, "getApp", "", "https://example.org/app"));
        assertEquals("https://example.org/app",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(false, call(bridge, "getApp", null, "http://example.org/app"));
    }

    @Test @Config(qualifiers = "xhdpi")
    public void previewPlaysTheFirstWorkingSourceOverThePage() throws Exception {
        write("live-master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n"
                + "live/index.m3u8\n");
        main = startMain();
        Object bridge = bridge(main.get());
        call(bridge, "setPreviewMode", "Sí");
        assertEquals("auto", call(bridge, "getPreviewMode"));
        call(bridge, "setPreviewMode", " ON ");
        assertEquals("on", call(bridge, "getPreviewMode"));
        call(bridge, "startPreview", url("/caido.m3u8") + "\n" + url("/live-master.m3u8"), HLS + "\n" + HLS,
                "canal-9", 10, 20, 160, 90);
        idle(20);
        SurfaceView preview = find(main.get().getWindow().getDecorView(), SurfaceView.class);
        assertNotNull(preview);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        assertEquals(320, lp.width);
        assertEquals(180, lp.height);
        until(() -> "canal-9\nHD\n1280\n720".equals(call(bridge, "getPreviewQuality")), 8000);
        call(bridge, "stopPreview");
        idle(20);
        assertNull(find(main.get().getWindow().getDecorView(), SurfaceView.class));
        assertEquals("\n\n0\n0", call(bridge, "getPreviewQuality"));

        call(bridge, "startPreview", url("/live-master.m3u8"), HLS, "canal-9", 10, 20, 160, 90);
        idle(20);
        call(bridge, "setPreviewMode", "off");
        idle(20);
        assertNull(find(main.get().getWindow().getDecorView(), SurfaceView.class));
    }

    @Test public void benchRunsEachTestAndGivesTheMatrix() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        call(bridge, "diagnose", url("/vod/index.m3u8") + "\n" + url("/page.html"), HLS + "\ntext/html",
                "Canal", "live", "c1");
        ActivityController<DiagnosticPlayerActivity> bench = started(main.get(), DiagnosticPlayerActivity.class);
        DiagnosticPlayerActivity d = bench.get();
        assertEquals(url("/page.html") + "\n", bench.getIntent().getStringExtra("sources"));
        assertEquals(HLS + "\ntext/html", bench.getIntent().getStringExtra("types"));
        runTest(d, "C · LIBVLC", "Prueba C (libVLC): VIDEO VISIBLE en");
        click(d, "LIBERAR MOTORES");
        runTest(d, "D · EXTERNO", "Prueba D deshabilitada por seguridad.");
        for (String id : new String[]{"A · MEDIA3 DEFAULT", "B · MEDIA3 OKHTTP", "B2 · TS EXPERIMENTAL"}) {
            runTest(d, id, "Prueba " + id.split(" ")[0] + ": ");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(26));
            click(d, "LIBERAR MOTORES");
        }
        click(d, "CAMBIAR FUENTE");
        assertTrue(statusOf(d).startsWith("Fuente activa 2/2"));
        runTest(d, "A · MEDIA3 DEFAULT", "Prueba A: sin video · PlaybackException ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED");
        click(d, "VER MATRIZ");
        String matrix = (String) call(bridge, "lastDiagnosticMatrix");
        assertTrue(matrix.contains("----- C · libVLC 3.6.5 interno -----"));
        assertTrue(matrix.contains("Resultado: deshabilitado por política de seguridad"));
        assertTrue(matrix.contains("Content-Type: text/html"));
        assertTrue(matrix.contains("----- B · Media3 1.4.1 · OkHttpDataSource 4.12.0 -----\n  MIME: "
                + "application/x-mpegURL\n  HTTP: 200\n  Content-Type: video/mp2t\n"));
        assertTrue(matrix.matches("(?s).*----- B2 .*?Bytes recibidos: [1-9].*?errorCode: 3001 .*"));
        assertTrue(matrix.contains("CLASIFICACIÓN\n  CASO 4"));
        assertTrue(shows(d, matrix.substring(0, 40)) || texts(d.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.getText().toString().startsWith("BANEADOR TV · MATRIZ A/B/B2/C/D")));
        bench.pause().stop().destroy();
        // A repeated source and a blank first type leave each declared type with its own source.
        String hls = url("/vod/index.m3u8");
        call(bridge, "diagnose", hls + "\n" + hls + "\n" + url("/page.html"), "\n\ntext/html", "Canal", "live", "c1");
        bench = started(main.get(), DiagnosticPlayerActivity.class);
        assertTrue(infoShows(bench.get(), "MIME: hls (deducido)"));
        click(bench.get(), "CAMBIAR FUENTE");
        assertTrue(infoShows(bench.get(), "MIME: text/html"));
        bench.pause().stop().destroy();
    }

    private static boolean infoShows(DiagnosticPlayerActivity d, String line) {
        return texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.getText().toString().contains(line));
    }

    private static String statusOf(DiagnosticPlayerActivity d) {
        return texts(d.getWindow().getDecorView()).stream().map(t -> t.getText().toString())
                .filter(t -> t.startsWith("Prueba ") || t.startsWith("Fuente activa") || t.startsWith("Hay un motor"))
                .findFirst().orElse("");
    }

    private static void runTest(DiagnosticPlayerActivity d, String label, String status) {
        click(d, label);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        until(() -> statusOf(d).startsWith(status), 10000);
    }

    @Test public void probesReportTheSourceWithoutAddresses() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        String probe = (String) call(bridge, "probeSource", url("/vod/index.m3u8"));
        assertTrue(probe, probe.matches("HTTP 200 · content-type application/vnd.apple.mpegurl · \\d+ ms"));
        assertTrue(((String) call(bridge, "probeSource", url("/page.html"))).contains("el servidor devolvió HTML"));
        assertEquals("URL inválida", call(bridge, "probeSource", "ftp://example.org/x"));
        String report = (String) call(bridge, "inspectSource", url("/master.m3u8"), true);
        for (String part : new String[]{"RED\n", "\nHTTP\n", "\nHLS\n", "Tipo: master (variantes)",
                "Variante HTTP: 200", "Segmentos encontrados: 6", "Bytes recibidos: 752"}) {
            assertTrue(part, report.contains(part));
        }
        assertFalse(report.contains("127.0.0.1"));
        assertFalse(report.contains("http://"));
    }
}
