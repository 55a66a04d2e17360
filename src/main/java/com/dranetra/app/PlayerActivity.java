/*
 * Holds the state and background tasks of a full-screen player that plays a stream with libVLC
 * first and Media3 as the alternative engine. Static volatile fields carry position, channel-zap,
 * favourite and diagnostic values that outlive one activity instance. pollTask runs on the
 * vlc-poll thread and reads the libVLC MediaPlayer while holding the handle's lock. It copies the
 * results into volatile cached fields, and posts geometry changes to the main-looper handler. The
 * timeout, watchdog and stateWatch tasks run on the main thread, and each checks exiting and the
 * startup confirmation before acting. Session numbers stamped on handles and evidence let each
 * reading be tied to the session it came from.
 */
package com.dranetra.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Reproductor nativo.
 *
 * Motor principal: libVLC -> SurfaceView. Motor alternativo: Media3.
 */
public class PlayerActivity extends Activity {

    /**
     * Callback that takes a channel number; one instance can be held in the static ZAP_BRIDGE.
     */
    public interface ZapBridge { void requestZap(int channel); }

    // Motor de libVLC ligado a una sesion y a una generacion de Surface.
    private static final class VlcHandle {
        /**
         * Volatile so pollTask can reject a released handle before taking the lock; it checks
         * again inside the lock.
         */
        volatile boolean released;
        /**
         * pollTask holds this monitor across every MediaPlayer call it makes, and rechecks
         * released inside it.
         */
        final Object lock = new Object();
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        final MediaPlayer mp;
        final LibVLC lib;
        /**
         * Copied into cachedEvidenceSession and passed with each evidence string, so that readers
         * can tell which session produced it.
         */
        final int session;
        final int surfaceGeneration;

        VlcHandle(MediaPlayer mp, LibVLC lib, int session, int surfaceGeneration) {
            this.mp = mp;
            this.lib = lib;
            this.session = session;
            this.surfaceGeneration = surfaceGeneration;
        }
    }

    /**
     * Lifecycle values kept in the volatile sessionState, which starts at IDLE.
     */
    private enum SessionState {
        IDLE,
        CONNECTING,
        PLAYING_CONFIRMED,
        FAILED,
        EXITING,
        RELEASED
    }

    enum ContentPolicy {
        LIVE,
        MOVIE,
        SERIES,
        RADIO;

        /**
         * Every constant returns "libvlc", so the content type never changes the primary engine.
         */
        String primaryEngine() {
            return "libvlc";
        }

        /**
         * Because primaryEngine always returns "libvlc", this always yields "media3".
         */
        String fallbackEngine() {
            return "libvlc".equals(primaryEngine()) ? "media3" : "libvlc";
        }
    }

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_START_MS = "start_ms";
    public static final String EXTRA_ID = "content_id";
    public static final String EXTRA_MEDIA = "media";
    public static final String EXTRA_SOURCES = "sources";
    public static final String EXTRA_TYPES = "types";
    private static final String TAG = "DraneTra";

    private static final long ENGINE_GRACE_MS = 800;
    /**
     * Matches the 12 s named in the messages of the timeout task.
     */
    private static final long TIMEOUT_MS = 12000;

    private static final long UI_WARN_MS = 100;
    private static final long UI_BLOCK_MS = 250;
    private static final long RELEASE_GRACE_MS = 1500;
    /**
     * At 25 ms per step, the 8000 ms cap amounts to 320 steps.
     */
    private static final long RELEASE_GATE_MAX_MS = 8000;
    private static final long RELEASE_GATE_STEP_MS = 25;
    private static final int LIVE_MAX_RETRIES = 2;
    private static final long LIVE_RETRY_DELAY_MS = 1200;
    private static final long GEOMETRY_RETRY_MS = 250;
    /**
     * Eight retries at 250 ms span 2 s in total.
     */
    private static final int GEOMETRY_MAX_RETRIES = 8;
    /**
     * 35 × 4 = 140 ticks; at stateWatch's 250 ms repost interval this gives a 35 s fast-watch
     * window.
     */
    private static final int STATE_WATCH_MAX_TICKS = 35 * 4;

    private static final int BG = 0xFF04070C;

    /**
     * pollTask writes these three only for non-live content with a position above zero. They are
     * static so the values remain readable after this instance is gone.
     */
    public static volatile long LAST_POSITION_MS = 0L;
    public static volatile long LAST_DURATION_MS = 0L;
    public static volatile String LAST_CONTENT_ID = "";
    /**
     * Static volatile values shared across instances and threads; CHANNEL_INDEX uses -1 as its
     * initial "no channel" value.
     */
    public static volatile int PENDING_ZAP = 0;
    public static volatile int CHANNEL_INDEX = -1;
    public static volatile int CHANNEL_COUNT = 0;
    public static volatile ZapBridge ZAP_BRIDGE = null;

    // ------------------------------------------------------------------
    //  Diagnostico compartido entre sesiones.
    // ------------------------------------------------------------------
    public static volatile String LAST_REPORT = "";
    public static volatile String LAST_DIAGNOSTIC = "";

    // ------------------------------------------------------------------
    //  Favoritos: la url del canal en reproduccion y si es favorito.
    // ------------------------------------------------------------------
    public static volatile String FAV_URL = "";
    public static volatile boolean FAV_ON = false;

    private static final String[] ASPECT_LABELS = {"Ajustar", "Llenar", "Zoom", "Original"};
    /**
     * -1 is the initial value of these counters, like consDuring and consAfter below.
     */
    public static volatile int CONS_BEFORE = -1;
    public static volatile int CONS_MAX = -1;
    public static volatile String STATUS_URL = "";
    public static volatile String AFTER_SAMPLE = "no medido";
    public static volatile String API_BASE = "";
    public static volatile String INSTALLATION_ID = "";
    /**
     * Static, so these counts are shared by every instance rather than kept per activity.
     */
    private static final AtomicInteger nativeEngineLive = new AtomicInteger(0);
    private static final AtomicInteger streamSocketLive = new AtomicInteger(0);
    private static volatile PlayerActivity ACTIVE = null;

    private LinearLayout actions;
    private volatile boolean audioConfirmed;
    private volatile boolean audioOnlyConfirmed;
    /**
     * Read by pollTask on vlc-poll; while it is false, every sample also reads the audio and video
     * track counts.
     */
    private volatile boolean audioOnlyResolved;
    private volatile boolean audioTrackPresent;
    private TextView brandLabel;
    /**
     * Written on vlc-poll. On live streams they are fetched only until a non-null array arrives;
     * on other content they are refreshed on every sample.
     */
    private volatile MediaPlayer.TrackDescription[] cachedAudioTracks;
    private volatile MediaPlayer.TrackDescription[] cachedSpuTracks;
    private Button closeButton, externalButton, retryButton, nextButton;
    private LinearLayout connectingOverlay;
    private TextView detail;
    private Button diagnoseButton;
    private boolean diagnosing;
    private ScrollView diagnosticScroll;
    private TextView diagnosticView;
    private boolean diagnosticsUnlocked;
    private volatile boolean enginePlaying;
    private boolean favorite;
    private boolean firstFrameRendered;
    private boolean invalidResponse;
    private LibVLC libVlc;
    private boolean live;
    private TextView message;
    private PlayerOsd osd;
    private ExoPlayer player;
    private boolean playingStarted;
    /**
     * Incremented by pollTask on every run, including runs that sample nothing.
     */
    private int pollTick;
    private volatile long preparedAt;
    private boolean recoveringLive;
    private volatile boolean sourceActive;
    private ProgressBar spinner;
    private long startedAt;
    private int stateWatchTicks;
    private SurfaceView surface;
    private volatile boolean videoTrackPresent;
    /**
     * Read by stateWatch, which re-reads it after noteEnginePlaying to see whether that call made
     * the video count as visible.
     */
    private volatile boolean videoVisible;
    /**
     * pollTask reads this once, then compares it again under the handle lock so that a replaced
     * handle is never sampled.
     */
    private volatile VlcHandle vlcHandle;
    private MediaPlayer vlcPlayer;
    private String engine = "libvlc";

    private volatile String vlcOpening = "no";
    private volatile String vlcBuffering = "no";
    private volatile String vlcPlaying = "no";

    private int aspectMode = 0;
    private int audioTrackCursor = 0;
    private int subtitleTrackCursor = 0;
    private int videoW = 0;
    private int videoH = 0;
    // Relacion de aspecto del pixel (SAR) del medio.
    private float pixelRatio = 1.0F;
    private int geometryW = 0;
    private int geometryH = 0;
    private int liveRetries = 0;
    private float brightness = -1.0F;
    private long startMs = 0L;
    private boolean startApplied = false;
    private final List<String> sources = new ArrayList<>();
    private final List<String> declaredTypes = new ArrayList<>();
    private final StringBuilder loadEvents = new StringBuilder();
    private String externalResult = "no probado";
    private int playersCreated = 0;
    /**
     * Tied to the main looper, so anything posted here runs on the UI thread; pollTask uses it to
     * move geometry work off vlc-poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder trace = new StringBuilder();
    /**
     * SimpleDateFormat is not thread-safe, so one instance must not be used by two threads at
     * once.
     */
    private final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private int index = 0;
    private int channelIndex = -1;
    private int channelCount = 0;
    private boolean zapInFlight = false;
    private ContentPolicy policy = ContentPolicy.LIVE;
    private String title = "";
    private String mediaKind = "live";
    private String networkReport = "";
    private String contentId = "";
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
     * -1 marks "no first frame yet" for both the duration and the timestamp.
     */
    private long firstFrameMs = -1L;
    private long firstFrameAtMs = -1L;
    private String contentTypeSeen = "-";
    private String providerMessage = "-";
    private volatile long readyMs = -1L;
    private String mediaReport = "";
    private String lastReason = "";
    private int consDuring = -1;
    private int consAfter = -1;
    private String httpFinal = "-";
    private int renderGoneAtStart = 0;
    /**
     * Each runnable copies this into a local at its start, so all notes and calls in one run use
     * the same session number.
     */
    private volatile int playerSession = 0;
    private volatile SessionState sessionState = SessionState.IDLE;
    private volatile int vlcOwnerSession = 0;
    private volatile int media3OwnerSession = 0;
    /**
     * Each VlcHandle stores the generation value current when it was built.
     */
    private final AtomicInteger surfaceGeneration = new AtomicInteger(0);
    private final AtomicInteger activeEngines = new AtomicInteger(0);
    /**
     * Checked at the start of every main-thread task and in the posted geometry task, so none of
     * them acts once exiting has begun.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    private String technicalSummary = "";
    private String publicErrorCode = "";

    // Hilo propio para consultar libVLC sin bloquear el hilo principal.
    private final ScheduledExecutorService vlcPoll = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "vlc-poll");
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    // Valores leidos en vlc-poll y consumidos desde el hilo principal.
    private volatile long cachedPositionMs = 0L;
    private volatile long cachedDurationMs = 0L;
    private volatile boolean cachedPlaying = false;
    private volatile boolean cachedSeekable = false;
    private volatile int cachedVideoW = 0;
    private volatile int cachedVideoH = 0;
    /**
     * 1.0 is square pixels, the value used until a track reports a valid SAR.
     */
    private volatile float cachedSar = 1.0F;
    private volatile int cachedVouts = 0;
    private volatile String cachedEvidence = null;
    /**
     * -1 matches no session, since playerSession starts at 0.
     */
    private volatile int cachedEvidenceSession = -1;
    /**
     * -1 means "not read yet". Both are set together and only when both counts were read without
     * error.
     */
    private volatile int vlcAudioCount = -1;
    private volatile int vlcVideoCount = -1;

    /**
     * Samples the current libVLC handle on vlc-poll and publishes the values to the volatile cache
     * fields. It also reports track presence and playback evidence, and posts geometry changes to
     * the main thread.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            VlcHandle handle = vlcHandle;
            if (handle == null || handle.released) {
                return;
            }
            boolean isLive = live;
            // With the live check below, ticks 1 to 7 return early and tick 8 samples, giving one
            // sample in eight.
            pollTick++;
            // En vivo solo se muestrea uno de cada 8 ticks.
            if (isLive && pollTick % 8 != 0) {
                return;
            }
            boolean playing;
            long position = -1L;
            long length = 0L;
            boolean seekable = false;
            int vouts = 0;
            int trackW = 0;
            int trackH = 0;
            String trackCodec = null;
            float sar = 1.0F;
            synchronized (handle.lock) {
                // The handle may have been released or replaced between the unlocked read and this
                // point.
                if (handle.released || handle != vlcHandle) {
                    return;
                }
                // Each getter has its own try block, so one failing call leaves the others intact
                // and falls back to a neutral default.
                try {
                    playing = handle.mp.isPlaying();
                } catch (Throwable e) {
                    playing = false;
                }
                if (!isLive) {
                    try {
                        position = handle.mp.getTime();
                    } catch (Throwable e) {
                        position = -1L;
                    }
                    try {
                        length = handle.mp.getLength();
                    } catch (Throwable e) {
                        length = 0L;
                    }
                    try {
                        seekable = handle.mp.isSeekable();
                    } catch (Throwable e) {
                        seekable = false;
                    }
                    try {
                        vouts = handle.mp.getVideoTracksCount();
                    } catch (Throwable e) {
                        vouts = 0;
                    }
                }
                try {
                    IMedia.VideoTrack track = handle.mp.getCurrentVideoTrack();
                    if (track != null && track.width > 0 && track.height > 0) {
                        trackW = track.width;
                        trackH = track.height;
                        // SAR is taken only when both parts are positive; for example, sarNum 4
                        // and sarDen 3 give about 1.333. Otherwise it stays at 1.0.
                        if (track.sarNum > 0 && track.sarDen > 0) {
                            sar = (float) track.sarNum / track.sarDen;
                        }
                        trackCodec = track.codec;
                    }
                } catch (Throwable e) {
                    trackCodec = null;
                }
                // En vivo las pistas se leen una sola vez.
                if (!isLive || cachedAudioTracks == null) {
                    try {
                        cachedAudioTracks = handle.mp.getAudioTracks();
                    } catch (Throwable e) {
                        // se reintenta en el siguiente tick
                    }
                }
                if (!isLive || cachedSpuTracks == null) {
                    try {
                        cachedSpuTracks = handle.mp.getSpuTracks();
                    } catch (Throwable e) {
                        // se reintenta en el siguiente tick
                    }
                }
                if (!audioOnlyResolved) {
                    int audioCount;
                    try {
                        audioCount = handle.mp.getAudioTracksCount();
                    } catch (Throwable e) {
                        audioCount = -1;
                    }
                    int videoCount;
                    try {
                        videoCount = handle.mp.getVideoTracksCount();
                    } catch (Throwable e) {
                        videoCount = -1;
                    }
                    // A pair where either count failed is never published, so the two fields
                    // always come from the same sample.
                    if (audioCount >= 0 && videoCount >= 0) {
                        vlcAudioCount = audioCount;
                        vlcVideoCount = videoCount;
                    }
                }
            }
            // Runs after the lock is released; the shared counts were already stored inside it.
            if (!audioOnlyResolved && vlcAudioCount >= 0) {
                noteTrackPresence("libvlc", vlcAudioCount > 0, vlcVideoCount > 0);
            }
            cachedPlaying = playing;
            if (!isLive) {
                cachedSeekable = seekable;
                cachedVouts = vouts;
                // A negative length is stored as 0.
                cachedDurationMs = Math.max(0L, length);
                // getTime failures leave position at -1, so the previous cached position is kept.
                if (position >= 0L) {
                    cachedPositionMs = position;
                }
            }
            boolean geometryChanged = false;
            if (trackW > 0 && trackH > 0) {
                // For example, 1920x1080 at SAR 1.0 changing to 1920x1080 at SAR 1.333 counts as
                // changed. The 0.001 tolerance ignores tiny float differences.
                geometryChanged = trackW != cachedVideoW || trackH != cachedVideoH
                        || Math.abs(sar - cachedSar) > 0.001F;
                cachedVideoW = trackW;
                cachedVideoH = trackH;
                cachedSar = sar;
                if (trackCodec != null) {
                    videoCodec = trackCodec;
                }
            }
            if (!isLive && position > 0L) {
                LAST_POSITION_MS = position;
                LAST_DURATION_MS = cachedDurationMs;
                LAST_CONTENT_ID = contentId;
            }
            if (!isLive) {
                long now = SystemClock.elapsedRealtime();
                String evidence = null;
                if (position > 0L) {
                    // The first positive position only sets the baseline. A later larger one gives
                    // evidence: 5000 then 5400 records "+400 ms". An equal or smaller position
                    // leaves the baseline as it is.
                    if (lastProgressMs < 0L) {
                        lastProgressMs = position;
                        lastProgressAt = now;
                    } else if (position > lastProgressMs) {
                        long advance = position - lastProgressMs;
                        lastProgressMs = position;
                        lastProgressAt = now;
                        evidence = "reloj del medio avanzando (+" + advance + " ms)";
                    }
                }
                // Used only when the clock gave no evidence. It tries, in order, video outputs,
                // then a measured track size, then a positive position.
                if (evidence == null && playing) {
                    if (vouts > 0) {
                        evidence = "libVLC isPlaying + salidas de v\u00eddeo=" + vouts;
                    } else if (cachedVideoW > 0) {
                        evidence = "libVLC isPlaying + pista " + cachedVideoW + "x" + cachedVideoH;
                    } else if (position > 0L) {
                        evidence = "libVLC isPlaying + posici\u00f3n " + position + " ms";
                    }
                }
                if (evidence != null) {
                    cachedEvidence = evidence;
                    cachedEvidenceSession = handle.session;
                    // Sin salida de video ni pista medida solo consta que el motor reproduce.
                    if (vouts <= 0 && cachedVideoW <= 0) {
                        noteEnginePlaying(handle.session, evidence);
                    } else {
                        confirmPlaybackIfVisible(handle.session, evidence);
                    }
                }
            }
            if (geometryChanged) {
                // Moves the size refresh and aspect update to the main thread; exiting is checked
                // there because exit may start between the post and the run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exiting.get()) {
                            return;
                        }
                        if (refreshVideoTrackSize()) {
                            note("GEOMETRIA cambio de pista detectado \u00b7 "
                                    + videoW + "x" + videoH + " sar="
                                    + pixelRatio + " (le\u00eddo en vlc-poll)");
                            applyAspect();
                        }
                    }
                });
            }
        }
    };

    /**
     * Fails the current engine when startup is still unconfirmed at expiry; otherwise it only logs
     * that the timeout no longer applies.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!startupConfirmed() && !exiting.get()) {
                note("TIMEOUT tras 12 s sin video \u00b7 motor=" + engine);
                // The failure reason depends on the engine: any value other than "libvlc" gets the
                // Media3 buffering message.
                onEngineFailure("libvlc".equals(engine)
                        ? "libVLC no entreg\u00f3 imagen en 12 s"
                        : "Media3 permaneci\u00f3 en STATE_BUFFERING 12 s sin alcanzar STATE_READY");
                return;
            }
            note("PLAYER_TIMEOUT_INVALIDATED sesion=" + playerSession
                    + " motivo=reproducci\u00f3n confirmada");
        }
    };

    // Impide que el spinner quede girando para siempre.
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // Acts only while the spinner is visible, so a hidden overlay never turns into a
            // forced failure.
            if (!startupConfirmed() && !exiting.get()
                    && spinner.getVisibility() == View.VISIBLE) {
                note("WATCHDOG global: se fuerza la pantalla de fallo (spinner infinito impedido)");
                // An empty lastReason is replaced with a generic "no video in time" reason.
                finalPlaybackFailure(lastReason.isEmpty()
                        ? "no se recibi\u00f3 v\u00eddeo dentro del tiempo m\u00e1ximo" : lastReason);
                return;
            }
            if (startupConfirmed()) {
                note("PLAYER_WATCHDOG_INVALIDATED sesion=" + playerSession
                        + " motivo=reproducci\u00f3n confirmada");
            }
        }
    };

    /**
     * -1 means no progress baseline yet; both fields are written on vlc-poll.
     */
    private volatile long lastProgressMs = -1L;
    private volatile long lastProgressAt = 0L;

    // Vigila el arranque y retira el overlay de conexion si el video ya es visible.
    private final Runnable stateWatch = new Runnable() {
        @Override
        public void run() {
            if (exiting.get()) {
                return;
            }
            int session = playerSession;
            // When the video is not yet visible, evidence is tried first. Audio-only confirmation
            // is tried second, only if audio is not already confirmed and the content qualifies.
            if (!videoVisible) {
                String evidence = playbackEvidence();
                if (evidence != null) {
                    noteEnginePlaying(session, evidence);
                    if (videoVisible) {
                        return;
                    }
                }
                if (!audioConfirmed && audioOnlyEligible() && audioPlaybackConfirmed()) {
                    onAudioConfirmed(session, "stateWatch: audio activo sin pista de v\u00eddeo");
                    return;
                }
            }
            if (videoVisible) {
                if (spinner.getVisibility() == View.VISIBLE || message.getVisibility() == View.VISIBLE) {
                    note("PLAYER_CONNECTING_HIDE sesion=" + session
                            + " motivo=overlay superviviente con v\u00eddeo visible");
                    hideConnectingOverlay(session, "stateWatch: v\u00eddeo visible");
                }
                return;
            }
            // The first 140 ticks repost every 250 ms. After that it reposts every second, but
            // only while the spinner stays visible.
            stateWatchTicks++;
            if (stateWatchTicks < STATE_WATCH_MAX_TICKS) {
                handler.postDelayed(this, 250L);
                return;
            }
            if (spinner.getVisibility() == View.VISIBLE) {
                // The count keeps rising past the maximum, so this note is written only once.
                if (stateWatchTicks == STATE_WATCH_MAX_TICKS) {
                    note("PLAYER_STATEWATCH_EXTENDED sesion=" + session
                            + " \u00b7 ventana de arranque agotada \u00b7 vigilancia de overlay activa");
                }
                handler.postDelayed(this, 1000L);
                return;
            }
            // Ending here stops the reposting; the task does not run again unless posted anew.
            note("PLAYER_STATEWATCH_STOP sesion=" + session + " \u00b7 aviso ya oculto");
        }
    };

    /**
     * Starts at -1, which matches no session number, so no session counts as confirmed at the
     * start.
     */
    private volatile int confirmedSession = -1;
}
