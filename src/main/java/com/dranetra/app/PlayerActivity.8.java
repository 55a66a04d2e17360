/*
 * Handles the failure and diagnostic side of a playback screen. Once the sources run out, it
 * releases playback, shows a failure panel with a reference code, and starts a background network
 * inspection whose result is merged into a long plain-text diagnostic. That text is rebuilt from
 * many per-source fields every time it is needed, and copies are published in public static
 * volatile fields. A timestamped trace is shared by the main thread and worker threads; it is
 * capped at 8000 characters and guarded by its own lock. The diagnostic panel opens only after the
 * backend accepts an administrative code, and it stays unlocked for the life of the activity.
 */
package com.dranetra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"deprecation", "unused"})
public class PlayerActivity extends Activity {

    // --- Shared with other screens ---
    public static volatile String LAST_REPORT = "";
    // Rewritten by fail, report and the deep-diagnostic worker thread, always from
    // diagnosticText(), so it holds the most recently built diagnostic.
    public static volatile String LAST_DIAGNOSTIC = "";
    // A negative value means "not reported"; diagnosticText prints "no informado" for CONS_BEFORE
    // below zero and for CONS_MAX when it is negative.
    public static volatile int CONS_BEFORE = -1;
    public static volatile int CONS_MAX = -1;
    // Must start with "http" or verifyAdminCode rejects the code locally without contacting the
    // backend.
    public static volatile String API_BASE = "";
    // Characters other than letters, digits, dot, underscore and hyphen are stripped before this
    // value is embedded in the bench-auth JSON body.
    public static volatile String INSTALLATION_ID = "";

    // --- UI ---
    private String engine = "libvlc";
    // Volatile because these may be written off the main thread; they are printed verbatim in the
    // engine section of the diagnostic.
    private volatile String vlcOpening = "no", vlcBuffering = "no", vlcPlaying = "no";
    private LinearLayout connectingOverlay;
    private ProgressBar spinner;
    private TextView brandLabel;
    private TextView message;
    private TextView detail;
    private LinearLayout actions;
    private Button retryButton;
    private Button nextButton;
    private Button externalButton;
    private ScrollView diagnosticScroll;
    private TextView diagnosticView;
    // Set only after the backend accepts a code; once it is true, toggleDiagnostic opens the panel
    // without asking again.
    private boolean diagnosticsUnlocked = false;

    // --- Playback state ---
    private final List<String> sources = new ArrayList<String>();
    private final StringBuilder loadEvents = new StringBuilder();
    private String externalResult = "no probado";
    private int playersCreated = 0;
    // Bound to the main looper, so worker threads post every view update through it, and fail
    // cancels its pending timeout, watchdog and stateWatch callbacks.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder trace = new StringBuilder();
    // SimpleDateFormat keeps mutable state, so nowStamp formats only while holding the trace lock.
    private final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private boolean live;
    // Zero-based position in sources; reports and error codes show index + 1, and
    // sources.get(index) assumes it is in range whenever sources is non-empty.
    private int index = 0;
    private String title = "";
    private String mediaKind = "live";
    private boolean playingStarted;
    private boolean firstFrameRendered;
    private boolean invalidResponse;
    // Blocks a second deep diagnostic while one runs; the worker thread clears it after rewriting
    // LAST_DIAGNOSTIC.
    private boolean diagnosing;
    private volatile boolean sourceActive;
    private volatile boolean videoVisible;

    // --- Confirmed diagnostic collected per source ---
    private String networkReport = "";
    private String contentId = "";
    private String tIdle = "no", tBuffering = "no", tReady = "no", tEnded = "no";
    // "-" means no playback exception; diagnosticText then prints "no", and errorCode scans this
    // name for DECODER, DECODING or IO.
    private String excCodeName = "-"; private int excCode = 0; private String excCause = "-";
    private volatile String videoCodec = "-"; private String audioCodec = "-"; private String resolution = "-"; private String bitrate = "-";
    // -1 means no first frame has been rendered yet.
    private long firstFrameMs = -1, firstFrameAtMs = -1; private String contentTypeSeen = "-";
    // readyMs of -1 prints "no alcanzado"; an empty lastReason prints "en curso" while playback
    // has not started.
    private String providerMessage = "-"; private volatile long readyMs = -1; private String mediaReport = ""; private String lastReason = "";
    // -1 prints "no medido". renderGoneAtStart is compared with MainActivity.RENDER_GONE_COUNT,
    // and any increase is reported as the WebView not surviving.
    private int consDuring = -1, consAfter = -1; private String httpFinal = "-"; private int renderGoneAtStart = 0;

    private enum SessionState { IDLE, CONNECTING, PLAYING_CONFIRMED, FAILED, EXITING, RELEASED }
    // hideError shows the connecting overlay only while playerSession differs from
    // confirmedSession and no video is visible.
    private volatile int playerSession = 0, confirmedSession = -1;

    private String technicalSummary = "";
    private String publicErrorCode = "";

    // Cancels the startup timeout and releases both the source and the player before starting the
    // deep diagnostic, so the inspection runs only after playback has stopped.
    private void finalPlaybackFailure(String lastReason) {
        this.lastReason = lastReason;
        handler.removeCallbacks(timeout);
        releaseSource("fallo definitivo · fuentes agotadas");
        releasePlayer("fallo definitivo · fuentes agotadas");
        // Both counts print sources.size() because every source has been tried, for example "3/3".
        note("Fuentes agotadas (" + sources.size() + "/" + sources.size() + "): " + lastReason
                + " · Media3 liberado · recién ahora se ejecuta el diagnóstico profundo");
        // sources.get(index) requires a non-empty list here.
        runDeepDiagnostic(sources.get(index));
        // Samples connections again 1.5 s later and labels the sample "después".
        handler.postDelayed(new Runnable() { public void run() {
            sampleConnections("después");
        } }, 1500L);
        // An exception name containing DECODER or DECODING selects the format message, which takes
        // priority over the invalid-response message.
        boolean decoderError = excCodeName != null && (excCodeName.contains("DECODER") || excCodeName.contains("DECODING"));
        fail(decoderError
                ? "Este dispositivo no puede reproducir el formato de este contenido"
                : invalidResponse ? "El contenido no está disponible en este momento"
                : "No fue posible iniciar la reproducción", failureSummary(lastReason));
        // Shown after fail has laid out the failure panel, so the external-player option appears
        // only on final failure.
        externalButton.setVisibility(View.VISIBLE);
    }

    // Returns at once if a diagnostic is already running or the URL is null or empty. Otherwise it
    // inspects the network on a new thread and treats the URL as HLS when formatOf gives m3u8 or
    // m3u, for example ".../index.m3u8?t=1" gives "m3u8".
    private void runDeepDiagnostic(final String url) {
        if (diagnosing || url == null || url.isEmpty()) return;
        diagnosing = true;
        final boolean isHls = "m3u8".equals(formatOf(url)) || "m3u".equals(formatOf(url));
        new Thread(new Runnable() { public void run() {
            String net;
            // Catches Throwable so that any failure still yields a RED section and diagnosing is
            // still cleared.
            try { net = Net.inspect(url, isHls); } catch (Throwable t) { net = "RED\n  el diagnóstico falló: " + t.getClass().getSimpleName() + "\n"; }
            networkReport = net;
            note("Diagnóstico profundo (posterior al fallo):\n" + net);
            // Reconstruye el diagnóstico con la sección de red ya incluida.
            LAST_DIAGNOSTIC = diagnosticText();
            // Cleared before the UI post, so a new diagnostic may start even before the panel text
            // refreshes.
            diagnosing = false;
            handler.post(new Runnable() { public void run() {
                // Skips the view update if the activity is already finishing.
                if (isFinishing()) return;
                // Solo refresca el texto del panel; nunca lo muestra.
                diagnosticView.setText(diagnosticText());
            } });
        } }).start();
    }

    // Hides the failure widgets. The connecting overlay is shown again only for an unconfirmed
    // session with no visible video; otherwise the blocked reshow is logged, so the overlay never
    // covers confirmed playback.
    private void hideError() {
        actions.setVisibility(View.GONE);
        diagnosticScroll.setVisibility(View.GONE);
        detail.setVisibility(View.GONE);
        if (playerSession != confirmedSession && !videoVisible) {
            connectingOverlay.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            note("OVERLAY_RESHOW_BLOCKED sesion=" + playerSession + " caller=hideError");
        }
    }

    private void fail(String text) { fail(text, null); }

    // Cancels all three pending callbacks first so none of them fires over the failure screen. It
    // then publishes the diagnostic before technicalSummary and publicErrorCode are set and before
    // the state moves to FAILED.
    private void fail(String text, String technical) {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(stateWatch);
        releaseSource("pantalla de fallo");
        LAST_DIAGNOSTIC = diagnosticText();
        technicalSummary = technical == null ? "" : technical;
        publicErrorCode = errorCode();
        transitionState(playerSession, SessionState.FAILED, "pantalla de fallo");
        connectingOverlay.setVisibility(View.VISIBLE);
        brandLabel.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        message.setText(text);
        detail.setVisibility(View.VISIBLE);
        detail.setText("Código de referencia " + publicErrorCode + " · comparte este código con soporte si el problema continúa.");
        diagnosticView.setText(diagnosticText());
        actions.setVisibility(View.VISIBLE);
        // The diagnostic panel stays hidden; it opens only through toggleDiagnostic.
        diagnosticScroll.setVisibility(View.GONE);
        // The next-source button is shown only if another source remains: with 3 sources, index 1
        // gives 2 < 3 (visible) and index 2 gives 3 < 3 (hidden).
        nextButton.setVisibility(index + 1 < sources.size() ? View.VISIBLE : View.GONE);
        retryButton.requestFocus();
    }

    // The first matching rule wins: decoder failure, invalid response, IO error, never started
    // with no video, then the generic code. The suffix is L or V for live or VOD plus the
    // one-based source, so a live first source whose exception name contains IO gives "P-1100-L1".
    private String errorCode() {
        String code;
        if (excCodeName != null && (excCodeName.contains("DECODER") || excCodeName.contains("DECODING"))) code = "P-2100";
        else if (invalidResponse) code = "P-1300";
        else if (excCodeName != null && excCodeName.contains("IO")) code = "P-1100";
        else if (!playingStarted && !videoVisible) code = "P-1200";
        else code = "P-1000";
        return code + "-" + (live ? "L" : "V") + (index + 1);
    }

    // Rebuilt from the current fields on every call; with no sources the URL-derived lines use "",
    // for which formatOf gives "desconocido".
    private String diagnosticText() {
        String mainUrl = sources.isEmpty() ? "" : sources.get(index);
        StringBuilder s = new StringBuilder();
        s.append("BANEADOR TV · DIAGNÓSTICO DE REPRODUCCIÓN\n").append(nowStamp()).append("\n\n");
        s.append("CONTENIDO\n");
        s.append("  Nombre: ").append(title.isEmpty() ? "(sin título)" : title).append("\n");
        s.append("  Tipo: ").append(mediaKind.toUpperCase(Locale.US)).append("\n");
        s.append("  ID: ").append(contentId.isEmpty() ? "no informado" : contentId).append("\n");
        s.append("  Fuente: ").append(index + 1).append(" de ").append(sources.size()).append("\n");
        s.append("  Formato: .").append(formatOf(mainUrl)).append("\n");
        s.append("  Clasificación Media3: ").append(classify(mainUrl))
                .append(" · origen=").append(classificationOrigin()).append("\n");
        s.append("  Tipo declarado por el backend: ")
                .append(declaredType().isEmpty() ? "no informado" : declaredType())
                .append("\n\n");
        s.append("MOTORES\n");
        s.append("  Principal: libVLC interno · Fallback: Media3\n");
        s.append("  Motor activo: ").append("libvlc".equals(engine) ? "libVLC" : "Media3 (fallback)").append(" · motores simultáneos: 1\n");
        s.append("  libVLC Opening: ").append(vlcOpening).append("\n");
        s.append("  libVLC Buffering: ").append(vlcBuffering).append("\n");
        s.append("  libVLC Playing: ").append(vlcPlaying).append("\n");
        s.append("  Video visible: ").append(firstFrameRendered ? "sí · " + firstFrameMs + " ms" : "no").append("\n\n");

        // networkReport is inserted verbatim and carries its own RED heading and trailing newline,
        // matching the fallback text.
        s.append(networkReport.isEmpty() ? "RED\n  sin diagnóstico ejecutado (Media3 fue el primer consumidor del stream)\n" : networkReport);

        s.append("\nMEDIA3\n");
        s.append("  Sondas antes de prepare(): 0\n");
        s.append("  Diagnósticos entre fuentes: 0\n");
        s.append("  URL scheme: ").append(schemeOf(mainUrl)).append("\n");
        s.append("  Origen de red: [redacted]\n");
        s.append("  MIME entregado a Media3: ")
                .append(declaredType().isEmpty() ? "no informado" : declaredType())
                .append("\n");
        s.append("  HTTP final observado: ").append(httpFinal).append("\n");
        s.append("  active_cons ANTES: ").append(CONS_BEFORE < 0 ? "no informado" : String.valueOf(CONS_BEFORE)).append("\n");
        s.append("  max_connections (proveedor, dinámico): ").append(CONS_MAX >= 0 ? String.valueOf(CONS_MAX) : "no informado").append("\n");
        s.append("  active_cons DURANTE: ").append(consDuring < 0 ? "no medido" : String.valueOf(consDuring)).append("\n");
        s.append("  active_cons DESPUÉS: ").append(consAfter < 0 ? "no medido (ver interfaz al volver)" : String.valueOf(consAfter)).append("\n");
        // Any onRenderProcessGone counted since this source started is reported as the WebView not
        // surviving.
        s.append("  WebView sobrevivió: ").append(MainActivity.RENDER_GONE_COUNT > renderGoneAtStart ? "no · onRenderProcessGone ocurrió durante la reproducción" : "sí · sin onRenderProcessGone").append("\n");
        s.append("  URL para ACTION_VIEW (A/B): idéntica a la entregada a Media3 (sin reescribir)\n");
        s.append("  STATE_IDLE: ").append(tIdle).append("\n");
        s.append("  STATE_BUFFERING: ").append(tBuffering).append("\n");
        s.append("  STATE_READY: ").append(tReady).append("\n");
        s.append("  Primer frame renderizado: ").append(firstFrameRendered ? "sí (" + firstFrameAtMs + " ms desde prepare())" : "no").append("\n");
        s.append("  Content-Type observado por Media3: ").append(contentTypeSeen).append("\n");
        s.append("  Respuesta IPTV inválida (HTML): ").append(invalidResponse ? "sí" : "no").append("\n");
        s.append("  Mensaje del proveedor: ").append("-".equals(providerMessage) ? "sin mensaje explícito (causa exacta todavía en determinación)" : providerMessage).append("\n");
        s.append("  STATE_ENDED: ").append(tEnded).append("\n");
        s.append("  prepare() → STATE_READY: ").append(readyMs < 0 ? "no alcanzado" : readyMs + " ms").append("\n");
        s.append("  Timeout de arranque: ").append(12L).append(" s\n");
        s.append("  PlaybackException: ").append("-".equals(excCodeName) ? "no" : "sí").append("\n");
        s.append("  errorCode: ").append(excCode).append("\n");
        s.append("  errorCodeName: ").append(excCodeName).append("\n");
        s.append("  Cause: ").append(excCause).append("\n");
        s.append("  Video codec: ").append(videoCodec).append("\n");
        s.append("  Audio codec: ").append(audioCodec).append("\n");
        s.append("  Resolución: ").append(resolution).append("\n");
        s.append("  Bitrate: ").append(bitrate).append("\n");
        s.append("  Instancias de ExoPlayer creadas: ").append(playersCreated).append(" (una activa por vez)\n");
        s.append("  HTTP: keep-alive permitido · sin Connection: close · redirects sí\n");
        s.append("  Reproductor externo (A/B): ").append(externalResult).append("\n\n");
        s.append("EVENTOS DE CARGA\n").append(loadEvents.length() == 0 ? "  sin eventos de carga registrados\n" : loadEvents.toString()).append("\n");
        s.append("RESULTADO\n");
        s.append("  Reproduce: ").append(playingStarted ? "sí" : "no").append("\n");
        s.append("  Video visible (primer cuadro real): ").append(firstFrameRendered ? "sí · " + firstFrameAtMs + " ms desde prepare()" : "no").append("\n");
        s.append("  Fuente utilizada: ").append(index + 1).append("/").append(sources.size()).append(" · ").append(Net.sanitize(mainUrl)).append("\n");
        // Prints "ninguno" once playback has started, even if lastReason was set later.
        s.append("  Motivo de fallo: ").append(playingStarted ? "ninguno" : (lastReason.isEmpty() ? "en curso" : lastReason)).append("\n");
        s.append("\nEVENTOS\n").append(trace);
        return s.toString();
    }

    // If the panel is visible, hides it and returns focus to Retry when the actions row is shown.
    // Otherwise it opens the panel directly when unlocked, or asks for the code first.
    private void toggleDiagnostic() {
        if (diagnosticScroll.getVisibility() == View.VISIBLE) {
            diagnosticScroll.setVisibility(View.GONE);
            if (actions.getVisibility() == View.VISIBLE) retryButton.requestFocus();
            return;
        }
        if (!diagnosticsUnlocked) { askAdminCode(); return; }
        openDiagnostic();
    }

    // The password input type masks the entry; Cancel simply dismisses the dialog, and Continue
    // passes the trimmed text on, using "" when there is none.
    private void askAdminCode() {
        final EditText input = new EditText(this);
        input.setHint("Código administrativo");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTextColor(0xFFFFFFFF);
        new AlertDialog.Builder(this)
                .setTitle("Diagnóstico técnico")
                .setMessage("Esta información es de uso interno. Introduce el código administrativo para continuar.")
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        verifyAdminCode(input.getText() == null ? "" : input.getText().toString().trim());
                    }
                }).show();
    }

    // Strips disallowed characters before the length check, so "ab-12!" becomes "ab-12" (length 5)
    // and passes, while "a!b" becomes "ab" and is rejected. The HTTP call runs on a worker thread
    // and its result is handled on the main thread.
    private void verifyAdminCode(final String code) {
        final String cleanCode = code == null ? "" : code.replaceAll("[^0-9A-Za-z._-]", "");
        if (cleanCode.length() < 4 || cleanCode.length() > 32 || API_BASE == null || !API_BASE.startsWith("http")) {
            toast("No fue posible validar el código.");
            note("DIAG_GATE_DENIED · código inválido o backend no informado");
            return;
        }
        final String url = API_BASE + "/device/bench-auth";
        final String body = "{\"code\":\"" + cleanCode + "\",\"installation_id\":\"" + INSTALLATION_ID.replaceAll("[^0-9A-Za-z._-]", "") + "\"}";
        new Thread(new Runnable() { public void run() {
            final Net.HttpResult result = Net.postJson(url, body, 10_000);
            // Only a 2xx status unlocks the panel; any other status denies access.
            final boolean ok = result.status >= 200 && result.status < 300;
            handler.post(new Runnable() { public void run() {
                if (isFinishing()) return;
                if (!ok) {
                    note("DIAG_GATE_DENIED · el backend rechazó el código (HTTP " + result.status + ")");
                    toast("Código incorrecto.");
                    return;
                }
                diagnosticsUnlocked = true;
                note("DIAG_GATE_GRANTED · diagnóstico autorizado por el backend");
                openDiagnostic();
            } });
        } }).start();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    // Shows the panel and, if a network report exists or one is running, only refreshes the text.
    // Otherwise it stops an active source, waits 1.5 s, then runs the deep diagnostic; if nothing
    // was active it runs after a zero delay. With no sources, the panel shows without a network
    // section.
    private void openDiagnostic() {
        diagnosticScroll.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        diagnosticScroll.requestFocus();
        if (!networkReport.isEmpty() || diagnosing) {
            // Ya disponible o ya en curso: se muestra de inmediato.
            diagnosticView.setText(diagnosticText());
            return;
        }
        // Una fuente activa se libera antes de abrir el diagnóstico de red.
        boolean wasActive = sourceActive;
        if (wasActive) {
            handler.removeCallbacks(timeout);
            releaseSource("diagnóstico solicitado por el usuario");
            // Staged deep diagnostic only after explicit user action.
            message.setVisibility(View.VISIBLE);
            message.setText("La reproducción se detendrá para ejecutar el diagnóstico.");
            detail.setVisibility(View.GONE);
            lastReason = "diagnóstico solicitado por el usuario";
        }
        diagnosticView.setText(diagnosticText());
        if (sources.isEmpty()) return;
        handler.postDelayed(new Runnable() { public void run() {
            if (isFinishing()) return;
            runDeepDiagnostic(sources.get(index));
        } }, wasActive ? 1500L : 0L);
    }

    // Returns at most n lines, trimmed; if n is larger than the line count, the whole text is
    // returned trimmed.
    private static String firstLines(String text, int n) {
        String[] parts = text.split("\n");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.min(n, parts.length); i++) b.append(parts[i]).append('\n');
        return b.toString().trim();
    }

    // Integer division truncates, so 10.9 MB of used heap reports 10.
    private static long memUsedMb() {
        Runtime rt = Runtime.getRuntime();
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }

    // Prefixes the line with a timestamp and the thread name. Once the trace exceeds 8000
    // characters, the oldest text is dropped so only the newest 8000 remain; logging happens
    // outside the lock.
    private void note(String line) {
        String stamped;
        synchronized (trace) {
            stamped = nowStamp() + " [" + Thread.currentThread().getName() + "] " + line;
            trace.append(stamped).append('\n');
            if (trace.length() > 8000) trace.delete(0, trace.length() - 8000);
        }
        Log.i("DraneTra", "PLAYER · " + stamped);
    }

    private String nowStamp() { synchronized (trace) { return stamp.format(new Date()); } }
    // Copies the trace under the lock so a concurrent note cannot change it mid-read.
    private String traceSnapshot() { synchronized (trace) { return trace.toString(); } }

    /** Builds the playback report as JSON; source and URL are redacted. */
    private void report(String outcome, String reason, long totalMs) {
        // The URL is used only to derive the protocol and format fields.
        String url = sources.isEmpty() ? "" : sources.get(index);
        // Every string field goes through esc; sources, index and elapsed_ms are written unquoted
        // as JSON numbers.
        LAST_REPORT = "{\"status\":\""+esc(outcome)+"\",\"title\":\""+esc(title)+"\","
                + "\"media\":\""+esc(mediaKind)+"\",\"source\":\"[redacted]\","
                + "\"protocol\":\""+esc(schemeOf(url))+"\",\"format\":\""+esc(formatOf(url))+"\","
                + "\"url\":\"[redacted]\","
                + "\"sources\":"+sources.size()+",\"index\":"+(index+1)+",\"elapsed_ms\":"+totalMs+","
                + "\"tracks\":\""+esc(mediaReport)+"\",\"reason\":\""+esc(reason)+"\","
                + "\"network\":\""+esc(networkReport)+"\",\"trace\":\""+esc(traceSnapshot())+"\"}";
        LAST_DIAGNOSTIC = diagnosticText();
    }

    // Replaces backslashes first so that the escapes added for quotes are not doubled; newlines
    // become " · ", carriage returns become spaces, and null becomes "".
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " · ").replace("\r", " ");
    }

    // --- Utilities ---

    private static String formatOf(String url) {
        String u = url.toLowerCase(Locale.US);
        int q = u.indexOf('?');
        if (q > -1) u = u.substring(0, q);
        int dot = u.lastIndexOf('.');
        if (dot > -1 && u.length() - dot <= 6) return u.substring(dot + 1);
        return "desconocido";
    }

    // Returns "desconocido" when the URL cannot be parsed.
    private static String hostOf(String url) {
        try { return new URL(url).getHost(); } catch (Exception e) { return "desconocido"; }
    }

    // Uses the explicit port if there is one, otherwise the protocol default (for example 443 for
    // https), and returns 0 on a malformed URL.
    private static int portOf(String url) {
        try {
            URL u = new URL(url);
            return u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
        } catch (Exception e) { return 0; }
    }

    // Gives the upper-cased protocol, such as "HTTPS"; a scheme that java.net.URL has no handler
    // for throws and gives "desconocido".
    private static String schemeOf(String url) {
        try { return new URL(url).getProtocol().toUpperCase(Locale.US); } catch (Exception e) { return "desconocido"; }
    }

}
