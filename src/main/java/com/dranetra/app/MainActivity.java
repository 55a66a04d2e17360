package com.dranetra.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity {
    private static final String TAG = "DraneTra";
    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net/";
    private static final String LOCAL_APP = ASSET_ORIGIN + "index.html";
    private static final int BG = 0xFF07111D;
    private static final int MAX_LOGS = 200;
    private static final String PREFS = "dranetra.identity";
    private static final String KEY_INSTALLATION = "installation_id";
    private static final String KEY_DEVICE_KEY = "device_key";
    private static final String KEY_PREVIEW_MODE = "preview_mode";
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final int PREVIEW_RELEASE_WAIT_STEPS = 60;
    private static final long PREVIEW_RELEASE_WAIT_STEP_MS = 50;
    public static volatile int RENDER_GONE_COUNT = 0;

    private boolean isTelevision;
    private WebView webView;
    private FrameLayout root;
    private LivePreview livePreview;
    private boolean playerOpenPending;
    private PlayerActivity.ZapBridge zapBridge;
    private View nativeSplash;
    private View nativeError;
    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorDiagnostics;
    private String packageVersion = "";
    private int packageBuild = 0;
    private final List<String> logs = new ArrayList<>();
    private String lastError = "";
    private String currentScreen = "splash";
    private int renderGoneCount = 0;
    private int previewResumeGeneration = 0;
    private String contentId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTelevision = detectTelevision();
        setRequestedOrientation(isTelevision ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        buildWebView();
        zapBridge = new PlayerActivity.ZapBridge() {
            @Override
            public void requestZap(final int direction) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) return;
                        try {
                            webView.evaluateJavascript(
                                    "window.BTV_ZAP && window.BTV_ZAP(" + direction + ")", null);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        };
        PlayerActivity.ZAP_BRIDGE = zapBridge;
        nativeSplash = buildSplash();
        nativeError = buildErrorScreen();
        root.addView(webView);
        root.addView(nativeSplash);
        root.addView(nativeError);
        livePreview = new LivePreview(this, root);
        webView.setVisibility(View.GONE);
        nativeError.setVisibility(View.GONE);
        setContentView(root);
        record("BOOT", "plataforma=" + platform() + " webview=" + webViewVersion());
        webView.loadUrl(LOCAL_APP);
    }

    private boolean detectTelevision() {
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        } catch (Exception ignored) {
        }
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private String appVersion() {
        if (!packageVersion.isEmpty()) return packageVersion;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = info.versionName == null ? "" : info.versionName;
            packageBuild = info.versionCode;
        } catch (Exception e) {
            packageVersion = "desconocida";
        }
        return packageVersion;
    }

    private int appBuild() {
        if (packageBuild == 0) appVersion();
        return packageBuild;
    }

    private String platform() {
        return isTelevision ? "androidtv" : "android";
    }

    private void record(String category, String message) {
        String line = category + " · " + message;
        synchronized (logs) {
            logs.add(line);
            if (logs.size() > MAX_LOGS) logs.remove(0);
        }
        Log.i(TAG, line);
    }

    private static WebResourceResponse denyAsset() {
        WebResourceResponse denied = new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
        try {
            denied.setStatusCodeAndReasonPhrase(404, "Not Found");
        } catch (Throwable ignored) {
        }
        return denied;
    }

    private static String mimeOf(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    private void buildWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(BG);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadsImagesAutomatically(true);
        s.setUserAgentString(s.getUserAgentString() + " DraneTra/" + appVersion() + " (" + platform() + "; LocalUI)");
        webView.addJavascriptInterface(new NativeBridge(), "DraneTraNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request == null ? null : request.getUrl();
                if (uri == null || !"https".equals(uri.getScheme()) || !ASSET_HOST.equals(uri.getHost())) {
                    return null;
                }
                String path = uri.getPath();
                if (path == null || path.equals("/")) path = "/index.html";
                if (path.contains("..")) return denyAsset();
                try {
                    InputStream stream = getAssets().open(path.substring(1));
                    WebResourceResponse response = new WebResourceResponse(mimeOf(path), "utf-8", stream);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    response.setResponseHeaders(headers);
                    return response;
                } catch (IOException e) {
                    record("WEBVIEW", "asset no encontrado: " + path);
                    return denyAsset();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
                if (!url.startsWith(ASSET_ORIGIN)) {
                    record("WEBVIEW_BLOCKED", "navegación externa bloqueada: " + url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!LOCAL_APP.equals(url)) return;
                nativeSplash.setVisibility(View.GONE);
                nativeError.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
                record("BOOT", "interfaz local cargada");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = request == null || request.getUrl() == null ? "?" : request.getUrl().toString();
                boolean main = request != null && request.isForMainFrame();
                String description = error == null ? "error" : String.valueOf(error.getDescription());
                record("WEBVIEW_ERROR", "url=" + url + " mainFrame=" + main + " msg=" + description);
                if (main) showError("No fue posible cargar Baneador TV", description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                String url = request == null || request.getUrl() == null ? "?" : request.getUrl().toString();
                int status = response == null ? 0 : response.getStatusCode();
                String method = request == null ? "?" : request.getMethod();
                record("HTTP_ERROR", "método=" + method + " status=" + status + " url=" + url);
                if (request != null && request.isForMainFrame()) {
                    showError("No fue posible cargar Baneador TV",
                            "El servidor respondió HTTP " + status + ".");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean crashed = detail != null && detail.didCrash();
                Runtime r = Runtime.getRuntime();
                renderGoneCount++;
                RENDER_GONE_COUNT = renderGoneCount;
                record("WEBVIEW_RENDER_PROCESS_GONE",
                        "crash=" + crashed
                        + " pantalla=" + currentScreen
                        + " memoria_libre=" + r.freeMemory() / (1024 * 1024)
                                + " MB memoria_usada=" + ((r.totalMemory() - r.freeMemory()) / (1024 * 1024))
                                + " MB memoria_max=" + r.maxMemory() / (1024 * 1024)
                                + " MB ocurrencia=" + renderGoneCount);
                try {
                    root.removeView(view);
                    view.destroy();
                } catch (Exception ignored) {
                }
                webView = null;
                if (renderGoneCount <= 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { reloadInterface(); }
                    });
                } else {
                    showError("La interfaz se reinició", crashed
                            ? "El proceso de la interfaz se detuvo por falta de memoria."
                            : "El sistema liberó la interfaz.");
                }
                return true;
            }
        });
    }

    private View buildSplash() {
        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(BG);
        splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView title = title("BANEADOR TV", 34);
        splash.addView(title);
        TextView subtitle = new TextView(this);
        subtitle.setText("Iniciando aplicación…");
        subtitle.setTextColor(0xFF19C3D1);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle.setPadding(0, 16, 0, 24);
        splash.addView(subtitle);
        splash.addView(new ProgressBar(this));
        return splash;
    }

    private TextView title(String value, int size) {
        TextView title = new TextView(this);
        title.setText(value);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        title.setGravity(Gravity.CENTER);
        return title;
    }

    private View buildErrorScreen() {
        LinearLayout error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(BG);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        error.setPadding(pad, pad, pad, pad);
        error.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorTitle = title("No fue posible cargar Baneador TV", 24);
        errorMessage = new TextView(this);
        errorMessage.setTextColor(0xFF9FB0C5);
        errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, pad / 2, 0, pad / 2);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText("REINTENTAR");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { reloadInterface(); }
        });
        Button diagnostics = new Button(this);
        diagnostics.setText("DIAGNÓSTICO");
        diagnostics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDiagnostics.setText(diagnostics());
                errorDiagnostics.setVisibility(errorDiagnostics.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        actions.addView(retry);
        actions.addView(diagnostics);
        errorDiagnostics = new TextView(this);
        errorDiagnostics.setTextColor(0xFF9FB0C5);
        errorDiagnostics.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorDiagnostics.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(errorDiagnostics);
        error.addView(errorTitle);
        error.addView(errorMessage);
        error.addView(actions);
        error.addView(scroll);
        return error;
    }

    private void showError(final String title, final String message) {
        lastError = title + ": " + message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorTitle.setText(title);
                errorMessage.setText(message);
                nativeSplash.setVisibility(View.GONE);
                if (webView != null) webView.setVisibility(View.GONE);
                nativeError.setVisibility(View.VISIBLE);
                nativeError.requestFocus();
            }
        });
    }

    private void reloadInterface() {
        nativeError.setVisibility(View.GONE);
        nativeSplash.setVisibility(View.VISIBLE);
        if (webView == null) {
            buildWebView();
            root.addView(webView, 0);
        }
        webView.setVisibility(View.GONE);
        webView.loadUrl(LOCAL_APP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView == null) {
            record("RESUME", "el proceso de render murió en segundo plano: reconstruyendo interfaz");
            reloadInterface();
            return;
        }
        // Resume keeps the already-loaded WebView; no boot, registration
        // or status call is made here. While the splash shows, the page is still loading.
        if (nativeError.getVisibility() == View.VISIBLE || nativeSplash.getVisibility() == View.VISIBLE) return;
        webView.setVisibility(View.VISIBLE);
        nativeSplash.setVisibility(View.GONE);
        webView.requestFocus();
        record("RESUME", "interfaz intacta · pantalla=" + currentScreen + " · sin boot/register/status");
        resumeInterfaceAfterPlayerRelease(++previewResumeGeneration, 0);
    }

    private void resumeInterfaceAfterPlayerRelease(final int generation, final int retry) {
        if (generation != previewResumeGeneration || webView == null) {
            return;
        }
        if (PlayerActivity.previewResourcesAvailable()) {
            if (retry > 0) {
                record("PREVIEW_RESUME_READY",
                        "motor Full liberado después de "
                                + ((Math.min(retry, PREVIEW_RELEASE_WAIT_STEPS)
                                * PREVIEW_RELEASE_WAIT_STEP_MS)
                                + (Math.max(0, retry - PREVIEW_RELEASE_WAIT_STEPS) * 200L))
                                + " ms");
            }
            try {
                webView.evaluateJavascript(
                        "window.DraneTraApp && window.DraneTraApp.resume"
                                + " && window.DraneTraApp.resume()", null);
            } catch (Exception ignored) {
            }
            return;
        }
        if (retry == 0) {
            record("PREVIEW_RESUME_WAIT", "esperando liberación física del reproductor Full");
        } else if (retry == PREVIEW_RELEASE_WAIT_STEPS) {
            record("PREVIEW_RESUME_TIMEOUT",
                    "motor Full no confirmó liberación en 3 s; Preview permanece en espera");
        }
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeInterfaceAfterPlayerRelease(generation, retry + 1);
            }
        }, retry < PREVIEW_RELEASE_WAIT_STEPS ? PREVIEW_RELEASE_WAIT_STEP_MS : 200L);
    }

    private String diagnostics() {
        StringBuilder out = new StringBuilder();
        out.append("Versión app: ").append(appVersion()).append(" build ").append(appBuild()).append(" (").append(platform()).append(")\n");
        out.append("Dispositivo: ").append(Build.BRAND).append(' ').append(Build.MODEL).append(" · Android ").append(Build.VERSION.RELEASE).append('\n');
        out.append("WebView: ").append(webViewVersion()).append('\n');
        out.append("Internet: ").append(hasInternet() ? "conectado" : "no conectado").append('\n');
        out.append("Installation ID: ").append(installationId()).append('\n');
        out.append("Código dispositivo: ").append(deviceKey().isEmpty() ? "pendiente" : deviceKey()).append('\n');
        out.append("Memoria disponible: ").append(Runtime.getRuntime().freeMemory() / (1024 * 1024)).append(" MB de ").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB\n");
        out.append("Último error: ").append(lastError.isEmpty() ? "ninguno" : lastError).append("\n\nBitácora:\n");
        synchronized (logs) {
            for (String line : logs) out.append(line).append('\n');
        }
        return out.toString();
    }

    private String webViewVersion() {
        try {
            PackageInfo provider = WebView.getCurrentWebViewPackage();
            return provider == null ? "desconocida" : provider.packageName + ' ' + provider.versionName;
        } catch (Exception e) {
            return "desconocida";
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            webView.evaluateJavascript("(window.DraneTraApp && window.DraneTraApp.back()) ? 'handled' : 'exit'", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null || value.indexOf("handled") == -1) finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        record("WEBVIEW_MEMORY", "onTrimMemory level=" + level);
        if (level >= TRIM_MEMORY_RUNNING_LOW && webView != null) webView.clearMatches();
    }

    private void stopPreviewNow(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (livePreview != null) livePreview.stop(reason);
            }
        });
    }

    private void startPlayerAfterPreviewRelease(final Intent intent,
                                                final long startedAt) {
        if (livePreview != null && !livePreview.resourcesReleased()) {
            long waited = SystemClock.elapsedRealtime() - startedAt;
            if (waited >= 12000) {
                record("PREVIEW_TO_FULL_TIMEOUT",
                        "release físico pendiente tras " + waited + " ms");
                playerOpenPending = false;
                Toast.makeText(MainActivity.this,
                        "El canal anterior sigue cerrándose. Inténtalo de nuevo.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlayerAfterPreviewRelease(intent, startedAt);
                }
            }, 25);
            return;
        }
        record("PREVIEW_TO_FULL_READY", "release físico completado");
        playerOpenPending = false;
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Invalidate any pending resume wait before the preview is stopped.
        previewResumeGeneration++;
        if (livePreview != null) livePreview.stop("aplicación en segundo plano");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (zapBridge != null && PlayerActivity.ZAP_BRIDGE == zapBridge) {
            PlayerActivity.ZAP_BRIDGE = null;
        }
        zapBridge = null;
        if (livePreview != null) livePreview.destroy();
        livePreview = null;
        if (webView != null) webView.destroy();
        webView = null;
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private String installationId() {
        String id = prefs().getString(KEY_INSTALLATION, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_INSTALLATION, id).apply();
        }
        return id;
    }

    private String deviceKey() {
        return prefs().getString(KEY_DEVICE_KEY, "");
    }

    private String macAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (!"wlan0".equalsIgnoreCase(name) && !"eth0".equalsIgnoreCase(name)) continue;
                byte[] raw = nif.getHardwareAddress();
                if (raw == null) continue;
                StringBuilder mac = new StringBuilder();
                for (byte b : raw) mac.append(String.format(Locale.US, "%02X:", b));
                if (mac.length() > 0) mac.deleteCharAt(mac.length() - 1);
                String value = mac.toString();
                if (!"02:00:00:00:00:00".equals(value)) return value;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private String connectionType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
            if (n == null || !n.isConnected()) return "Sin conexión";
            String type = n.getTypeName();
            String subtype = n.getSubtypeName();
            if (type == null) return "No disponible";
            if ("WIFI".equalsIgnoreCase(type)) return "Wi-Fi";
            if ("ETHERNET".equalsIgnoreCase(type)) return "Ethernet";
            return subtype == null || subtype.isEmpty() ? type : type + ' ' + subtype;
        } catch (Exception e) {
            return "No disponible";
        }
    }

    private boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
            return n != null && n.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private class NativeBridge {
        @JavascriptInterface public String getInstallationId() { return installationId(); }
        @JavascriptInterface public void setApiBase(String base) {
            if (base == null || !base.startsWith("https://")) return;
            PlayerActivity.API_BASE = base;
            PlayerActivity.INSTALLATION_ID = installationId();
        }
        @JavascriptInterface public void setStatusUrl(String url) {
            if (url == null || !url.matches("https?://[^\\s\"']{5,2048}")) return;
            PlayerActivity.STATUS_URL = url;
        }
        @JavascriptInterface public void setFavorite(String url, boolean on) {
            if (url == null || !url.matches("https?://[^\\s\"']{5,2048}")) return;
            PlayerActivity.FAV_URL = url;
            PlayerActivity.FAV_ON = on;
        }
        @JavascriptInterface public String getDeviceKey() { return deviceKey(); }
        @JavascriptInterface public String getMacAddress() { return macAddress(); }
        @JavascriptInterface public String getDeviceName() {
            return Build.BRAND + ' ' + Build.MODEL + (isTelevision ? " (Android TV)" : " (Android)");
        }
        @JavascriptInterface public String getAppVersion() { return appVersion(); }
        @JavascriptInterface public int getVersionCode() { return appBuild(); }
        @JavascriptInterface public String getPlatform() { return platform(); }
        @JavascriptInterface public void setScreen(String screen) {
            if (screen != null && screen.matches("[a-z0-9_-]{1,32}")) currentScreen = screen;
        }
        @JavascriptInterface public boolean copyDiagnostic(final String text) {
            if (text == null || text.isEmpty()) return false;
            // El portapapeles se toca en el hilo de IU.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ClipboardManager cm = (ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText(
                                    "Baneador TV diagnóstico", text));
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            record("DIAGNOSTIC_COPY",
                    "informe copiado (" + text.length() + " caracteres)");
            return true;
        }
        @JavascriptInterface public String exportDiagnostic(String text) {
            // Guarda el informe en el almacenamiento propio de la aplicación.
            if (text == null || text.isEmpty()) return "";
            try {
                File directory = getExternalFilesDir(null);
                if (directory == null) directory = getFilesDir();
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                File out = new File(directory, "dranetra-diagnostico-" + stamp + ".txt");
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(text.getBytes("UTF-8"));
                }
                record("DIAGNOSTIC_EXPORT",
                        "informe exportado a " + out.getAbsolutePath());
                return out.getAbsolutePath();
            } catch (Exception error) {
                record("DIAGNOSTIC_EXPORT",
                        "falló: " + error.getClass().getSimpleName());
                return "";
            }
        }
        @JavascriptInterface public String getWebViewVersion() { return webViewVersion(); }
        @JavascriptInterface public boolean isTv() { return isTelevision; }
        @JavascriptInterface public boolean isOnline() { return hasInternet(); }
        @JavascriptInterface public String getConnectionType() { return connectionType(); }
        @JavascriptInterface public String getLocalAddresses() {
            return Net.localAddresses();
        }
        @JavascriptInterface public int getRenderGoneCount() {
            return renderGoneCount;
        }
        @JavascriptInterface public String getHardwareInfo() {
            Runtime rt = Runtime.getRuntime();
            return Build.MANUFACTURER + " " + Build.MODEL + "\u0001" +
                    "Android " + Build.VERSION.RELEASE +
                    " (API " + Build.VERSION.SDK_INT + ")" + "\u0001" +
                    Build.SUPPORTED_ABIS[0] + "\u0001" +
                    (rt.maxMemory() / (1024 * 1024)) + " MB máx · " +
                    ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)) + " MB en uso";
        }
        @JavascriptInterface public boolean isAppInstalled(String packageName) {
            return ExternalApps.isInstalled(MainActivity.this, packageName);
        }
        @JavascriptInterface public boolean openApp(String packageName) {
            return ExternalApps.open(MainActivity.this, packageName);
        }
        @JavascriptInterface public boolean getApp(String packageName, String fallbackUrl) {
            return ExternalApps.obtain(MainActivity.this, packageName, fallbackUrl);
        }
        @JavascriptInterface public void log(String category, String message) {
            record(category == null ? "APP" : category, message == null ? "" : message);
        }
        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (input != null && webView != null) {
                            input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        @JavascriptInterface public void setDeviceKey(String key) {
            if (key != null && key.matches("[A-Za-z0-9_-]{4,64}")) {
                prefs().edit().putString(KEY_DEVICE_KEY, key).apply();
            }
        }
        @JavascriptInterface public void play(String url, String title, String mediaType) {
            playSources(url, title, mediaType);
        }
        @JavascriptInterface public void playSources(String urlList, String title, String mediaType) {
            playSourcesWithId(urlList, title, mediaType, "");
        }
        @JavascriptInterface public void playSourcesWithId(String urlList, String title, String mediaType, String episodeId) {
            contentId = episodeId == null ? "" : episodeId;
            open(urlList, null, title, mediaType);
        }
        @JavascriptInterface public void playTyped(String urlList, String types, String title, String mediaType, String episodeId) {
            contentId = episodeId == null ? "" : episodeId;
            open(urlList, types, title, mediaType);
        }
        @JavascriptInterface public void playTypedAt(String urlList, String types, String title,
                                                     String mediaType, String episodeId,
                                                     String startMsText) {
            contentId = episodeId == null ? "" : episodeId;
            long startMs = 0;
            try {
                startMs = Math.max(0, Long.parseLong(String.valueOf(startMsText)));
            } catch (Exception ignored) {
            }
            open(urlList, types, title, mediaType, startMs);
        }
        @JavascriptInterface public String lastPlaybackPosition() {
            return String.valueOf(PlayerActivity.LAST_POSITION_MS);
        }
        @JavascriptInterface public String lastPlaybackDuration() {
            return String.valueOf(PlayerActivity.LAST_DURATION_MS);
        }
        @JavascriptInterface public String lastPlaybackContentId() {
            return PlayerActivity.LAST_CONTENT_ID;
        }

        // --- Navegación de canales con el reproductor ya abierto. ---
        // El canal se entrega al reproductor sin relanzarlo; si no hay
        // fuentes usables se notifica el fallo.
        @JavascriptInterface public String pendingZap() {
            String dir = String.valueOf(PlayerActivity.PENDING_ZAP);
            PlayerActivity.PENDING_ZAP = 0;
            return dir;
        }
        @JavascriptInterface public void setChannelNav(String indexText,
                                                       String countText) {
            PlayerActivity.CHANNEL_INDEX = intOf(indexText, -1);
            PlayerActivity.CHANNEL_COUNT = Math.max(0, intOf(countText, 0));
        }
        @JavascriptInterface public void playChannelInPlace(String urlList,
                                                            String types,
                                                            String title,
                                                            String mediaType,
                                                            String indexText,
                                                            String countText) {
            if (urlList == null) {
                PlayerActivity.deliverChannelFailure();
                return;
            }
            String[] tlist = types == null ? new String[0] : types.split("\n");
            StringBuilder restUrls = new StringBuilder();
            StringBuilder restTypes = new StringBuilder();
            String primary = null;
            String[] parts = urlList.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String candidate = parts[i].trim();
                if (candidate.matches("https?://[^\\s\"']{5,2048}")) {
                    String type = i < tlist.length && tlist[i] != null
                            ? tlist[i].trim() : "";
                    if (primary == null) primary = candidate;
                    else restUrls.append(candidate).append('\n');
                    if (restUrls.length() > 0) restTypes.append('\n');
                    restTypes.append(type);
                }
            }
            if (primary == null) {
                PlayerActivity.deliverChannelFailure();
                return;
            }
            record("PLAYER_ZAP", "cambio de canal en el reproductor · alternativas="
                    + (restUrls.length() > 0 ? "sí" : "no"));
            PlayerActivity.deliverChannel(primary, restUrls.toString(),
                    restTypes.toString(), title == null ? "Baneador TV" : title,
                    mediaType == null ? "" : mediaType,
                    intOf(indexText, -1), Math.max(0, intOf(countText, 0)));
        }
        @JavascriptInterface public void channelChangeFailed() {
            PlayerActivity.deliverChannelFailure();
        }

        // --- Preview dentro de la interfaz. ---
        private int intOf(String value, int fallback) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
                return fallback;
            }
        }
        @JavascriptInterface public String getPreviewMode() {
            return prefs().getString(KEY_PREVIEW_MODE, "auto");
        }
        @JavascriptInterface public void setPreviewMode(String mode) {
            String safe = mode == null ? "auto"
                    : mode.trim().toLowerCase(Locale.US);
            if (!safe.equals("auto") && !safe.equals("on")
                    && !safe.equals("off")) {
                safe = "auto";
            }
            prefs().edit().putString(KEY_PREVIEW_MODE, safe).apply();
            record("PREVIEW_MODE", safe);
            if (safe.equals("off")) stopPreviewNow("modo desactivado");
        }
        @JavascriptInterface public boolean previewCapable() {
            // Solo en TV, con API 24+ y al menos 192 MB de heap.
            if (!isTelevision) return false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
            long maxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            return maxMb >= 192;
        }
        @JavascriptInterface public void startPreview(String urlList,
                                                      String types,
                                                      String channelId,
                                                      int x, int y,
                                                      int w, int h) {
            if (urlList == null) return;
            if (!previewCapable() && !"on".equals(getPreviewMode())) return;
            final List<String> urls = new ArrayList<>();
            for (String part : urlList.split("\n")) {
                // Se respeta el orden recibido de la interfaz.
                String url = part.trim();
                if (url.matches("https?://[^\\s\"']{5,2048}")) {
                    urls.add(url);
                }
            }
            if (urls.isEmpty()) return;
            // El WebView entrega CSS px; la ventana Android necesita px reales.
            final float density = getResources().getDisplayMetrics().density;
            final int left = Math.round(x * density);
            final int top = Math.round(y * density);
            final int width = Math.round(w * density);
            final int height = Math.round(h * density);
            final String humanChannelId = channelId == null ? "" : channelId;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (livePreview == null || root == null) return;
                    livePreview.start(urls.toArray(new String[0]),
                            humanChannelId, left, top, width, height);
                }
            });
        }
        @JavascriptInterface public void stopPreview() {
            stopPreviewNow("solicitud de la interfaz");
        }

        @JavascriptInterface public String getPreviewQuality() {
            return livePreview == null ? "" : livePreview.qualitySnapshot();
        }
        /**
         * Abre DiagnosticPlayerActivity con la fuente principal y sus
         * alternativas.
         */
        @JavascriptInterface public void diagnose(String urlList, String types,
                                                  String title, String mediaType,
                                                  String channelId) {
            if (urlList == null) return;
            String[] tlist = types == null ? new String[0] : types.split("\n");
            StringBuilder rest = new StringBuilder();
            StringBuilder restTypes = new StringBuilder();
            String primary = null;
            String[] parts = urlList.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String url = parts[i].trim();
                if (url.matches("https?://[^\\s\"']{5,2048}")) {
                    String type = i < tlist.length && tlist[i] != null
                            ? tlist[i].trim() : "";
                    if (primary == null) primary = url;
                    else rest.append(url).append('\n');
                    if (rest.length() > 0) restTypes.append('\n');
                    restTypes.append(type);
                }
            }
            if (primary == null) return;
            record("DIAGNOSTIC_OPEN",
                    "banco A/B/B2/C/D · fuentes=" + parts.length
                    + " · canal=" + (title != null ? title : "")
                    + " · sondas=0");
            final String first = primary;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent i = new Intent(MainActivity.this,
                            DiagnosticPlayerActivity.class);
                    i.putExtra(DiagnosticPlayerActivity.EXTRA_URL, first);
                    i.putExtra(DiagnosticPlayerActivity.EXTRA_SOURCES, rest.toString());
                    i.putExtra(DiagnosticPlayerActivity.EXTRA_TYPES, restTypes.toString());
                    i.putExtra(DiagnosticPlayerActivity.EXTRA_TITLE, title == null ? "Baneador TV" : title);
                    i.putExtra(DiagnosticPlayerActivity.EXTRA_MEDIA, mediaType == null ? "live" : mediaType);
                    startActivity(i);
                }
            });
        }

        /** Último informe de la matriz de diagnóstico. */
        @JavascriptInterface public String lastDiagnosticMatrix() {
            return DiagnosticPlayerActivity.LAST_MATRIX;
        }

        private void open(String urlList, String types, String title, String mediaType) {
            open(urlList, types, title, mediaType, 0);
        }
        private void open(String urlList, String types, String title, String mediaType, long startMs) {
            if (urlList == null) return;
            String[] tlist = types == null ? new String[0] : types.split("\n");
            StringBuilder rest = new StringBuilder();
            StringBuilder restTypes = new StringBuilder();
            String primary = null;
            String[] parts = urlList.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String url = parts[i].trim();
                if (url.matches("https?://[^\\s\"']{5,2048}")) {
                    String t = i < tlist.length && tlist[i] != null ? tlist[i].trim() : "";
                    if (primary == null) primary = url; else rest.append(url).append('\n');
                    if (rest.length() > 0) restTypes.append('\n');
                    restTypes.append(t);
                }
            }
            if (primary == null) return;
            record("PLAYER_OPEN", "media=" + mediaType + " alternativas=" + (rest.length() > 0 ? "sí" : "no") + " tipos=" + (types == null ? "no informados" : "declarados por el backend"));
            final String first = primary;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playerOpenPending) {
                        record("PREVIEW_TO_FULL_DUPLICATE", "apertura pendiente");
                        return;
                    }
                    // Se pide el cierre de Preview y el reproductor completo
                    // se abre tras confirmarse la liberación.
                    playerOpenPending = true;
                    stopPreviewNow("apertura del reproductor");
                    Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                    i.putExtra(PlayerActivity.EXTRA_URL, first);
                    i.putExtra(PlayerActivity.EXTRA_SOURCES, rest.toString());
                    i.putExtra(PlayerActivity.EXTRA_TYPES, restTypes.toString());
                    i.putExtra(PlayerActivity.EXTRA_TITLE, title == null ? "Baneador TV" : title);
                    i.putExtra(PlayerActivity.EXTRA_MEDIA, mediaType == null ? "live" : mediaType);
                    i.putExtra(PlayerActivity.EXTRA_ID, contentId);
                    i.putExtra(PlayerActivity.EXTRA_START_MS, startMs);
                    startPlayerAfterPreviewRelease(i, SystemClock.elapsedRealtime());
                }
            });
        }
        @JavascriptInterface public void stopPlayback() {
            // Llamado desde la interfaz cuando el dispositivo ha sido revocado.
            record("REVOKED", "cerrando reproducción activa por revocación del dispositivo");
            PlayerActivity.stopActive();
        }

        /** Sonda nativa de una URL de reproducción. */
        @JavascriptInterface public String probeSource(String url) {
            if (url == null || !url.matches("https?://[^\\s\"']{5,2048}")) {
                return "URL inválida";
            }
            String result = Net.probe(url, Net.UA);
            record("PLAYER_PROBE", result);
            return result;
        }

        /** Sonda extensa ejecutada desde Android. */
        @JavascriptInterface public String inspectSource(String url,
                                                         boolean probePlayback) {
            if (url == null || !url.matches("https?://[^\\s\"']{5,2048}")) {
                return "URL inválida";
            }
            String result = Net.inspect(url, probePlayback);
            record("PLAYER_INSPECT", result);
            return result;
        }

        /** Último informe de reproducción. */
        @JavascriptInterface public String lastPlaybackReport() {
            return PlayerActivity.LAST_REPORT;
        }

        /** Última muestra de conexiones posterior a la reproducción. */
        @JavascriptInterface public String lastConnectionsAfter() {
            return PlayerActivity.AFTER_SAMPLE;
        }

        /**
         * Último diagnóstico compacto de reproducción. Disponible también
         * tras cerrar el reproductor.
         */
        @JavascriptInterface public String lastPlaybackDiagnostic() {
            return PlayerActivity.LAST_DIAGNOSTIC;
        }

    }
}
