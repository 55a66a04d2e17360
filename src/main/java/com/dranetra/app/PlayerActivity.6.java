/*
 * Plays a list of media sources, one at a time, inside an activity. Each attempt starts a new
 * numbered session and hands the URL to either a Media3 or a libVLC engine, chosen by the content
 * policy. play() first tears down the previous source and player, then advances playerSession and
 * clears every per-session diagnostic field. It waits for any earlier libVLC engine to finish
 * releasing before it starts the engine. startLibVlc arms the opening timeout and state watch on
 * the main-looper handler, then builds libVLC inside a vlcSubmit task, attaching the surface
 * before it sets the media and plays. Every libVLC callback and deferred runnable captures its
 * session, discards itself once that session is stale, and posts its transitions back to the main
 * handler.
 */
package com.dranetra.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class PlayerActivity extends Activity {

    /**
     * Static counts of native libVLC engines and opened stream sockets, shared by every instance
     * of this activity. startLibVlc increments them only for an engine that passes the overlap
     * check, and they appear in the PLAYER_COUNTERS notes.
     */
    private static final AtomicInteger nativeEngineLive = new AtomicInteger(0);
    private static final AtomicInteger streamSocketLive = new AtomicInteger(0);

    // States of a playback session's explicit state machine
    private enum SessionState { IDLE, CONNECTING, PLAYING_CONFIRMED, FAILED, EXITING, RELEASED }

    /** True cuando la fuente activa es EN VIVO: define la ventana de apertura y la
     *  recuperación ante fin de flujo o error. */
    private boolean live;

    /**
     * These four flags are reset to false at every session start in play(), and they are volatile
     * so that reads from other threads see the reset.
     */
    private volatile boolean audioConfirmed;
    private volatile boolean audioOnlyConfirmed;
    private volatile boolean audioOnlyResolved;
    private volatile boolean audioTrackPresent;
    /**
     * Set to null whenever a new libVLC engine is created, so track lists never carry over between
     * sessions.
     */
    private volatile MediaPlayer.TrackDescription[] cachedAudioTracks;
    private volatile MediaPlayer.TrackDescription[] cachedSpuTracks;
    private TextView detail;
    private volatile boolean enginePlaying;
    private boolean firstFrameRendered;
    private boolean invalidResponse;
    private ExoPlayer player;
    private boolean playingStarted;
    /**
     * Stamped when startLibVlc begins. The Playing event derives readyMs from it: stamped at 1000
     * and Playing at 3500 gives 2500 ms, while a value of 0 or less gives -1.
     */
    private volatile long preparedAt;
    private volatile boolean sourceActive;
    private long startedAt;
    private SurfaceView surface;
    private volatile boolean videoTrackPresent;
    private volatile boolean videoVisible;
    /**
     * Overwritten on every play() by policy.primaryEngine(). The deferred start treats "media3" as
     * Media3 and any other value as libVLC.
     */
    private String engine = "libvlc";
    private int aspectMode = 0;
    private int videoW = 0;
    private int videoH = 0;
    private float pixelRatio = 1.0F;
    /**
     * Parallel lists addressed by index. declaredTypes may be shorter than sources, and
     * declaredType() then returns "".
     */
    private final List<String> sources = new ArrayList<>();
    private final List<String> declaredTypes = new ArrayList<>();
    private final StringBuilder loadEvents = new StringBuilder();
    /**
     * Main-looper handler. Timeouts, the state watch, geometry passes and every transition
     * triggered by a libVLC event run here, so session logic stays on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must be a valid position in sources whenever play() runs, because play() calls
     * sources.get(index) directly.
     */
    private int index = 0;
    private ContentPolicy policy = ContentPolicy.LIVE;
    private String title = "";
    private String mediaKind = "live";
    private String networkReport = "";
    private String tIdle = "no";
    private String tBuffering = "no";
    private String tReady = "no";
    private String tEnded = "no";
    private String excCodeName = "-";
    private int excCode = 0;
    private String excCause = "-";
    private volatile String videoCodec = "-";
    private String audioCodec = "-";
    private String resolution = "-";
    private String bitrate = "-";
    /**
     * -1 means not measured yet in this session. play() resets both first-frame values.
     */
    private long firstFrameMs = -1L;
    private long firstFrameAtMs = -1L;
    private String contentTypeSeen = "-";
    private String providerMessage = "-";
    /**
     * Remains -1 until libVLC reports Playing for the current session.
     */
    private volatile long readyMs = -1L;
    private String mediaReport = "";
    private String lastReason = "";

    /* ================= Monotonic player session identity =================
     * Every media session corresponds to exactly ONE playerSession value. Callbacks
     * from LibVLC capture their session at creation and discard themselves if it no
     * longer matches, so stale errors cannot close a newer session. */
    private volatile int playerSession = 0;
    /** playerSession that created the current libVLC engine. */
    private volatile int vlcOwnerSession = 0;
    /**
     * Incremented for every libVLC handle created, and the value is stored in that VlcHandle, so
     * each surface attach can be told apart in the log.
     */
    private final AtomicInteger surfaceGeneration = new AtomicInteger(0);
    /**
     * Counts logical engine owners for this activity. startLibVlc refuses a new engine when the
     * increment yields more than 1, and it undoes its own increment when it does.
     */
    private final AtomicInteger activeEngines = new AtomicInteger(0);
    /**
     * Once true, play(), startLibVlc, the deferred starts and every libVLC callback return without
     * acting.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);

    // Snapshot of the libVLC state, reset for every new engine.
    private volatile long cachedPositionMs = 0L;
    private volatile long cachedDurationMs = 0L;
    private volatile boolean cachedPlaying = false;
    private volatile boolean cachedSeekable = false;
    private volatile int cachedVideoW = 0;
    private volatile int cachedVideoH = 0;
    private volatile float cachedSar = 1.0F;
    private volatile int cachedVouts = 0;
    /**
     * A cachedEvidenceSession of -1 means no evidence has been captured. Both fields are cleared
     * when a new engine is created.
     */
    private volatile String cachedEvidence = null;
    private volatile int cachedEvidenceSession = -1;
    /**
     * -1 means the track count is unknown. play() resets both counts at every session start.
     */
    private volatile int vlcAudioCount = -1;
    private volatile int vlcVideoCount = -1;
    /**
     * -1 and 0 mean no progress has been observed yet. play() resets both.
     */
    private volatile long lastProgressMs = -1L;
    private volatile long lastProgressAt = 0L;
    /**
     * play() resets the retry counter and the last geometry signature, so aspect handling starts
     * fresh for each source.
     */
    private int geometryRetries = 0;
    private String lastGeometrySignature = null;
    /**
     * A single reusable Runnable, so the same instance can be posted and later cancelled with
     * removeCallbacks, as play() does.
     */
    private final Runnable geometryPass = new Runnable() { @Override public void run() { applyAspect(); } };
    /**
     * Counts libVLC releases still in progress. A non-zero value at surface attach is logged as
     * PLAYER_SURFACE_RACE_SUSPECT.
     */
    private final AtomicInteger vlcReleasing = new AtomicInteger(0);

    // ---------- libVLC · ciclo de vida derivado de eventos ----------
    private volatile String vlcOpening = "no", vlcBuffering = "no", vlcPlaying = "no";
    /**
     * These mirror the mp and lib fields of vlcHandle. startLibVlc assigns all three together.
     */
    private MediaPlayer vlcPlayer;
    private LibVLC libVlc;

    /**
     * Bundles the player, the library, the owning session and the surface generation. Callbacks
     * can then compare object identity (vh != vlcHandle), not only session numbers.
     */
    private static final class VlcHandle {
        final MediaPlayer mp; final LibVLC lib; final int session; final int surfaceGeneration;
        /**
         * Once true, the event listener discards every further event for this handle.
         */
        volatile boolean released;
        /** Anti-double-release guard. */
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        /**
         * nativeLive is set when the engine is created and socketLive right after play(), each
         * alongside its matching increment of the static counters.
         */
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        final Object lock = new Object();
        VlcHandle(MediaPlayer mp, LibVLC lib, int s, int g) { this.mp = mp; this.lib = lib; session = s; surfaceGeneration = g; }
    }
    /** Current libVLC handle. */
    private volatile VlcHandle vlcHandle;

    /** Tipo declarado por el backend para la fuente actual; "" si no hay. */
    private String declaredType() {
        // The bounds check lets index run past declaredTypes, and a null entry is reported as "".
        if (index >= 0 && index < declaredTypes.size()) {
            String t = declaredTypes.get(index);
            return t != null ? t : "";
        }
        return "";
    }

    /**
     * Reports which path classify() will use: backend metadata when a declared type exists,
     * otherwise the URL extension.
     */
    private String classificationOrigin() {
        return declaredType().isEmpty() ? "extensión de la URL (respaldo)" : "metadata del backend";
    }

    /** Clasifica la fuente: primero por el tipo declarado, después por la extensión de la URL. */
    private String classify(String url) {
        // Declared-type matching is case-sensitive substring matching, tried in order:
        // "application/vnd.apple.mpegurl" gives hls and "video/mp4" gives mp4. A declared type
        // that matches none of these, such as "Video/MP4", falls through to the URL extension.
        String declared = declaredType();
        if (!declared.isEmpty()) {
            if (declared.contains("m3u8") || declared.contains("hls") || declared.contains("mpegurl")) return "hls";
            // "ts" is matched with equals, not contains, so a type that merely includes those two
            // letters is not taken for MPEG-TS.
            if (declared.contains("mp2t") || declared.contains("mpegts") || declared.equals("ts")) return "mpegts";
            if (declared.contains("mp4") || declared.contains("m4v") || declared.contains("mov")) return "mp4";
            if (declared.contains("matroska") || declared.contains("mkv")) return "mkv";
        }
        // Both m3u and m3u8 count as HLS. Any extension not listed gives "desconocido".
        String ext = formatOf(url);
        if ("m3u8".equals(ext) || "m3u".equals(ext)) return "hls";
        if ("ts".equals(ext)) return "mpegts";
        if ("mp4".equals(ext) || "m4v".equals(ext) || "mov".equals(ext)) return "mp4";
        if ("mkv".equals(ext)) return "mkv";
        return "desconocido";
    }

    private String connectingText() {
        // A null or empty title gives the generic text.
        return title != null && !title.isEmpty() ? "Conectando con " + title + "…" : "Conectando…";
    }

    // =====================================================================
    //  Arranque de la fuente actual: nueva sesión, estado limpio y motor principal.
    // =====================================================================
    private void play() {
        if (exiting.get()) { note("PLAYER_PLAY_SKIPPED_EXITING: la salida ya está en curso"); return; }
        // The previous source and player are released before the new session number exists.
        releaseSource("nuevo intento");
        releasePlayer("nuevo intento");
        // Incrementing invalidates every callback and deferred runnable that captured the old
        // value, since they all compare against playerSession.
        playerSession++;
        transitionState(playerSession, SessionState.CONNECTING, "inicio de fuente " + (index + 1));
        videoVisible = false;
        lastProgressMs = -1L;
        lastProgressAt = 0L;
        geometryRetries = 0;
        lastGeometrySignature = null;
        // Cancels timers left from the previous session, so a late timeout or state watch cannot
        // fire against this one.
        handler.removeCallbacks(stateWatch);
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(geometryPass);
        engine = policy.primaryEngine();
        note("PLAYER_SESSION_START sesion=" + playerSession + " motor=" + engine);

        // New session: nothing from the previous one survives.
        vlcOpening = "no"; vlcBuffering = "no"; vlcPlaying = "no";
        playingStarted = false; enginePlaying = false;
        tIdle = "no"; tBuffering = "no"; tReady = "no"; tEnded = "no";
        excCodeName = "-"; excCode = 0; excCause = "-";
        videoCodec = "-"; audioCodec = "-"; resolution = "-"; bitrate = "-";
        firstFrameMs = -1L; firstFrameRendered = false;
        audioTrackPresent = false; videoTrackPresent = false;
        audioOnlyConfirmed = false; audioOnlyResolved = false; audioConfirmed = false;
        vlcAudioCount = -1; vlcVideoCount = -1;
        firstFrameAtMs = -1L;
        aspectMode = 0; videoW = 0; videoH = 0; pixelRatio = 1.0F;
        // The transform is reset after the video size and pixel ratio have been zeroed, so it
        // starts from neutral values.
        resetVideoTransform();
        contentTypeSeen = "-"; providerMessage = "-"; invalidResponse = false;
        readyMs = -1L;
        mediaReport = ""; networkReport = ""; lastReason = "";
        // Clears the event log in place for the new session.
        loadEvents.setLength(0);
        startedAt = System.currentTimeMillis();

        final String url = sources.get(index);
        // Only the scheme and the two presence flags describe the URL. The origin and the URL
        // themselves are logged as [redacted].
        note("Fuente " + (index + 1) + "/" + sources.size() + " · motor=" + engine + " (principal) · tipo="
                + mediaKind.toUpperCase(Locale.US) + " · clasificación=" + classify(url) + " ("
                + classificationOrigin() + ") · protocolo=" + schemeOf(url)
                + " · origen=[redacted] · url=[redacted] · credentialsPresent=" + credentialsPresent(url)
                + " · tokenPresent=" + tokenPresent(url) + " · sondas previas=0");
        showConnectingOverlay(playerSession, "inicio de fuente " + (index + 1));
        note("PLAYER_CONNECTING_SHOW sesion=" + playerSession + " motor=" + engine
                + " elapsed_ms=0 motivo=inicio de fuente " + (index + 1));
        detail.setText("");
        // Captured as finals so the deferred start uses this session's number and engine, even if
        // the fields change before it runs.
        final int owner = playerSession;
        final String primary = engine;
        note("PLAYER_ENGINE_START policy=" + policy.name() + " engine=" + primary + " source=" + (index + 1) + "/"
                + sources.size());
        // The engine starts only once any previous libVLC engine has been released.
        awaitVlcReleased("arranque de fuente " + (index + 1), new Runnable() { @Override public void run() {
            // If another play() or an exit happened while the release was pending, owner no longer
            // matches and this stale start is dropped.
            if (exiting.get() || owner != playerSession) return;
            if ("media3".equals(primary)) startMedia3(url);
            else startLibVlc(url);
        } });
    }

    // =====================================================================
    //  LibVLC CONTROLADO: esperar primero SURFACE ATTACHED y después MEDIA ATTACHED.
    // =====================================================================
    private void startLibVlc(final String url) {
        if (exiting.get()) { note("PLAYER_START_SKIPPED_EXITING: la salida ya está en curso"); return; }
        final int owner = playerSession;
        final PlayerActivity self = this;
        // Window size prefers viewportWidth/Height, then the surface's own size, else 0. A 0 in
        // either dimension skips setWindowSize further down.
        int w = viewportWidth() > 0 ? viewportWidth() : surface != null ? surface.getWidth() : 0;
        int h = viewportHeight() > 0 ? viewportHeight() : surface != null ? surface.getHeight() : 0;
        final int fw = w;
        final int fh = h;
        final SurfaceView sv = surface;
        // Set before the engine exists, so the opening window is measured from this point rather
        // than from engine creation.
        sourceActive = true;
        preparedAt = System.currentTimeMillis();
        // Removing before posting keeps exactly one timeout pending. Live sources get 12 s,
        // everything else 8 s.
        handler.removeCallbacks(timeout);
        // Ventana de apertura: EN VIVO 12 s, el resto 8 s.
        handler.postDelayed(timeout, live ? 12000L : 8000L);
        armStateWatch(400L);

        // ===== libVLC se crea y se arranca en el hilo de vlcSubmit =====
        vlcSubmit("startLibVlc", new Runnable() { @Override public void run() {
            // Checked again because vlcSubmit runs this task later on another thread, by which
            // time a newer session or an exit may exist.
            if (exiting.get() || owner != playerSession) { note("PLAYER_START_SKIPPED_STALE sesion=" + owner + " actual=" + playerSession); return; }
            LibVLC v = null; MediaPlayer mp = null;
            try {
                ArrayList<String> opts = new ArrayList<String>();
                // The only option passed disables automatic loading of subtitle files.
                opts.add("--no-sub-autodetect-file");
                v = new LibVLC(self, opts);
                mp = new MediaPlayer(v);

                // If another engine still holds the count, alive becomes 2. The new engine is then
                // released at once, the counter goes back to 1, and the failure is reported on the
                // main handler.
                int alive = activeEngines.incrementAndGet();
                if (alive > 1) {
                    note("PLAYER_ENGINE_OVERLAP_BLOCKED motores=" + alive + " nuevo=libvlc sesion=" + owner);
                    activeEngines.decrementAndGet();
                    try { mp.release(); } catch (Throwable ignored) {}
                    try { v.release(); } catch (Throwable ignored) {}
                    handler.post(new Runnable() { @Override public void run() { finalPlaybackFailure("conflicto interno de motores"); } });
                    return;
                }
                note("PLAYER_ENGINE_START motor=libvlc sesion=" + owner + " activos=" + alive);

                final VlcHandle vh = new VlcHandle(mp, v, owner, surfaceGeneration.incrementAndGet());
                vh.nativeLive.set(true);
                int nat = nativeEngineLive.incrementAndGet();
                note("PLAYER_COUNTERS etapa=engine_created sesion=" + owner + " LOGICAL_OWNER_COUNT=" + alive + " NATIVE_ENGINE_LIVE_COUNT=" + nat
                        + " STREAM_SOCKET_ACTIVE_COUNT=" + streamSocketLive.get() + " RELEASE_PENDING_COUNT=" + vlcReleasing.get());
                note("PLAYER_MEM etapa=engine_created sesion=" + owner + " heap_usado_mb=" + memUsedMb()
                        + " heap_max_mb=" + (Runtime.getRuntime().maxMemory() / (1024L * 1024L)));

                // New session: clear the whole cache, never from the previous one.
                cachedEvidence = null; cachedEvidenceSession = -1; cachedPositionMs = 0; cachedDurationMs = 0;
                cachedPlaying = false; cachedSeekable = false; cachedVouts = 0;
                cachedVideoW = 0; cachedVideoH = 0; cachedSar = 1f; cachedAudioTracks = null; cachedSpuTracks = null;

                // ===== SURFACE ATTACHED BEFORE SET MEDIA/PLAY =====
                vlcHandle = vh; vlcPlayer = mp; libVlc = v; vlcOwnerSession = owner;
                IVLCVout vout = mp.getVLCVout();
                vout.setVideoView(sv);

                if (fw > 0 && fh > 0) vout.setWindowSize(fw, fh);
                // Views are attached before setMedia and play, as the section header requires.
                vout.attachViews();
                note("PLAYER_SURFACE_ATTACH motor=libvlc sesion=" + owner + " owner=" + vlcOwnerSession
                        + " generacion=" + vh.surfaceGeneration + " hilo=" + Thread.currentThread().getName()
                        + " releases_pendientes=" + vlcReleasing.get());
                if (vlcReleasing.get() > 0) note("PLAYER_SURFACE_RACE_SUSPECT sesion=" + owner + " pendingReleases=" + vlcReleasing.get());

                mp.setEventListener(new MediaPlayer.EventListener() {
                    @Override public void onEvent(final MediaPlayer.Event event) {
                        // Any of four conditions marks an event as stale: exiting, a newer
                        // session, a replaced handle, or a released handle.
                        if (exiting.get() || owner != playerSession || vh != vlcHandle || vh.released) {
                            note("PLAYER_CALLBACK_DISCARDED libVLC evento=" + event.type + " sesion=" + owner
                                    + " actual=" + playerSession + " saliendo=" + exiting.get());
                            return;
                        }
                        switch (event.type) {
                            case MediaPlayer.Event.Opening: vlcOpening = "sí (" + nowStamp() + ")"; note("libVLC OPENING"); break;
                            // The buffering percentage is truncated to int, so 57.8 is recorded as
                            // 57.
                            case MediaPlayer.Event.Buffering: vlcBuffering = "sí · " + (int) event.getBuffering() + "%"; break;
                            case MediaPlayer.Event.Playing: {
                                vlcPlaying = "sí (" + nowStamp() + ")";
                                readyMs = preparedAt > 0 ? System.currentTimeMillis() - preparedAt : -1;
                                note("libVLC PLAYING en " + readyMs + " ms");
                                noteEnginePlaying(owner, "libVLC Event.Playing");
                                // Re-armed through the main handler, because this callback runs on
                                // a libVLC thread.
                                armStateWatchAsync();
                                break;
                            }
                            case MediaPlayer.Event.Vout: {
                                // A vout count of 0 is ignored, so losing the video output never
                                // confirms playback.
                                if (event.getVoutCount() > 0) {
                                    cachedVouts = event.getVoutCount();
                                    note("libVLC VOUT=" + event.getVoutCount());
                                    confirmPlaybackIfVisible(owner, "libVLC Vout=" + event.getVoutCount());
                                }
                                break;
                            }
                            case MediaPlayer.Event.ESAdded:
                                armStateWatchAsync();
                                break;
                            case MediaPlayer.Event.EndReached:
                                // ===== CALLBACK = notification ONLY: the transition runs on the UI Handler. =====
                                note("libVLC EndReached · live=" + live);
                                handler.post(new Runnable() { @Override public void run() {
                                    // Checked again because the posted runnable may run after a
                                    // new session has started.
                                    if (exiting.get() || owner != playerSession) return;
                                    // With no video shown yet, an end of stream counts as a
                                    // failure. A live source that was visible is recovered. Other
                                    // content exits normally.
                                    if (!videoVisible) {
                                        onEngineFailure("libVLC recibió fin de flujo inmediato (EOF)");
                                    } else if (self.live) {
                                        recoverLive("libVLC EndReached en EN VIVO");
                                    } else {
                                        exitPlayerSafely("fin de contenido (libVLC EndReached)");
                                    }
                                } });
                                break;
                            case MediaPlayer.Event.EncounteredError: {
                                // ===== CALLBACK = notification ONLY (ver EndReached arriba). =====
                                handler.post(new Runnable() { @Override public void run() {
                                    if (exiting.get() || owner != playerSession) return;
                                    // Only a live source that had visible video is recovered.
                                    // Every other error becomes an engine failure.
                                    if (self.live && videoVisible) recoverLive("libVLC EncounteredError durante EN VIVO");
                                    else onEngineFailure("libVLC no pudo reproducir la fuente (EncounteredError · offline, red, formato o decoder)");
                                } });
                                break;
                            }
                            default: break;
                        }
                    }
                });
                // The player keeps its own reference to the media, so the local Media is released
                // right after setMedia.
                Media m = new Media(v, Uri.parse(url));
                // Decodificación por hardware; salida directa HDR solo en TV con pantalla HDR.
                boolean directHdr = self.isTelevisionDevice() && self.displaySupportsHdr();
                m.setHWDecoderEnabled(true, directHdr);
                note("PLAYER_COLOR motor=libvlc ruta=" + (directHdr ? "hw_directo_hdr" : "hw_estandar")
                        + " display=" + self.hdrDisplayReport());
                mp.setMedia(m); m.release(); mp.play();

                // Marked only after play() has been issued, together with the static socket
                // counter.
                vh.socketLive.set(true);
                int sock = streamSocketLive.incrementAndGet();
                note("PLAYER_COUNTERS etapa=stream_open sesion=" + owner + " LOGICAL_OWNER_COUNT=" + activeEngines.get()
                        + " NATIVE_ENGINE_LIVE_COUNT=" + nativeEngineLive.get() + " STREAM_SOCKET_ACTIVE_COUNT=" + sock
                        + " RELEASE_PENDING_COUNT=" + vlcReleasing.get());
                note("SOURCE STARTED · fuente " + (index + 1) + "/" + sources.size()
                        + " entregada a libVLC sin sondas previas (hilo vlc-poll)");
            } catch (final Throwable t) {
                // A null message gives just the exception class name. A non-null message is passed
                // through Net.sanitize first.
                final String detailText = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : " · " + Net.sanitize(t.getMessage()));
                // If the published handle belongs to this session, it is released through
                // releaseVlc on the main thread. Otherwise the locally created objects, which were
                // never published, are released directly here.
                VlcHandle cur = vlcHandle;
                if (cur != null && cur.session == owner) handler.post(new Runnable() { @Override public void run() { releaseVlc("fallo de arranque"); } });
                else {
                    try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
                    try { if (v != null) v.release(); } catch (Throwable ignored) {}
                }
                // The failure is reported in both branches, always on the main handler.
                handler.post(new Runnable() { @Override public void run() {
                    onEngineFailure("libVLC no pudo iniciarse: " + detailText);
                } });
            }
        } });
    }
    /**
     * Lets libVLC callbacks request an immediate state-watch check that runs on the main thread.
     */
    private void armStateWatchAsync() { handler.post(new Runnable() { @Override public void run() { armStateWatch(0L); } }); }
}
