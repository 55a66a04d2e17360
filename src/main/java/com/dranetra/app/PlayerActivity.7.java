/*
 * Plays one item from an ordered list of stream URLs using two engines, Media3 ExoPlayer and
 * libVLC, and escalates failures step by step. A failure before the first frame first tries the
 * policy's fallback engine on the same URL, then moves to the next source, and finally gives up. A
 * live drop instead retries the same URL up to twice. Every delayed step checks the exiting flag
 * and a session counter that grows by one, so a stale timer cannot start an engine. libVLC is torn
 * down on a background thread, and no new engine may start while the process-wide counts of native
 * engines and open streams are above zero.
 */
package com.dranetra.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {

    /**
     * Stays -1 until a connection sample reports a max_connections value; sampleConnections only
     * ever overwrites it with a non-negative value.
     */
    public static volatile int CONS_MAX = -1;
    /**
     * Read once per sample; only a value starting with "http" triggers a request, otherwise
     * sampling just logs that no endpoint is known.
     */
    public static volatile String STATUS_URL = "";
    /**
     * Written only by samples whose stage is not "durante".
     */
    public static volatile String AFTER_SAMPLE = "no medido";

    /**
     * startMedia3 returns without doing anything unless the state is CONNECTING.
     */
    private enum SessionState { IDLE, CONNECTING, PLAYING_CONFIRMED, FAILED, EXITING, RELEASED }

    /**
     * Set while a live recovery is waiting out its 1200 ms delay, so a second drop in that window
     * does not schedule another retry.
     */
    private boolean recoveringLive;
    /**
     * Counts live recoveries; the third call to recoverLive sees 2 and ends playback.
     */
    private int liveRetries = 0;
    private ExoPlayer player;
    private LibVLC libVlc;
    private MediaPlayer vlcPlayer;
    /**
     * Compared with policy.primaryEngine() in onEngineFailure: still equal means the fallback has
     * not been tried yet for this source.
     */
    private String engine = "libvlc";
    private TextView message;

    /**
     * Tried in order; index points at the current entry.
     */
    private final List<String> sources = new ArrayList<>();
    private int playersCreated = 0;
    /**
     * Bound to the main looper, so every delayed step and every worker-thread result in this code
     * runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Zero-based; logs show index + 1.
     */
    private int index = 0;
    private ContentPolicy policy = ContentPolicy.LIVE;
    private String lastReason = "";

    /**
     * -1 until a sample stores a value; intField also yields -1 when a field is missing.
     */
    private int consDuring = -1, consAfter = -1;

    // Estado único del reproductor: sesión creciente + guardas. Las devoluciones
    // de los motores se validan contra la sesión actual, en el hilo principal.
    private volatile int playerSession = 0;
    private volatile SessionState sessionState = SessionState.IDLE;

    // Sesión dueña de cada motor y generación de la superficie de video.
    private volatile int vlcOwnerSession = 0;
    /**
     * Reset to 0 by releasePlayer, so 0 means Media3 has no owning session.
     */
    private volatile int media3OwnerSession = 0;
    /**
     * Compared in the libVLC release thread to decide whether the old engine may still detach the
     * video views.
     */
    private final java.util.concurrent.atomic.AtomicInteger surfaceGeneration = new java.util.concurrent.atomic.AtomicInteger(0);

    // Motores con dueño lógico; nunca baja de 0.
    private final java.util.concurrent.atomic.AtomicInteger activeEngines = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Once true, recovery, fallback, next-source and gate paths all return before starting
     * anything.
     */
    private final java.util.concurrent.atomic.AtomicBoolean exiting = new java.util.concurrent.atomic.AtomicBoolean(false);

    // Último avance registrado del reproductor; -1 mientras no hay avance.
    private volatile long lastProgressMs = -1L;
    // Liberaciones de libVLC todavía en curso en segundo plano.
    private final java.util.concurrent.atomic.AtomicInteger vlcReleasing =
            new java.util.concurrent.atomic.AtomicInteger(0);
    // Motores nativos y flujos todavía abiertos en todo el proceso.
    private static final AtomicInteger nativeEngineLive = new AtomicInteger(0);
    /**
     * Static, so they count across every instance in the process; awaitVlcReleased opens only when
     * both are zero, and the release thread decrements them.
     */
    private static final AtomicInteger streamSocketLive = new AtomicInteger(0);
    // Identidad del motor libVLC: mp+lib viajan juntos bajo UN candado, atados a
    // la sesión dueña y a la generación de superficie en que se crearon.
    private static final class VlcHandle {
        /**
         * The whole native shutdown sequence in releaseVlc runs while holding this lock.
         */
        final Object lock = new Object();
        final MediaPlayer mp;
        final LibVLC lib;
        final int session;
        final int surfaceGeneration;
        /**
         * Set on the calling thread before the release thread starts, so awaitVlcReleased stops
         * treating this handle as a live engine right away.
         */
        volatile boolean released;
        /**
         * getAndSet(true) lets only the first releaseVlc call for a handle start a release thread.
         */
        final java.util.concurrent.atomic.AtomicBoolean releaseRequested =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        /**
         * The release thread clears these with getAndSet(false), so each static counter drops at
         * most once per handle.
         */
        final java.util.concurrent.atomic.AtomicBoolean nativeLive =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicBoolean socketLive =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        VlcHandle(MediaPlayer mp, LibVLC lib, int session, int surfaceGeneration) {
            this.mp = mp;
            this.lib = lib;
            this.session = session;
            this.surfaceGeneration = surfaceGeneration;
        }
    }
    /**
     * Cleared at the start of releaseVlc, before the background shutdown begins.
     */
    private volatile VlcHandle vlcHandle;
    private volatile boolean sourceActive;
    private volatile boolean videoVisible;
    private boolean firstFrameRendered;
    private boolean playingStarted;
    private volatile long preparedAt;
    private long startedAt;

    private PlayerOsd osd;
    private boolean live;

    /**
     * Guards run in order: exiting, then finishing or an already pending recovery, then the
     * non-live exit. After those come the retry cap, then release, then the delayed reconnect. The
     * source is released before the 1200 ms wait. The reconnect then opens a new session and waits
     * at the release gate before starting libVLC on the same URL.
     */
    private void recoverLive(final String reason) {
        // El apagado tiene veto: ninguna recuperación puede nacer después de salir.
        if (exiting.get()) {
            note("PLAYER_RECOVERY_SKIPPED_EXITING · motivo original: " + reason);
            return;
        }
        if (isFinishing() || isDestroyed() || recoveringLive) return;
        // Ante caída en vivo se reintenta LA MISMA URL; fuera de vivo se sale.
        if (!live) {
            exitPlayerSafely("fin de contenido");
            return;
        }
        // Example: the first drop moves liveRetries from 0 to 1 and the second from 1 to 2; a
        // third drop finds 2 and calls finalPlaybackFailure.
        if (liveRetries >= 2) {
            note("EN VIVO · reintentos agotados (" + liveRetries + ") tras: " + reason);
            finalPlaybackFailure("la emisión se interrumpió y no pudo restablecerse");
            return;
        }
        recoveringLive = true;
        liveRetries++;
        // Captured before anything is released, so the delayed step can tell whether any other
        // path advanced the session meanwhile.
        final int sess = playerSession;
        // index is not changed by recovery, so the retry uses exactly this URL.
        final String url = sources.get(index);
        note("EN VIVO · recuperación " + liveRetries + "/2 sobre la MISMA URL · motivo: " + reason);
        if (osd != null) osd.setBadge("EN VIVO · restableciendo señal…");
        releaseSource("recuperación EN VIVO " + liveRetries);
        // Drops a pending startup timeout so it cannot fire during the delay against a source that
        // is already released.
        handler.removeCallbacks(timeout);
        // Libera ANTES del delay — el socket no queda abierto mientras se espera.
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Revocador del delay: entre el programa y la ejecución pudo llegar la salida.
            if (exiting.get() || isFinishing() || sess != playerSession) {
                note("PLAYER_RECOVERY_SKIPPED_EXITING (reengancha cancelado)");
                return;
            }
            recoveringLive = false;
            firstFrameRendered = false;
            playingStarted = false;
            videoVisible = false;
            lastProgressMs = -1L;
            // The new session number makes callbacks and timers tied to the old session compare
            // unequal and do nothing.
            playerSession++;
            transitionState(playerSession, SessionState.CONNECTING, "recuperación EN VIVO");
            engine = policy.primaryEngine();
            // El motor sube SOLO tras la liberación confirmada del anterior.
            final int retrySess = playerSession;
            awaitVlcReleased("recuperación EN VIVO", new Runnable() {
                @Override public void run() {
                    if (exiting.get() || isFinishing() || retrySess != playerSession) return;
                    startLibVlc(url);
                }
            });
        }}, 1200);
    }

    /** The current engine failed before any frame. Try the fallback engine for the same
        source; when the fallback fails too, the next SOURCE is tried. */
    private void onEngineFailure(final String lastReason) {
        // Failures arriving after exit are only logged; no engine or source change happens.
        if (exiting.get()) {
            note("PLAYER_FALLBACK_SKIPPED_EXITING · motivo original: " + lastReason);
            return;
        }
        // Con reproducción confirmada ya no existe fallback: una señal tardía se
        // registra y se ignora.
        if (startupConfirmed()) {
            note("PLAYER_FALLBACK_INVALIDATED sesion=" + playerSession
                    + " motivo=reproducción confirmada · motivo original: " + lastReason);
            return;
        }
        if (isFinishing()) return;
        // Kept so next() can report it when the sources run out.
        this.lastReason = lastReason;
        handler.removeCallbacks(timeout);
        final String primary = policy.primaryEngine();
        final String fallback = policy.fallbackEngine();
        // Si ya falló el motor alterno, se pasa a la siguiente fuente.
        if (!primary.equals(engine)) {
            note("PLAYER_ENGINE_FALLBACK_FAILED policy=" + policy.name() + " engine=" + engine
                    + " source=" + (index + 1) + " motivo: " + lastReason);
            onSourceFailure(lastReason);
            return;
        }
        note("PLAYER_ENGINE_FALLBACK policy=" + policy.name() + " from=" + primary + " to="
                + fallback + " source=" + (index + 1) + "/" + sources.size()
                + " · liberación total + 800 ms de gracia · motivo: " + lastReason);
        // Nada del motor anterior sobrevive: se detiene, se quita el contenido, se
        // desprende la salida de video y se libera.
        releaseSource("fallo de " + primary + " en la fuente " + (index + 1));
        // Set before the delay, so a failure arriving during the grace period is already treated
        // as a fallback failure.
        engine = fallback;
        message.setText(connectingText());
        // 800 ms de gracia y luego el único motor alterno, con la misma fuente y sin sondas.
        final int sess = playerSession;
        handler.postDelayed(new Runnable() { @Override public void run() {
            // playingStarted also cancels the fallback if the primary engine started playing
            // during the 800 ms grace.
            if (exiting.get() || isFinishing() || playingStarted || sess != playerSession) {
                note("PLAYER_FALLBACK_SKIPPED_EXITING (" + fallback + " no se inicia)");
                return;
            }
            // También el fallback espera la liberación confirmada del motor anterior.
            awaitVlcReleased("fallback " + fallback, new Runnable() {
                @Override public void run() {
                    // Revocador: el reloj original no puede revivir un motor tras la salida.
                    if (exiting.get() || isFinishing() || startupConfirmed()
                            || sess != playerSession) {
                        return;
                    }
                    note("FALLBACK · " + fallback + " recibe la MISMA URL original de la fuente "
                            + (index + 1) + "/" + sources.size()
                            + " · sondas=0 · motores simultáneos=1");
                    // Only the exact name "media3" selects Media3; any other fallback name starts
                    // libVLC.
                    if ("media3".equals(fallback)) startMedia3(sources.get(index));
                    else startLibVlc(sources.get(index));
                }
            });
        }}, 800);
    }

    /**
     * Hands the URL straight to the player, arms a startup timeout from prepare(), and schedules a
     * connection sample 8 s later.
     */
    private void startMedia3(String url) {
        if (exiting.get() || sessionState != SessionState.CONNECTING) return;
        // An existing player is reused; after releasePlayer the field is null, so a fresh instance
        // is created.
        if (player == null) createPlayer();
        note("SOURCE STARTED · fuente " + (index + 1) + "/" + sources.size()
                + " entregada a Media3 sin sondas previas");
        player.setMediaSource(buildSource(url));
        player.prepare();
        player.setPlayWhenReady(true);
        // releaseMedia3Source only stops the player while this is true.
        sourceActive = true;
        preparedAt = System.currentTimeMillis();
        handler.removeCallbacks(timeout);
        // Replaces any earlier timer: 12000 ms for live and 8000 ms otherwise.
        handler.postDelayed(timeout, live ? 12000 : 8000);
        note("Timeout de arranque armado: " + (live ? 12 : 8) + " s desde prepare()");
        // Muestreo de conexiones a los 8 s, nunca antes del arranque.
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (isFinishing()) return;
            sampleConnections("durante");
        }}, 8000);
    }

    /**
     * Copies STATUS_URL once and runs the blocking HTTP GET on a new thread. It then posts the
     * parsed values back to the main handler, where the fields are written.
     */
    private void sampleConnections(final String stage) {
        final String url = STATUS_URL;
        if (url == null || !url.startsWith("http")) {
            note("CONEXIONES (" + stage + "): sin endpoint administrativo informado por la interfaz");
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                Net.HttpResult res = Net.http(url, "DraneTra/1.0 (Android TV; Media3)", "GET", 8000);
                // A failed request or an absent field gives -1, which is logged as "no informado".
                final int active = intField(res.body, "active_connections");
                final int max = intField(res.body, "max_connections");
                handler.post(new Runnable() { @Override public void run() {
                    if (exiting.get()) return;
                    // The stage "durante" fills consDuring; any other stage fills consAfter and
                    // AFTER_SAMPLE.
                    if ("durante".equals(stage)) consDuring = active; else consAfter = active;
                    if (!"durante".equals(stage))
                        AFTER_SAMPLE = "active_cons=" + (active < 0 ? "no informado" : active)
                                + " · max_connections=" + (max < 0 ? "no informado" : max);
                    // A failed sample leaves the last reported maximum in place.
                    if (max >= 0) CONS_MAX = max;
                    note("CONEXIONES (" + stage + "): active_cons=" + (active < 0 ? "no informado" : active)
                            + " · max_connections=" + (max < 0 ? "no informado" : max)
                            + " · fuente=player_api.php via backend · HTTP " + res.status);
                }});
            }
        }).start();
    }

    /**
     * A minimal text scan, not a JSON parser. It finds the first quoted key anywhere in the body,
     * then the next colon, skips spaces and quotes, and collects digits until another character.
     * Example: "active_connections": "3", gives 3. A leading minus sign, an empty value or a
     * number too large for parseInt gives -1.
     */
    private static int intField(String body, String key) {
        if (body == null) return -1;
        int k = body.indexOf("\"" + key + "\"");
        if (k < 0) return -1;
        int colon = body.indexOf(':', k);
        if (colon < 0) return -1;
        StringBuilder sb = new StringBuilder();
        for (int i = colon + 1; i < body.length(); i++) {
            char c = body.charAt(i);
            // Skipping quotes accepts numbers sent as strings.
            if (c == ' ' || c == '"') continue;
            if (c >= '0' && c <= '9') sb.append(c); else break;
        }
        if (sb.length() == 0) return -1;
        try { return Integer.parseInt(sb.toString()); } catch (Exception e) { return -1; }
    }

    /** Stop the current source: Media3 is stopped, the libVLC engine is released. */
    private void releaseSource(String reason) {
        // Timers are removed first so neither the startup timeout nor stateWatch can fire against
        // an engine being stopped. Media3 is only stopped and kept, while libVLC is released
        // completely.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(stateWatch);
        releaseMedia3Source(reason);
        releaseVlc(reason);
        // Cleared last because releaseMedia3Source reads it; a repeat call then skips Media3 and
        // finds no libVLC handle.
        sourceActive = false;
    }

    /** Engine-local Media3 stop, only while a source is active. */
    private void releaseMedia3Source(String reason) {
        // Nothing happens when no source is active, so a second release in a row is a no-op for
        // Media3.
        ExoPlayer old = player;
        if (old == null || !sourceActive) return;
        // Runs synchronously on the calling thread; uiStep swallows any throwable and times the
        // step.
        uiStep("Media3.stop", new Runnable() { @Override public void run() {
            try {
                old.setPlayWhenReady(false);
                old.stop();
                old.clearMediaItems();
                old.clearVideoSurface();
            } catch (Throwable ignored) {}
        }});
        note("SOURCE RELEASED (" + reason + "): stop() + clearMediaItems() + clearVideoSurface()");
    }

    // Ejecuta un paso del cierre del motor en el hilo actual y mide su duración real.
    private long uiStep(String metodo, Runnable step) {
        // Uses elapsedRealtime, which wall-clock changes do not affect. Example: a 300 ms step is
        // logged and a 249 ms step is not; the duration is returned either way.
        long t0 = SystemClock.elapsedRealtime();
        try { step.run(); } catch (Throwable ignored) {}
        long dur = SystemClock.elapsedRealtime() - t0;
        // A partir de 250 ms se registra el bloqueo.
        if (dur >= 250) {
            note("PLAYER_UI_BLOCK metodo=" + metodo + " duracion_ms=" + dur +
                    " sesion=" + playerSession);
        }
        return dur;
    }

    /** Engine-local libVLC stop. The old engine detaches the video views only while
        the surface still belongs to its own generation. */
    private void releaseVlc(String reason) {
        // The fields are cleared on the calling thread even when no handle exists; only the native
        // shutdown is moved to a background thread.
        final VlcHandle h = vlcHandle;
        // Toma y anula inmediato: ningún callback queda apuntando al motor apagado.
        vlcHandle = null;
        vlcPlayer = null;
        libVlc = null;
        // Kept only for the stop log line.
        final int ownerAtStop = vlcOwnerSession;
        vlcOwnerSession = 0;
        if (h == null) return;
        // Barrera única: una condición de salida genera una sola orden de cierre.
        if (h.releaseRequested.getAndSet(true)) return;
        // Marks the handle dead before the thread runs, so the gate treats it as released rather
        // than as a newer engine taking over.
        h.released = true;
        // Counts release threads still in flight; the thread itself decrements it when done.
        vlcReleasing.incrementAndGet();
        // El contador lógico baja al ordenar el apagado, sin esperar al hilo; nunca
        // por debajo de 0.
        final int aliveAtStop = activeEngines.updateAndGet(
                new java.util.function.IntUnaryOperator() {
                    @Override public int applyAsInt(int v) { return Math.max(0, v - 1); }
                });
        note("PLAYER_ENGINE_STOP motor=libvlc sesion=" + h.session
                + " owner=" + ownerAtStop + " activos=" + aliveAtStop
                + " motivo=" + reason);
        // El cierre corre en un hilo aparte, en secuencia, bajo el candado del handle.
        Thread t = new Thread(new Runnable() { @Override public void run() {
            long t0 = SystemClock.elapsedRealtime();
            synchronized (h.lock) {
                try { h.mp.setEventListener(null); } catch (Throwable ignored) {}
                // Si la pantalla ya hospeda otra generación, soltar la vista vieja
                // vaciaría la nueva.
                if (surfaceGeneration.get() == h.surfaceGeneration) {
                    try { h.mp.getVLCVout().detachViews(); } catch (Throwable ignored) {}
                } else {
                    Log.i("DraneTra", "PLAYER_SURFACE_DETACH_SKIPPED sesion=" + h.session
                            + " motivo=la superficie pertenece a una sesión nueva");
                }
                try { h.mp.stop(); } catch (Throwable ignored) {}
                // The socket counter drops after stop() and before the native release, at most
                // once per handle.
                if (h.socketLive.getAndSet(false)) {
                    int n = streamSocketLive.decrementAndGet();
                    Log.i("DraneTra", "PLAYER_STREAM_CLOSED sesion=" + h.session
                            + " STREAM_SOCKET_ACTIVE_COUNT=" + n);
                }
                // The player is released before its LibVLC instance.
                try { h.mp.release(); } catch (Throwable ignored) {}
                try { h.lib.release(); } catch (Throwable ignored) {}
            }
            // Decremented outside the lock, only after both native releases have returned, so the
            // gate opens only after a full shutdown.
            if (h.nativeLive.getAndSet(false)) {
                nativeEngineLive.decrementAndGet();
            }
            long dur = SystemClock.elapsedRealtime() - t0;
            vlcReleasing.decrementAndGet();
            Log.i("DraneTra", "PLAYER_ENGINE_RELEASED sesion=" + h.session + " duracion_ms=" + dur
                    + " pendientes=" + vlcReleasing.get()
                    + " NATIVE_ENGINE_LIVE_COUNT=" + nativeEngineLive.get()
                    + " STREAM_SOCKET_ACTIVE_COUNT=" + streamSocketLive.get()
                    + " heap_usado_mb=" + memUsedMb());
        }}, "vlc-release-s" + h.session);
        // Daemon, so a release thread that hangs does not keep the VM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Compuerta de liberación confirmada. Ningún motor nuevo arranca mientras un
        motor nativo o un flujo anterior siga abierto; se reintenta cada 25 ms sin
        bloquear la interfaz. Al vencer el plazo NO se abre un segundo flujo. */
    private void awaitVlcReleased(final String stage, final Runnable next) {
        // Starts the gate with the current session and the current time as the start of the wait.
        awaitVlcReleased(stage, next, playerSession, SystemClock.elapsedRealtime());
    }

    private void awaitVlcReleased(final String stage, final Runnable next,
                                  final int sess, final long since) {
        // A poll from an older session, or one that finds exit or finishing, stops silently
        // without calling next.
        if (exiting.get() || isFinishing() || sess != playerSession) return;
        // Si esta sesión ya tiene un motor vivo, otro arranque tomó el relevo.
        final VlcHandle vh = vlcHandle;
        // A live, unreleased engine already belongs to this session, so another start got there
        // first and this one is dropped.
        if (vh != null && vh.session == sess && !vh.released) {
            note("PLAYER_RELEASE_GATE_SUPERSEDED etapa=" + stage + " sesion=" + sess);
            return;
        }
        // Permiso solo con cero motores nativos y cero flujos abiertos.
        final int alive = nativeEngineLive.get();
        final int socks = streamSocketLive.get();
        // next runs synchronously on the same pass that sees both counts at zero.
        if (alive == 0 && socks == 0) {
            note("PLAYER_RELEASE_GATE_OPEN etapa=" + stage + " sesion=" + sess
                    + " espera_ms=" + (SystemClock.elapsedRealtime() - since)
                    + " LOGICAL_OWNER_COUNT=" + activeEngines.get()
                    + " NATIVE_ENGINE_LIVE_COUNT=0 STREAM_SOCKET_ACTIVE_COUNT=0"
                    + " RELEASE_PENDING_COUNT=" + vlcReleasing.get());
            next.run();
            return;
        }
        long waited = SystemClock.elapsedRealtime() - since;
        // 8000 ms is about 320 polls at 25 ms; on timeout the attempt ends rather than opening a
        // second stream.
        if (waited >= 8000) {
            // Plazo de 8 s: vencido, se diagnostica y NO se reengancha.
            note("PLAYER_RELEASE_GATE_TIMEOUT etapa=" + stage + " sesion=" + sess
                    + " espera_ms=" + waited + " NATIVE_ENGINE_LIVE_COUNT=" + alive
                    + " STREAM_SOCKET_ACTIVE_COUNT=" + socks
                    + " · NO se abre un segundo flujo");
            finalPlaybackFailure("la conexión anterior no terminó de cerrarse");
            return;
        }
        // Logs the wait only when the counts are seen within the first millisecond, which is
        // normally the first pass only.
        if (waited == 0) {
            note("PLAYER_RELEASE_GATE_WAIT etapa=" + stage + " sesion=" + sess
                    + " NATIVE_ENGINE_LIVE_COUNT=" + alive
                    + " STREAM_SOCKET_ACTIVE_COUNT=" + socks
                    + " RELEASE_PENDING_COUNT=" + vlcReleasing.get()
                    + " · interfaz NO bloqueada");
        }
        handler.postDelayed(new Runnable() { @Override public void run() {
            awaitVlcReleased(stage, next, sess, since);
        }}, 25);
    }

    /** Release Media3 completely: detach the video surface and release the player. */
    private void releasePlayer(String reason) {
        // Both fields are cleared before anything else, even when no player exists.
        final ExoPlayer old = player;
        int owner = media3OwnerSession;
        player = null;
        media3OwnerSession = 0;
        if (old == null) return;
        uiStep("ExoPlayer.release", new Runnable() { @Override public void run() {
            try { old.clearVideoSurface(); } catch (Throwable ignored) {}
            try { old.release(); } catch (Throwable ignored) {}
        }});
        // El contador lógico baja al liberar, nunca por debajo de 0.
        activeEngines.updateAndGet(new java.util.function.IntUnaryOperator() {
            @Override public int applyAsInt(int v) { return Math.max(0, v - 1); }
        });
        note("PLAYER_SURFACE_DETACHED motor=media3 sesion=" + owner
                + " generacion=" + surfaceGeneration.get());
        note("PLAYER RELEASED (" + reason + ") · instancias creadas=" + playersCreated);
    }

    /** Move to the next source after a full release and a 1500 ms grace period. */
    private void next() {
        // Once exiting is set, no further source is tried.
        if (exiting.get()) {
            note("PLAYER_NEXT_SKIPPED_EXITING: no se prueban más fuentes al salir");
            return;
        }
        // Example: with three sources and index 2, 3 >= 3, so playback fails with lastReason, or
        // with "fuentes agotadas" when no reason was stored.
        if (index + 1 >= sources.size()) {
            finalPlaybackFailure(lastReason.isEmpty() ? "fuentes agotadas" : lastReason);
            return;
        }
        // The one-based number of the source that failed, used in the trace lines.
        final int from = index + 1;
        index++;
        note("TRAZA " + from + "→" + (index + 1) + ": SOURCE" + from + " FAIL");
        note("PLAYER_SOURCE_NEXT policy=" + policy.name() + " source=" + (index + 1) + "/"
                + sources.size() + " primary=" + policy.primaryEngine());
        // Unlike the engine fallback, changing sources releases the Media3 instance as well, so
        // the next play() starts with no player.
        releaseSource("cambio a fuente " + (index + 1));
        note("TRAZA " + from + "→" + (index + 1) + ": RELEASE (stop + clearMediaItems + release)");
        releasePlayer("cambio a fuente " + (index + 1));
        note("TRAZA " + from + "→" + (index + 1)
                + ": GRACE 1500 ms · conexiones IPTV abiertas=0 · diagnósticos intermedios=0 · sondas=0");
        message.setText(connectingText());
        // After the 1500 ms grace this checks exiting and finishing but not the session before
        // calling play().
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (exiting.get() || isFinishing()) return;
            note("TRAZA " + from + "→" + (index + 1) + ": NEW PLAYER → SOURCE" + (index + 1));
            play();
        }}, 1500);
    }

    /** An ACTIVE source failed: mark it, release it completely, move to the next. */
    private void onSourceFailure(String lastReason) {
        // The reason is stored for next(), which uses it if the sources run out.
        this.lastReason = lastReason;
        handler.removeCallbacks(timeout);
        releaseSource("fallo de la fuente " + (index + 1));
        // The elapsed time is measured from startedAt.
        report("error", lastReason, System.currentTimeMillis() - startedAt);
        // next() re-checks this bound. Its own releaseSource then finds sourceActive false and no
        // libVLC handle, so it only clears the timers again.
        if (index + 1 < sources.size()) {
            note("La fuente " + (index + 1) + " falló: " + lastReason
                    + " · se probará la fuente " + (index + 2) + "/" + sources.size()
                    + " · sin sondas ni diagnóstico intermedio");
            next();
        } else {
            finalPlaybackFailure(lastReason);
        }
    }

}
