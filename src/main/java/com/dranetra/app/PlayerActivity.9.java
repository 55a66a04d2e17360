/*
 * Runs a video player screen that plays one item from a list of sources, using libVLC (tracked
 * through a VlcHandle) or a Media3 ExoPlayer, and collects a text diagnostic of load events, HTTP
 * headers and provider error markers. Load callbacks feed loadEvent and readResponseHeaders, and
 * maybeInvalidIptvResponse then turns an HTML reply into a source failure. Leaving goes through
 * exitPlayerSafely, which runs once per instance: it closes the session, saves the on-demand
 * resume point, finishes the activity and tears down source and player. onDestroy repeats the
 * teardown, then stops the poll thread.
 */
package com.dranetra.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    /**
     * Resume point shared by every instance. It is written only on exit from non-live content with
     * a position above zero, so a zero position leaves the previous values in place.
     */
    public static volatile long LAST_POSITION_MS = 0;
    public static volatile long LAST_DURATION_MS = 0;
    public static volatile String LAST_CONTENT_ID = "";

    /**
     * Cleared in onDestroy only when it still points to this instance.
     */
    private static volatile PlayerActivity ACTIVE = null;

    private enum SessionState { IDLE, CONNECTING, PLAYING_CONFIRMED, FAILED, EXITING, RELEASED }

    enum ContentPolicy {
        LIVE, MOVIE, SERIES, RADIO;

        /**
         * Every constant returns the same engine, so fallbackEngine always yields "media3".
         */
        String primaryEngine() { return "libvlc"; }

        String fallbackEngine() {
            return "libvlc".equals(primaryEngine()) ? "media3" : "libvlc";
        }
    }

    public interface ZapBridge {
        void requestZap(int direction);
    }

    /** Native libVLC player and library bound to one player session and surface generation. */
    private static final class VlcHandle {
        /**
         * Each handle records the session number and surface generation that were current when it
         * was built.
         */
        volatile boolean released;
        final Object lock = new Object();
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        final MediaPlayer mp;
        final LibVLC lib;
        final int session;
        final int surfaceGeneration;

        VlcHandle(MediaPlayer mp, LibVLC lib, int session, int surfaceGeneration) {
            this.mp = mp;
            this.lib = lib;
            this.session = session;
            this.surfaceGeneration = surfaceGeneration;
        }
    }

    private final List<String> sources = new ArrayList<>();
    private final StringBuilder loadEvents = new StringBuilder();
    /**
     * Only openExternal changes this value, and it always sets a "disabled" result.
     */
    private String externalResult = "no probado";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerOsd osd;
    private ExoPlayer player;
    private TextView detail;
    private ScrollView diagnosticScroll;
    private LinearLayout actions;

    private int index = 0;
    private String title = "";
    private String contentId = "";
    private boolean live;
    private boolean playingStarted;
    private boolean recoveringLive;
    private boolean firstFrameRendered;
    private volatile boolean videoVisible;
    private volatile VlcHandle vlcHandle;

    private String tReady = "no";
    private boolean invalidResponse;
    private String contentTypeSeen = "-";
    private String providerMessage = "-";
    private String httpFinal = "-";

    private volatile int playerSession = 0;
    private volatile SessionState sessionState = SessionState.IDLE;
    private final AtomicInteger surfaceGeneration = new AtomicInteger(0);
    private final AtomicBoolean exiting = new AtomicBoolean(false);

    /**
     * Single daemon thread, so a pending poll never keeps the process alive. onDestroy stops it
     * with shutdownNow.
     */
    private final ScheduledExecutorService vlcPoll =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "vlc-poll"); t.setDaemon(true); return t;
            });
    /**
     * On exit, these cached values are used for the resume point whenever a VLC handle exists,
     * instead of asking a player.
     */
    private volatile long cachedPositionMs = 0;
    private volatile long cachedDurationMs = 0;
    private final Runnable geometryPass = new Runnable() {
        @Override public void run() { applyAspect(); }
    };
    /**
     * Its count is logged in onDestroy as pending libVLC releases.
     */
    private final AtomicInteger vlcReleasing = new AtomicInteger(0);

    private void loadEvent(String stage, LoadEventInfo info, MediaLoadData data, String extra) {
        // The stream URI is never written to the diagnostics.
        String uri = info != null && info.uri != null ? "[redacted]" : "-";
        String line = stage + " \u00b7 dataType=" + (data != null ? String.valueOf(data.dataType) : "-")
                + " \u00b7 uri=" + uri + " \u00b7 " + extra;
        // The size check runs before appending, so the buffer can end one line past 8000
        // characters. Past that point lines go only to note.
        if (loadEvents.length() < 8000) {
            loadEvents.append("  ").append(line).append('\n');
        }
        note(line);
    }

    private void readResponseHeaders(LoadEventInfo info) {
        if (info == null || info.responseHeaders == null) return;
        // Header names are compared case-insensitively and only the first value of a matching
        // entry is kept. If several spellings appear, the last one iterated wins.
        for (Map.Entry<String, List<String>> entry : info.responseHeaders.entrySet()) {
            String key = entry.getKey();
            if (key != null && "content-type".equalsIgnoreCase(key)) {
                List<String> values = entry.getValue();
                if (values != null && !values.isEmpty() && values.get(0) != null) {
                    contentTypeSeen = values.get(0);
                    // httpFinal is set only while it is still "-", so an earlier HTTP result is
                    // never overwritten.
                    if ("-".equals(httpFinal)) {
                        httpFinal = "200 (carga aceptada por Media3)";
                    }
                }
            }
        }
    }

    /** An HTML page served before playback starts is treated as a provider error, not as a stream. */
    private void maybeInvalidIptvResponse() {
        // Runs at most once, and never after playback has started. It reads contentTypeSeen, so
        // readResponseHeaders must run first for a new response to count.
        if (invalidResponse || playingStarted) return;
        // Example: "text/HTML; charset=UTF-8" lowercases to contain "text/html" and triggers the
        // failure path.
        if (!contentTypeSeen.toLowerCase(Locale.US).contains("text/html")) return;
        invalidResponse = true;
        note("RESPUESTA IPTV INV\u00c1LIDA \u00b7 HTTP 200 \u00b7 Content-Type: " + contentTypeSeen
                + " \u00b7 el proveedor devolvi\u00f3 HTML, no contenido IPTV");
        onSourceFailure("Respuesta IPTV inv\u00e1lida \u00b7 HTTP 200 \u00b7 Content-Type: " + contentTypeSeen
                + (providerMessage.equals("-") ? "" : " \u00b7 proveedor inform\u00f3: " + providerMessage));
    }

    /** Returns the first known provider error marker found in the start of the response body. */
    private static String providerReason(byte[] body) {
        if (body == null || body.length == 0) return null;
        String text;
        try {
            // Only the first 4096 bytes are decoded, so a marker placed later in a long body is
            // not found.
            text = new String(body, 0, Math.min(body.length, 4096), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        String upper = text.toUpperCase(Locale.US);
        // Order matters because the first match wins: longer markers come before their substrings.
        // For example, "token expired" uppercases to "TOKEN EXPIRED" and returns "EXPIRED",
        // because EXPIRED is checked before TOKEN.
        String[] markers = {"STREAM_OFFLINE", "WAIT_TIME_EXPIRED", "TOO_MANY_CONNECTIONS", "MAX_CONNECTIONS",
                "MAX_CONNECTION", "USER_BANNED", "BANNED", "EXPIRED", "TOKEN"};
        for (String marker : markers) {
            if (upper.contains(marker)) return marker;
        }
        return null;
    }

    private String failureSummary(String reason) {
        StringBuilder builder = new StringBuilder();
        builder.append("Canal: ").append(title.isEmpty() ? "(sin t\u00edtulo)" : title).append('\n');
        // The index is shown one-based, so the second of three sources reads "2/3".
        builder.append("Fuente: ").append(index + 1).append("/").append(sources.size()).append('\n');
        // Only the exact value "no" prints "No". Any other value of tReady prints "Sí".
        builder.append("STATE_READY: ").append("no".equals(tReady) ? "No" : "S\u00ed").append('\n');
        builder.append("Primer frame: ").append(firstFrameRendered ? "S\u00ed" : "No").append('\n');
        builder.append("Content-Type: ").append(contentTypeSeen).append('\n');
        builder.append("Proveedor: ")
                .append("-".equals(providerMessage) ? "sin mensaje expl\u00edcito" : providerMessage).append('\n');
        builder.append("Detalle: ").append(reason);
        return builder.toString();
    }

    /** Walks the cause chain looking for HTTP details. */
    private static String httpDetail(IOException error) {
        Throwable current = error;
        while (current != null) {
            // InvalidResponseCodeException is a subclass of HttpDataSourceException in Media3, so
            // it must be tested first or the status code would be lost. Example: a 403 with
            // message "Forbidden" gives " · HTTP 403 Forbidden".
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException codeError =
                        (HttpDataSource.InvalidResponseCodeException) current;
                return " \u00b7 HTTP " + codeError.responseCode
                        + (codeError.responseMessage != null ? " " + codeError.responseMessage : "");
            }
            if (current instanceof HttpDataSource.HttpDataSourceException) {
                return " \u00b7 HttpDataSourceException type="
                        + ((HttpDataSource.HttpDataSourceException) current).type;
            }
            current = current.getCause();
        }
        // An empty string when nothing matches, and the leading separator on matches, let callers
        // append the result directly.
        return "";
    }

    private static boolean credentialsPresent(String url) {
        return url != null && url.contains("/") && url.split("/").length > 4;
    }

    private static boolean tokenPresent(String url) {
        // Any query string counts, so "x?a=1" returns true even without the word "token".
        return url != null && (url.contains("token") || url.contains("?"));
    }

    /**
     * Never hands the URL to another app. It only records the refusal and shows it in the detail
     * view, if that view exists.
     */
    private void openExternal() {
        externalResult = "deshabilitado por pol\u00edtica de seguridad";
        note("Prueba A/B externa bloqueada: la URL de reproducci\u00f3n nunca se comparte con otra app");
        if (detail != null) {
            detail.setVisibility(View.VISIBLE);
            detail.setText("Prueba externa deshabilitada por seguridad.");
        }
    }

    private void leave() { exitPlayerSafely("salida del reproductor"); }

    private void exitPlayerSafely(String reason) {
        // compareAndSet makes every later call, whether from back, onStop or a failure, a logged
        // no-op.
        if (!exiting.compareAndSet(false, true)) {
            note("PLAYER_EXIT_IGNORED (ya en curso) \u00b7 motivo: " + reason);
            return;
        }
        note("BACK_RECEIVED sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " motivo=" + reason);
        note("PLAYER_EXIT_BEGIN sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " \u00b7 motivo: " + reason);
        // The EXITING transition is recorded under the current session number, and the counter is
        // incremented only afterwards.
        transitionState(playerSession, SessionState.EXITING, reason);
        playerSession++;
        recoveringLive = false;
        // All pending main-thread runnables are removed before teardown, so none of them runs
        // against a released player.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(stateWatch);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(geometryPass);
        if (osd != null) {
            try { osd.hideNow(); } catch (Throwable ignored) { }
        }
        // Remember the resume point of on-demand content.
        try {
            // Live content never stores a resume point.
            if (!live) {
                long positionMs;
                if (vlcHandle != null) {
                    positionMs = cachedPositionMs;
                } else if (player != null) {
                    positionMs = player.getCurrentPosition();
                } else {
                    positionMs = 0;
                }
                long durationMs = vlcHandle != null ? cachedDurationMs
                        : player != null ? Math.max(0L, player.getDuration()) : 0;
                if (positionMs > 0) {
                    LAST_POSITION_MS = positionMs;
                    LAST_DURATION_MS = durationMs;
                    LAST_CONTENT_ID = contentId;
                }
            }
        } catch (Throwable ignored) { }
        // finish is requested before teardown and skipped if the activity is already finishing,
        // for example when exit starts from onDestroy paths.
        if (!isFinishing()) {
            note("ACTIVITY_FINISH_REQUESTED uptime_ms=" + SystemClock.elapsedRealtime());
            uiStep("finish", () -> finish());
        }
        // The value returned by uiStep for this block is logged as teardown_ms.
        long teardownMs = uiStep("teardown", () -> {
            releaseSource("salida del reproductor");
            releasePlayer("salida del reproductor");
        });
        try { sampleConnections("despu\u00e9s"); } catch (Throwable ignored) { }
        note("PLAYER_EXIT_DONE \u00b7 teardown_ms=" + teardownMs
                + " \u00b7 release de libVLC en segundo plano \u00b7 superficie soltada");
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift toggles the overlay and consumes the event. Down and move events go
        // to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP && osd != null) {
            osd.toggle();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void handleBackRequest(String source) {
        if (exiting.get()) return;
        // Back unwinds one layer per press: the diagnostic panel first, then the overlay, and only
        // then the player. diagnosticScroll must already be bound when a back event can arrive.
        if (diagnosticScroll.getVisibility() == View.VISIBLE) {
            diagnosticScroll.setVisibility(View.GONE);
            return;
        }
        if (osd != null && osd.isShowing()) {
            osd.hideNow();
            return;
        }
        exitPlayerSafely(source);
    }

    @Override public void onBackPressed() { handleBackRequest("gesto ATRÁS del sistema"); }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Any key except back keeps a visible overlay on screen.
        if (osd != null && osd.isShowing() && code != KeyEvent.KEYCODE_BACK) osd.keep();
        // Back, info and menu are handled before the playingStarted check, so they work while
        // still connecting.
        if (code == KeyEvent.KEYCODE_BACK) { handleBackRequest("tecla ATRÁS"); return true; }
        if (code == KeyEvent.KEYCODE_INFO || code == KeyEvent.KEYCODE_MENU) {
            toggleDiagnostic(); return true;
        }
        // Before playback, or while the action row is visible, keys get the default handling so
        // focus can move between buttons.
        if (!playingStarted || osd == null || actions.getVisibility() == View.VISIBLE) {
            return super.onKeyDown(code, e);
        }
        boolean overlay = osd.isShowing();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                // While the overlay shows, D-pad keys go to the default handling so they move
                // focus inside it.
                if (overlay) return super.onKeyDown(code, e);
                osd.show();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE:
                togglePlay(); osd.show(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (overlay) return super.onKeyDown(code, e);
                if (!live) { seekBy(-10_000); osd.show(); return true; }
                // On live content, left and right break out of the switch to the default handling.
                // The media rewind and fast-forward keys seek even while the overlay shows.
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (!live) { seekBy(-10_000); osd.show(); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (overlay) return super.onKeyDown(code, e);
                if (!live) { seekBy(10_000); osd.show(); return true; }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (!live) { seekBy(10_000); osd.show(); return true; }
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (live) { zap(-1); return true; } else { osd.show(); return true; }
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (live) { zap(1); return true; } else { osd.show(); return true; }
            case KeyEvent.KEYCODE_VOLUME_UP:
                changeVolume(1); return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                changeVolume(-1); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (overlay) return super.onKeyDown(code, e);
                // On live content, up zaps +1 and down zaps -1, matching the channel up and down
                // keys.
                if (live) { zap(1); return true; }
                osd.show(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (overlay) return super.onKeyDown(code, e);
                if (live) { zap(-1); return true; }
                osd.show(); return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override protected void onPause() {
        // Only a live ExoPlayer is paused here. On-demand playback and libVLC are not touched.
        if (player != null && live && !exiting.get()) player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        enterImmersive();
        // The connecting overlay is hidden only once video is known to be visible.
        if (!exiting.get() && videoVisible) hideConnectingOverlay(playerSession, "onResume confirmado");
    }

    @Override protected void onStop() {
        note("ACTIVITY_STOP sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " estado=" + sessionState);
        // Any stop that is not a configuration change ends the session, so sending the app to the
        // background exits the player.
        if (!isChangingConfigurations() && !exiting.get()) exitPlayerSafely("reproductor pasó a segundo plano");
        super.onStop();
    }

    @Override protected void onDestroy() {
        note("ACTIVITY_DESTROY sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " releases_pendientes=" + vlcReleasing.get());
        // A newer instance that has already replaced ACTIVE is left alone.
        if (ACTIVE == this) ACTIVE = null;
        // The flag is set and teardown runs whether or not exitPlayerSafely already ran, so
        // destruction always ends with callbacks removed and release requested.
        exiting.set(true);
        playerSession++;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(watchdog); handler.removeCallbacks(stateWatch);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(geometryPass);
        releaseSource("onDestroy");
        releasePlayer("onDestroy");
        sessionState = SessionState.RELEASED;
        note("PLAYER_DESTROY_RELEASE_PENDING count=" + vlcReleasing.get());
        note("PLAYER_EXIT_DONE (onDestroy)");
        // The poll executor is stopped last, after the release calls have been made.
        try { vlcPoll.shutdownNow(); } catch (Throwable ignored) { }
        super.onDestroy();
    }

}
