/*
 * Holds the state and background tasks of a full-screen player that plays a stream with libVLC
 * first and Media3 as the alternative engine. Static volatile fields carry position, channel-zap,
 * favourite and diagnostic values that outlive one activity instance. pollTask runs on the
 * vlc-poll thread and reads the libVLC MediaPlayer while holding the handle's lock. It copies the
 * results into volatile cached fields, and posts geometry changes to the main-looper handler. The
 * timeout, watchdog and stateWatch tasks run on the main thread, and each checks exiting and the
 * startup confirmation before acting. Session numbers stamped on handles and evidence let each
 * reading be tied to the session it came from.
 *
 * Plays one piece of content inside an Activity, either with a libVLC MediaPlayer held in a
 * VlcHandle or with a Media3 ExoPlayer. Each engine callback carries the session number it was
 * started under. Handlers move themselves onto the main looper, drop calls whose session no longer
 * matches playerSession, and move a small state machine from CONNECTING to PLAYING_CONFIRMED once
 * video, or audio for audio-only content, is proven. Confirmation cancels the startup timers,
 * hides the connecting overlay and starts a one-second ticker. The ticker reads either the cached
 * VLC values or the ExoPlayer directly, and feeds the OSD and the static resume fields.
 *
 * Full-screen player screen that reads a primary URL plus newline-separated fallback sources and
 * types from the launching intent, builds its whole UI in code, and starts playback through
 * play(). Two engines are handled: a native LibVLC MediaPlayer wrapped in a VlcHandle, and an
 * ExoPlayer that is called directly on the UI thread. Native calls are queued to a single daemon
 * "vlc-poll" worker and serialized on the handle's lock. The UI reads the worker's volatile cached
 * position, duration, playing and seekable fields instead of asking the native player. Every
 * attempt carries a playerSession number, and work for an older session is dropped. Public static
 * fields carry resume position, channel navigation and favorite state to and from other screens.
 *
 * Runs a full-screen libVLC player with an on-screen overlay (OSD) for live-channel zapping,
 * aspect modes, volume, brightness, audio and subtitle track cycling, and favorites. Static
 * volatile fields link it to the UI: zap asks ZAP_BRIDGE for a neighbouring channel, and the UI
 * replies through deliverChannel or deliverChannelFailure, which post onto the main-thread handler
 * of the ACTIVE instance. Geometry moves from the cached VLC snapshot dimensions through
 * refreshVideoTrackSize into applyAspect, which sizes the SurfaceView and then the VLC window.
 * Every native player call goes through vlcSubmit and, under the handle's lock, first checks that
 * the handle is unreleased and still current.
 *
 * Plays one stream full-screen with Media3 ExoPlayer while building a diagnostic trace of how that
 * playback went. createPlayer builds the player with live or on-demand buffering, attaches the
 * surface view, and registers listeners that write load events, state timestamps, track formats,
 * color data and errors into the fields above. Each listener captures the session number current
 * at build time and drops its events once exiting is set or playerSession has moved on, so the
 * session must change before a replacement player is built. buildSource picks an HLS or
 * progressive source from the URL's classification. describe flattens a playback error into a
 * multi-line cause chain. live and surface must be set before either method runs.
 *
 * Plays a list of media sources, one at a time, inside an activity. Each attempt starts a new
 * numbered session and hands the URL to either a Media3 or a libVLC engine, chosen by the content
 * policy. play() first tears down the previous source and player, then advances playerSession and
 * clears every per-session diagnostic field. It waits for any earlier libVLC engine to finish
 * releasing before it starts the engine. startLibVlc arms the opening timeout and state watch on
 * the main-looper handler, then builds libVLC inside a vlcSubmit task, attaching the surface
 * before it sets the media and plays. Every libVLC callback and deferred runnable captures its
 * session, discards itself once that session is stale, and posts its transitions back to the main
 * handler.
 *
 * Plays one item from an ordered list of stream URLs using two engines, Media3 ExoPlayer and
 * libVLC, and escalates failures step by step. A failure before the first frame first tries the
 * policy's fallback engine on the same URL, then moves to the next source, and finally gives up. A
 * live drop instead retries the same URL up to twice. Every delayed step checks the exiting flag
 * and a session counter that grows by one, so a stale timer cannot start an engine. libVLC is torn
 * down on a background thread, and no new engine may start while the process-wide counts of native
 * engines and open streams are above zero.
 *
 * Handles the failure and diagnostic side of a playback screen. Once the sources run out, it
 * releases playback, shows a failure panel with a reference code, and starts a background network
 * inspection whose result is merged into a long plain-text diagnostic. That text is rebuilt from
 * many per-source fields every time it is needed, and copies are published in public static
 * volatile fields. A timestamped trace is shared by the main thread and worker threads; it is
 * capped at 8000 characters and guarded by its own lock. The diagnostic panel opens only after the
 * backend accepts an administrative code, and it stays unlocked for the life of the activity.
 *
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
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;
import javax.net.ssl.SSLException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Reproductor nativo.
 *
 * Motor principal: libVLC -> SurfaceView. Motor alternativo: Media3.
 *
 * Reproductor a pantalla completa con cadena de fallback por fuentes.
 *
 * Reproductor a pantalla completa basado en Media3 (ExoPlayer).
 */
@SuppressWarnings({"deprecation", "unused"})
public class PlayerActivity extends Activity {


    /** Interfaz de la UI para resolver la URL del canal vecino (PlayerActivity no conoce la lista). */
    public interface ZapBridge { void requestZap(int direction); }

    /**
     * Binds one MediaPlayer/LibVLC pair to a session number and a surface generation. Queued tasks
     * capture a handle and skip their work under lock once released is set or the handle is no
     * longer vlcHandle, so a task queued for an old player never touches a newer one.
     */
    private static final class VlcHandle {
        final MediaPlayer mp; final LibVLC lib;
        final int session; final int surfaceGeneration;
        final Object lock = new Object();
        volatile boolean released;
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        VlcHandle(MediaPlayer m, LibVLC l, int n, int generation) {
            mp = m; lib = l; session = n; surfaceGeneration = generation;
        }
    }

    /**
     * transitionState lists the allowed moves. The same-state move is always accepted, and
     * RELEASED is the only target accepted from a stale session.
     */
    private enum SessionState {
        IDLE,
        CONNECTING,
        PLAYING_CONFIRMED,
        FAILED,
        EXITING,
        RELEASED
    }

    /**
     * primaryEngine is always "libvlc", so fallbackEngine returns "media3" for every constant.
     */
    enum ContentPolicy {
        LIVE, MOVIE, SERIES, RADIO;
        String primaryEngine() { return "libvlc"; }
        String fallbackEngine() { return "libvlc".equals(primaryEngine()) ? "media3" : "libvlc"; }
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
     * Resume point shared across instances. Only the ticker writes these, only for non-live
     * content, and only when the position is above zero. They are volatile, so a reader on another
     * thread sees the latest write.
     */
    public static volatile long LAST_POSITION_MS = 0;
    /**
     * Reset to 0 in onCreate together with LAST_POSITION_MS. A seek keeps the previous value when
     * it has no positive duration to store.
     */
    public static volatile long LAST_DURATION_MS = 0L;
    /**
     * Set from the intent's content_id in onCreate and again on every seek, so the stored position
     * stays paired with the item it belongs to.
     */
    public static volatile String LAST_CONTENT_ID = "";
    /**
     * Static volatile values shared across instances and threads; CHANNEL_INDEX uses -1 as its
     * initial "no channel" value.
     */
    public static volatile int PENDING_ZAP = 0;

    // Navegación en vivo entre canales. -1/0 = sin navegación.
    public static volatile int CHANNEL_INDEX = -1;
    /**
     * Copied into channelIndex/channelCount in onCreate only for live content. Any other content
     * forces -1/0, so navigationKnown() is false.
     */
    public static volatile int CHANNEL_COUNT = 0;
    /**
     * zap reads this once into a local, so a concurrent reassignment cannot null it between the
     * check and the call.
     */
    public static volatile ZapBridge ZAP_BRIDGE = null;  // la UI resuelve el canal y llama deliverChannel

    // ------------------------------------------------------------------
    //  Diagnostico compartido entre sesiones.
    // ------------------------------------------------------------------
    public static volatile String LAST_REPORT = "";
    // Rewritten by fail, report and the deep-diagnostic worker thread, always from
    // diagnosticText(), so it holds the most recently built diagnostic.
    public static volatile String LAST_DIAGNOSTIC = "";

    // ------------------------------------------------------------------
    //  Favoritos: la url del canal en reproduccion y si es favorito.
    // ------------------------------------------------------------------
    public static volatile String FAV_URL = "";          // endpoint de favoritos
    /**
     * toggleFavorite writes this too, so the next channel applied by playChannelAtIndex starts
     * with the last toggled state.
     */
    public static volatile boolean FAV_ON = false;       // estado de favorito inicial

    private static final String[] ASPECT_LABELS = {"Ajustar", "Llenar", "Zoom", "Original"};
    // A negative value means "not reported"; diagnosticText prints "no informado" for CONS_BEFORE
    // below zero and for CONS_MAX when it is negative.
    public static volatile int CONS_BEFORE = -1;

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
    // Must start with "http" or verifyAdminCode rejects the code locally without contacting the
    // backend.
    public static volatile String API_BASE = "";
    // Characters other than letters, digits, dot, underscore and hyphen are stripped before this
    // value is embedded in the bench-auth JSON body.
    public static volatile String INSTALLATION_ID = "";

    /**
     * Static counts of native libVLC engines and opened stream sockets, shared by every instance
     * of this activity. startLibVlc increments them only for an engine that passes the overlap
     * check, and they appear in the PLAYER_COUNTERS notes.
     */
    private static final AtomicInteger nativeEngineLive = new AtomicInteger(0);
    /**
     * Static, so they count across every instance in the process; awaitVlcReleased opens only when
     * both are zero, and the release thread decrements them.
     */
    private static final AtomicInteger streamSocketLive = new AtomicInteger(0);
    /**
     * The static bridge methods post to this instance. While it is null, deliverChannel only
     * records the index and count.
     */
    private static volatile PlayerActivity ACTIVE = null;

    private LinearLayout actions;

    /**
     * These four flags are reset to false at every session start in play(), and they are volatile
     * so that reads from other threads see the reset.
     */
    private volatile boolean audioConfirmed;
    /**
     * Meaningful only once audioOnlyResolved is true. It is true when an audio track was seen
     * before any video track.
     */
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
    // Blocks a second deep diagnostic while one runs; the worker thread clears it after rewriting
    // LAST_DIAGNOSTIC.
    private boolean diagnosing;
    private ScrollView diagnosticScroll;
    private TextView diagnosticView;
    // Set only after the backend accepts a code; once it is true, toggleDiagnostic opens the panel
    // without asking again.
    private boolean diagnosticsUnlocked = false;
    private volatile boolean enginePlaying;
    /**
     * Initialized from FAV_ON in buildUi, at the same moment the OSD star is set.
     */
    private boolean favorite;
    private boolean firstFrameRendered;
    private boolean invalidResponse;
    private LibVLC libVlc;

    /**
     * Chooses the smaller buffers and shorter HTTP timeouts in createPlayer and buildSource, and
     * on STATE_ENDED decides between live recovery and leaving the player.
     */
    private boolean live;
    private TextView message;
    private PlayerOsd osd;

    /**
     * Replaced on every createPlayer call; listeners of an earlier instance still hold their old
     * session number, which is what lets them be told apart.
     */
    private ExoPlayer player;
    private boolean playingStarted;
    /**
     * Incremented by pollTask on every run, including runs that sample nothing.
     */
    private int pollTick;
    /**
     * Stamped when startLibVlc begins. The Playing event derives readyMs from it: stamped at 1000
     * and Playing at 3500 gives 2500 ms, while a value of 0 or less gives -1.
     */
    private volatile long preparedAt;

    /**
     * Set while a live recovery is waiting out its 1200 ms delay, so a second drop in that window
     * does not schedule another retry.
     */
    private boolean recoveringLive;
    private volatile boolean sourceActive;
    private ProgressBar spinner;
    /**
     * Baseline for firstFrameMs.
     */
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
    /**
     * These mirror the mp and lib fields of vlcHandle. startLibVlc assigns all three together.
     */
    private MediaPlayer vlcPlayer;
    /**
     * Overwritten on every play() by policy.primaryEngine(). The deferred start treats "media3" as
     * Media3 and any other value as libVLC.
     */
    private String engine = "libvlc";                // motor de reproducción, se registra en el log

    private volatile String vlcOpening = "no";
    private volatile String vlcBuffering = "no";
    private volatile String vlcPlaying = "no";
    private int aspectMode = 0;                     // 0=Ajustar(fit), 1=Llenar(crop), 2=+Zoom, 3=Original
    private int audioTrackCursor = 0;
    private int subtitleTrackCursor = 0;
    private int videoW = 0;
    private int videoH = 0;
    /**
     * Never zero or negative, because onVideoSizeChanged falls back to 1 when the reported ratio
     * is not positive.
     */
    private float pixelRatio = 1f;
    private int geometryW = 0;
    private int geometryH = 0;
    /**
     * Counts live recoveries; the third call to recoverLive sees 2 and ends playback.
     */
    private int liveRetries = 0;
    private float brightness = -1f;                 // -1 = usar brillo del sistema
    // Reanudar: ms a saltar al establecerse el primer play del ítem (se consume una sola vez).
    private long startMs = 0L;
    /**
     * Set by applyStartPosition and by every manual seek, so the one-shot resume jump can never
     * override a position the user chose.
     */
    private boolean startApplied = false;
    /**
     * The delivered URL always comes first, followed by the distinct alternatives. The index field
     * is reset to 0 whenever this list is rebuilt.
     */
    private final List<String> sources = new ArrayList<String>();  // cascada: urls alternativas del servidor
    /**
     * Filled line by line, lower-cased with Locale.US. Entries are neither deduplicated nor
     * skipped when empty.
     */
    private final List<String> declaredTypes = new ArrayList<>();
    private final StringBuilder loadEvents = new StringBuilder();
    /**
     * Only openExternal changes this value, and it always sets a "disabled" result.
     */
    private String externalResult = "no probado";

    // Diagnóstico.
    private int playersCreated = 0;
    /**
     * Main-looper handler. Timeouts, the state watch, geometry passes and every transition
     * triggered by a libVLC event run here, so session logic stays on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder trace = new StringBuilder();
    /**
     * SimpleDateFormat is not thread-safe, so one instance must not be used by two threads at
     * once.
     */
    private final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    // Zero-based position in sources; reports and error codes show index + 1, and
    // sources.get(index) assumes it is in range whenever sources is non-empty.
    private int index = 0;
    private int channelIndex = -1;
    private int channelCount = 0;
    /**
     * zap sets this; playChannelAtIndex and deliverChannelFailure clear it and cancel zapGuard.
     */
    private boolean zapInFlight = false;              // evita spam de canales: una petición a la vez
    /**
     * Starts as LIVE. audioOnlyEligible and startupConfirmed treat RADIO differently from every
     * other value.
     */
    private ContentPolicy policy = ContentPolicy.LIVE;
    private String title = "";
    private String mediaKind = "live";

    // --- Confirmed diagnostic collected per source ---
    private String networkReport = "";
    private String contentId = "";                   // clave estable del contenido
    private String tIdle = "no";
    private String tBuffering = "no";
    private String tReady = "no";
    private String tEnded = "no";
    // "-" means no playback exception; diagnosticText then prints "no", and errorCode scans this
    // name for DECODER, DECODING or IO.
    private String excCodeName = "-";
    private int excCode = 0;
    private String excCause = "-";
    /**
     * Set from the selected video track in onTracksChanged.
     */
    private volatile String videoCodec = "-";
    private String audioCodec = "-";
    private String resolution = "-";
    private String bitrate = "-";
    /**
     * Milliseconds from preparedAt to the first confirmed frame. -1 until known, and it is never
     * overwritten once set.
     */
    private long firstFrameMs = -1L;
    // ms desde prepare() hasta el primer frame renderizado; -1 = no confirmado.
    private long firstFrameAtMs = -1;
    /**
     * Included in the onLoadCompleted trace line.
     */
    private String contentTypeSeen = "-";
    // readyMs of -1 prints "no alcanzado"; an empty lastReason prints "en curso" while playback
    // has not started.
    private String providerMessage = "-";
    /**
     * Remains -1 until libVLC reports Playing for the current session.
     */
    private volatile long readyMs = -1L;
    /**
     * Replaced only when a track change has at least one selected track, so an empty change keeps
     * the previous report.
     */
    private String mediaReport = "";
    private String lastReason = "";
    private int consDuring = -1;
    private int consAfter = -1;
    // Código HTTP final visto en un error de respuesta.
    private String httpFinal = "-";
    /**
     * Snapshot of MainActivity.RENDER_GONE_COUNT taken in onCreate.
     */
    private int renderGoneAtStart = 0;

    /* ================= Monotonic player session identity =================
     * Every media session corresponds to exactly ONE playerSession value. Callbacks
     * from LibVLC capture their session at creation and discard themselves if it no
     * longer matches, so stale errors cannot close a newer session. */
    private volatile int playerSession = 0;
    private volatile SessionState sessionState = SessionState.IDLE;

    // Sesión dueña de cada motor y generación de la superficie de video.
    private volatile int vlcOwnerSession = 0;
    /**
     * Records which session built the current player; it is set right after the build and shown in
     * the surface-attach trace.
     */
    private volatile int media3OwnerSession = 0;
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
     * Checked at the start of every main-thread task and in the posted geometry task, so none of
     * them acts once exiting has begun.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    private String technicalSummary = "";
    private String publicErrorCode = "";
    /**
     * A single thread runs queued native calls one at a time and in submission order. As a daemon
     * thread it does not keep the process alive. onCreate schedules the polling task on it every
     * 250 ms.
     */
    private final ScheduledExecutorService vlcPoll = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) { Thread t = new Thread(r, "vlc-poll"); t.setDaemon(true); return t; }
    });
    /**
     * When a vlcHandle exists, the ticker, playbackEvidence, audioPlaybackConfirmed and
     * videoEvidencePresent read these cached values instead of querying the VLC player. They are
     * volatile because the main thread reads them.
     */
    private volatile long cachedPositionMs = 0;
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
    /**
     * A cachedEvidenceSession of -1 means no evidence has been captured. Both fields are cleared
     * when a new engine is created.
     */
    private volatile String cachedEvidence = null;
    /**
     * Tags cachedEvidence with its session. playbackEvidence returns the text only when this still
     * equals playerSession; -1 never matches a session.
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
                        evidence = "libVLC isPlaying + salidas de vídeo=" + vouts;
                    } else if (cachedVideoW > 0) {
                        evidence = "libVLC isPlaying + pista " + cachedVideoW + "x" + cachedVideoH;
                    } else if (position > 0L) {
                        evidence = "libVLC isPlaying + posición " + position + " ms";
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
                            note("GEOMETRIA cambio de pista detectado · "
                                    + videoW + "x" + videoH + " sar="
                                    + pixelRatio + " (leído en vlc-poll)");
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
                note("TIMEOUT tras 12 s sin video · motor=" + engine);
                // The failure reason depends on the engine: any value other than "libvlc" gets the
                // Media3 buffering message.
                onEngineFailure("libvlc".equals(engine)
                        ? "libVLC no entregó imagen en 12 s"
                        : "Media3 permaneció en STATE_BUFFERING 12 s sin alcanzar STATE_READY");
                return;
            }
            note("PLAYER_TIMEOUT_INVALIDATED sesion=" + playerSession
                    + " motivo=reproducción confirmada");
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
                        ? "no se recibió vídeo dentro del tiempo máximo" : lastReason);
                return;
            }
            if (startupConfirmed()) {
                note("PLAYER_WATCHDOG_INVALIDATED sesion=" + playerSession
                        + " motivo=reproducción confirmada");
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
                    onAudioConfirmed(session, "stateWatch: audio activo sin pista de vídeo");
                    return;
                }
            }
            if (videoVisible) {
                if (spinner.getVisibility() == View.VISIBLE || message.getVisibility() == View.VISIBLE) {
                    note("PLAYER_CONNECTING_HIDE sesion=" + session
                            + " motivo=overlay superviviente con vídeo visible");
                    hideConnectingOverlay(session, "stateWatch: vídeo visible");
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
                            + " · ventana de arranque agotada · vigilancia de overlay activa");
                }
                handler.postDelayed(this, 1000L);
                return;
            }
            // Ending here stops the reposting; the task does not run again unless posted anew.
            note("PLAYER_STATEWATCH_STOP sesion=" + session + " · aviso ya oculto");
        }
    };
    /**
     * -1 means no session is confirmed. While this equals the current session,
     * showConnectingOverlay refuses to show the overlay again.
     */
    private volatile int confirmedSession = -1;
    static boolean previewResourcesAvailable() { return nativeEngineLive.get()==0 && streamSocketLive.get()==0; }

    // Ejecuta la tarea en el hilo vlc-poll; registra errores y tareas lentas.
    private void vlcSubmit(final String tag, final Runnable task) {
        // execute throws once the executor is shut down; the outer catch drops that task silently.
        // The inner catch turns a failing task into a log line. Duration is measured even when the
        // task throws, so a 1500 ms task is logged as slow and a 999 ms one is not.
        try {
            vlcPoll.execute(new Runnable() { @Override public void run() {
                long t = SystemClock.elapsedRealtime();
                try { task.run(); }
                catch (Throwable th) {
                    note("PLAYER_VLC_TASK_ERROR tarea=" + tag + " error=" + th.getClass().getSimpleName());
                }
                long dur = SystemClock.elapsedRealtime() - t;
                if (dur >= 1000L)
                    note("PLAYER_VLC_TASK_SLOW tarea=" + tag + " duracion_ms=" + dur
                            + " hilo=vlc-poll (interfaz NO afectada)");
            }});
        } catch (Throwable ignored) { }
    }

    /**
     * The result is settled on the first call that reports any track, and every later call returns
     * at once. Example: (audio=true, video=false) confirms audio-only. A later (video=true) call
     * then changes nothing, so audioOnlyConfirmed stays true. A call with both false leaves it
     * unresolved.
     */
    private void noteTrackPresence(final String engine, final boolean audio, final boolean video) {
        if (audioOnlyResolved) return;
        if (audio && !audioTrackPresent) {
            audioTrackPresent = true;
            note("PLAYER_AUDIO_TRACK_FOUND policy=" + policy.name() + " engine=" + engine);
        }
        if (video && !videoTrackPresent) {
            videoTrackPresent = true;
            note("PLAYER_VIDEO_TRACK_FOUND policy=" + policy.name() + " engine=" + engine);
        }
        if (videoTrackPresent) {
            audioOnlyResolved = true;
            audioOnlyConfirmed = false;
        } else if (audioTrackPresent) {
            audioOnlyResolved = true;
            audioOnlyConfirmed = true;
            note("PLAYER_AUDIO_ONLY_CONFIRMED engine=" + engine + " policy=" + policy.name());
        }
    }

    /**
     * RADIO always qualifies. Any other policy qualifies only after noteTrackPresence confirms
     * audio-only.
     */
    private boolean audioOnlyEligible() { return policy == ContentPolicy.RADIO || audioOnlyConfirmed; }

    /**
     * Requires a confirmed audio-only source. With VLC it trusts the cached playing flag. With
     * ExoPlayer it needs isPlaying, or STATE_READY with a position above zero. Any exception
     * counts as not confirmed.
     */
    private boolean audioPlaybackConfirmed() {
        if (!audioOnlyConfirmed) return false;
        try {
            VlcHandle h = vlcHandle;
            if (h != null) return cachedPlaying;
            if (player != null) return player.isPlaying() || (player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() > 0L);
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Calls from other threads are reposted to the main looper. The audioConfirmed flag makes the
     * rest run at most once, and it is skipped when video is already visible or the session is
     * stale.
     */
    private void onAudioConfirmed(final int sess, final String source) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(new Runnable() { @Override public void run() { onAudioConfirmed(sess, source); }}); return; }
        if (exiting.get() || sess != playerSession || videoVisible || audioConfirmed) return;
        audioConfirmed = true;
        playingStarted = true;
        // Timers and flags are cleared before transitionState. If the transition is rejected, they
        // stay cleared and the method returns before touching the UI.
        handler.removeCallbacks(timeout); handler.removeCallbacks(watchdog); handler.removeCallbacks(stateWatch);
        confirmedSession = sess;
        if (!transitionState(sess, SessionState.PLAYING_CONFIRMED, source)) return;
        note("PLAYER_AUDIO_CONFIRMED sesion=" + sess + " policy=" + policy.name() + " engine=" + activeEngine() + " origen=" + source);
        hideConnectingOverlay(sess, "AUDIO_CONFIRMED: " + source);
        actions.setVisibility(View.GONE); externalButton.setVisibility(View.GONE);
        applyStartPosition();
        if (osd != null) { osd.setTitle(title); osd.setBadge(live ? "EN VIVO" : ""); osd.show(); }
        // Removing before posting keeps exactly one ticker loop running, even if confirmation
        // happens twice.
        handler.removeCallbacks(ticker); handler.post(ticker);
        enterImmersive();
        report("ok", activeEngine() + " · AUDIO", System.currentTimeMillis() - startedAt);
    }

    /**
     * RADIO needs audio proof. Other policies pass on visible video or playingStarted. Otherwise
     * they pass only for audio-only content whose audio is playing.
     */
    private boolean startupConfirmed() {
        if (policy == ContentPolicy.RADIO) return audioConfirmed || audioPlaybackConfirmed();
        if (videoVisible || playingStarted) return true;
        return audioOnlyConfirmed && (audioConfirmed || audioPlaybackConfirmed());
    }

    /**
     * With VLC, any cached video output or a width above zero counts. With ExoPlayer, both
     * dimensions must be positive, so a 1920x0 size fails.
     */
    private boolean videoEvidencePresent() {
        if (firstFrameRendered) return true;
        VlcHandle h = vlcHandle;
        if (h != null) return cachedVouts > 0 || cachedVideoW > 0;
        try { if (player != null) { VideoSize s = player.getVideoSize(); return s != null && s.width > 0 && s.height > 0; } return false; } catch (Throwable t) { return false; }
    }

    /**
     * Logs the first engine-playing report of the session. It confirms playback only when
     * videoEvidencePresent agrees, unlike confirmPlaybackIfVisible, which confirms without
     * checking.
     */
    private void noteEnginePlaying(final int owner, final String why) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() { @Override public void run() { noteEnginePlaying(owner, why); }});
            return;
        }
        if (exiting.get() || owner != playerSession || videoVisible) {
            if (owner != playerSession) { note("PLAYER_CALLBACK_DISCARDED motor sesion=" + owner + " actual=" + playerSession); }
            return;
        }
        if (!enginePlaying) {
            enginePlaying = true;
            note("PLAYER_ENGINE_PLAYING sesion=" + owner + " policy=" + policy.name() + " engine=" + activeEngine() + " origen=" + why);
        }
        if (videoEvidencePresent()) onVideoConfirmed(owner, why);
    }

    private void confirmPlaybackIfVisible(final int owner, final String why) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() { @Override public void run() { confirmPlaybackIfVisible(owner, why); }});
            return;
        }
        if (exiting.get() || owner != playerSession || videoVisible) {
            if (owner != playerSession) { note("PLAYER_CALLBACK_DISCARDED confirmación sesion=" + owner + " actual=" + playerSession); }
            return;
        }
        onVideoConfirmed(owner, why);
    }

    // Solo se aceptan las transiciones permitidas de la máquina de estados de la sesión.
    private boolean transitionState(int sess, SessionState next, String reason) {
        // RELEASED skips the session check, so teardown of an older session can still be recorded.
        // Every other target from a stale session is refused here.
        if (sess != playerSession && next != SessionState.RELEASED) {
            note("PLAYER_STATE_DISCARDED sesion=" + sess + " actual=" + playerSession
                    + " destino=" + next + " motivo=" + reason);
            return false;
        }
        SessionState current = sessionState;
        // Example: CONNECTING to PLAYING_CONFIRMED is legal. PLAYING_CONFIRMED to CONNECTING is
        // not, because a confirmed session can only fail or exit; only a newer session (a zap or
        // a live recovery) may start connecting after it.
        boolean legal = current == next
                || (current == SessionState.IDLE && next == SessionState.CONNECTING)
                || (current == SessionState.CONNECTING
                    && (next == SessionState.PLAYING_CONFIRMED
                        || next == SessionState.FAILED
                        || next == SessionState.EXITING))
                || (current == SessionState.PLAYING_CONFIRMED
                    && (next == SessionState.EXITING || next == SessionState.FAILED))
                || (current == SessionState.PLAYING_CONFIRMED && next == SessionState.CONNECTING
                    && sess != confirmedSession)
                || (current == SessionState.FAILED
                    && (next == SessionState.CONNECTING || next == SessionState.EXITING))
                || (current == SessionState.EXITING && next == SessionState.RELEASED)
                || (current == SessionState.RELEASED && next == SessionState.CONNECTING);
        if (!legal) {
            note("PLAYER_ILLEGAL_STATE_TRANSITION sesion=" + sess + " desde=" + current
                    + " hacia=" + next + " motivo=" + reason);
            return false;
        }
        // The shared state changes only after the move has been checked. A refused move leaves
        // sessionState as it was.
        sessionState = next;
        note("PLAYER_STATE sesion=" + sess + " desde=" + current
                + " hacia=" + next + " motivo=" + reason);
        return true;
    }

    /**
     * Builds a one-line description of a view's visibility, attachment, size and parent type. It
     * tolerates a null view.
     */
    private String viewState(String name, View v) {
        if (v == null) return name + "=null";
        ViewParent p = v.getParent();
        return name + "{visibility=" + v.getVisibility() + ",alpha=" + v.getAlpha()
                + ",shown=" + v.isShown() + ",attached=" + v.isAttachedToWindow()
                + ",size=" + v.getWidth() + "x" + v.getHeight()
                + ",parent=" + (p == null ? "null" : p.getClass().getSimpleName()) + "}";
    }

    private void logOverlayState(String event, int sess, String reason) {
        note(event + " sesion=" + sess + " estado=" + sessionState + " visible="
                + (connectingOverlay != null && connectingOverlay.isShown())
                + " motivo=" + reason);
    }

    /**
     * Once the session is confirmed, the overlay never comes back; the attempt is only logged. The
     * transitionState result is not checked, so the overlay is shown whether or not the move to
     * CONNECTING was accepted.
     */
    private void showConnectingOverlay(final int sess, final String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() { @Override public void run() { showConnectingOverlay(sess, reason); }});
            return;
        }
        if (exiting.get() || sess != playerSession) return;
        if (sess == confirmedSession || sessionState == SessionState.PLAYING_CONFIRMED) {
            note("OVERLAY_RESHOW_BLOCKED sesion=" + sess + " caller=" + reason);
            return;
        }
        transitionState(sess, SessionState.CONNECTING, reason);
        connectingOverlay.setVisibility(View.VISIBLE);
        brandLabel.setVisibility(View.VISIBLE); spinner.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);
        message.setText(connectingText());
        detail.setVisibility(View.GONE); actions.setVisibility(View.GONE);
        externalButton.setVisibility(View.GONE); diagnosticScroll.setVisibility(View.GONE);
        logOverlayState("OVERLAY_SHOW", sess, reason);
    }

    /**
     * Cancels the same startup timers as audio confirmation, then hides every connecting element.
     * The diagnostic panel stays visible when diagnosticsUnlocked is true.
     */
    private void hideConnectingOverlay(final int sess, final String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() { @Override public void run() { hideConnectingOverlay(sess, reason); }});
            return;
        }
        if (sess != playerSession || exiting.get()) return;
        handler.removeCallbacks(timeout); handler.removeCallbacks(watchdog); handler.removeCallbacks(stateWatch);
        logOverlayState("OVERLAY_HIDE_REQUESTED", sess, reason);
        brandLabel.setVisibility(View.GONE); spinner.setVisibility(View.GONE);
        message.setVisibility(View.GONE); detail.setVisibility(View.GONE);
        if (!diagnosticsUnlocked) diagnosticScroll.setVisibility(View.GONE);
        connectingOverlay.setVisibility(View.GONE);
        // The check is posted so it runs after the visibility change has been processed. It
        // verifies that the overlay is actually gone, and skips the check if the session has
        // changed meanwhile.
        connectingOverlay.post(new Runnable() { @Override public void run() {
            if (sess != playerSession) return;
            boolean ok = connectingOverlay.getVisibility()==View.GONE && !connectingOverlay.isShown()
                    && spinner.getVisibility()==View.GONE && message.getVisibility()==View.GONE;
            logOverlayState(ok ? "OVERLAY_HIDE_VERIFIED" : "OVERLAY_HIDE_FAILED", sess, reason);
        }});
    }

    /**
     * Never armed for live content or while exiting. It resets the tick count and replaces any
     * pending stateWatch, so only one is ever queued.
     */
    private void armStateWatch(long delay) {
        if (exiting.get()) return;
        if (live) return;
        stateWatchTicks = 0;
        handler.removeCallbacks(stateWatch);
        handler.postDelayed(stateWatch, delay);
    }

    /**
     * Returns a human-readable proof of playback, or null. With VLC, only the cached text for the
     * current session counts. With ExoPlayer, isPlaying must be paired with a size, a rendered
     * frame or a position above zero. STATE_READY alone needs a rendered frame.
     */
    private String playbackEvidence() {
        if (vlcHandle != null) {
            String ev = cachedEvidence;
            return ev != null && cachedEvidenceSession == playerSession ? ev : null;
        }
        try {
            if (player != null && player.isPlaying()) {
                VideoSize vs = player.getVideoSize();
                if (vs != null && vs.width > 0)
                    return "Media3 isPlaying + " + vs.width + "x" + vs.height;
                if (firstFrameRendered) return "Media3 isPlaying + primer frame renderizado";
                long pos = player.getCurrentPosition();
                if (pos > 0) return "Media3 isPlaying + posición " + pos + " ms";
            }
            if (player != null && player.getPlaybackState() == Player.STATE_READY && firstFrameRendered)
                return "Media3 STATE_READY + primer frame renderizado";
            return null;
        } catch (Throwable t) { return null; }
    }

    private final Runnable ticker = new Runnable() { @Override public void run() {
        long pos, dur; boolean playing;
        // Negative values are clamped to zero; ExoPlayer reports an unknown duration as a negative
        // constant. For ExoPlayer, "playing" is getPlayWhenReady, the requested state, not
        // isPlaying.
        if (vlcHandle != null) { pos = Math.max(0, cachedPositionMs); dur = Math.max(0, cachedDurationMs); playing = cachedPlaying; }
        else if (player != null) { pos = Math.max(0, player.getCurrentPosition()); dur = Math.max(0, player.getDuration()); playing = player.getPlayWhenReady(); }
        else { pos = 0; dur = 0; playing = false; }
        // The pos > 0 guard keeps a start that is still at zero from overwriting a saved resume
        // point.
        if (!live && pos > 0) { LAST_POSITION_MS = pos; LAST_DURATION_MS = dur; LAST_CONTENT_ID = contentId; }
        if (osd != null && osd.isShowing() && !live) {
            osd.setSeekable(engineSeekable());
            osd.setProgress(pos, dur); osd.setPlaying(playing);
        }
        // Track size is rechecked only after playback has started, and aspect is reapplied only
        // when it changed.
        if (playingStarted && refreshVideoTrackSize()) { note("GEOMETRIA cambio de pista detectado · " + videoW + "x" + videoH + " sar=" + pixelRatio); applyAspect(); }
        // Reschedules itself unconditionally every second. The loop ends only when something
        // removes the callback.
        handler.postDelayed(this, 1000);
    }};
    /**
     * If a channel change is still pending when this runs, it clears the pending flag, shows a
     * failure badge and logs it. If the change already finished, it does nothing.
     */
    private final Runnable zapGuard = new Runnable() { @Override public void run() {
        if (!zapInFlight) return;
        zapInFlight = false;
        if (osd != null) osd.setBadge("No fue posible cambiar de canal");
        note("ZAP_SIN_RESPUESTA: la interfaz no entregó la fuente del canal contiguo");
    }};
    /**
     * seekStartedAt and seekFrom only feed the seek log lines. When seekStartedAt is positive, the
     * VLC result's "total" is measured from it instead of from the commit.
     */
    private long seekStartedAt = 0L;
    private long seekFrom = 0;
    /**
     * Routes OSD events to the matching actions. Seek start, preview and cancel only log; times
     * are shown in whole seconds by integer division, so 95500 ms prints as 95s.
     */
    private final PlayerOsd.Listener osdListener = new PlayerOsd.Listener() {
        @Override public void onTogglePlay() { togglePlay(); }
        @Override public void onSeek(long deltaMs) { seekBy(deltaMs); }
        @Override public void onSeekStart(long fromMs, long totalMs) {
            seekStartedAt = SystemClock.elapsedRealtime();
            seekFrom = fromMs;
            note("PLAYER_SEEK_START tipo=" + (live ? "live" : "vod") + " id=" + contentId
                    + " desde=" + (fromMs/1000) + "s duracion=" + (totalMs/1000) + "s"
                    + " motor=" + activeEngine() + " seekable=true");
        }
        @Override public void onSeekPreview(long targetMs, long totalMs) {
            note("PLAYER_SEEK_PREVIEW id=" + contentId + " solicitada="
                    + (targetMs/1000) + "s duracion=" + (totalMs/1000) + "s");
        }
        @Override public void onSeekTo(long targetMs, long totalMs) { seekTo(targetMs, totalMs); }
        @Override public void onSeekCancel() {
            note("PLAYER_SEEK_RESULT id=" + contentId + " cancelado por el usuario");
        }
        @Override public void onZap(int delta) { zap(delta); }
        @Override public void onAspect() { cycleAspect(); }
        @Override public void onFavorite() { toggleFavorite(); }
        @Override public void onVolume(int delta) { changeVolume(delta); }
        @Override public void onBrightness(int delta) { changeBrightness(delta); }
        @Override public void onAudioTrack() { cycleAudioTrack(); }
        @Override public void onSubtitleTrack() { cycleSubtitleTrack(); }
        @Override public void onBack() { leave(); }
    };
    /**
     * geometryRetries caps the re-measure loop at 8. The signature and timestamp suppress repeated
     * identical geometry logs.
     */
    private int geometryRetries = 0;

    /**
     * A single Runnable instance lets removeCallbacks cancel a pending pass, so bursts of requests
     * collapse into one applyAspect.
     */
    private final Runnable geometryPass = new Runnable() { public void run() { applyAspect(); } };
    @SuppressWarnings("unused") private String lastGeometrySignature = null;
    private long lastGeometryLogAt = 0;
    /**
     * Counts libVLC releases still in progress. A non-zero value at surface attach is logged as
     * PLAYER_SURFACE_RACE_SUSPECT.
     */
    private final AtomicInteger vlcReleasing = new AtomicInteger(0);

    /**
     * Posting lets any thread set the badge. osd is checked when the post runs, not when it is
     * queued.
     */
    private void postBadge(final String text) {
        handler.post(new Runnable() { @Override public void run() {
            if (osd != null) osd.setBadge(text);
        }});
    }

    /** Confirma una sola vez por sesión que el video es visible (acceso UI-thread). */
    private void onVideoConfirmed(int sess, String origen) {
        // Drops confirmations after exit, from stale sessions, or repeated within a session. The
        // latch is set right below, before any other step.
        if (exiting.get() || sess != playerSession || videoVisible) return;
        videoVisible = true;
        firstFrameRendered = true;
        playingStarted = true;
        // Cancels the pending timers so that none of them can report a failure after the picture
        // is already showing.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(watchdog);
        handler.removeCallbacks(stateWatch);
        recoveringLive = false;
        confirmedSession = sess;
        // If the state change is refused, the method stops here, but the flags above stay set and
        // the timers stay cancelled.
        if (!transitionState(sess, SessionState.PLAYING_CONFIRMED, origen)) return;
        // Only the first confirmation during this activity fixes these values. Example: preparedAt
        // 1,200 ms before now gives firstFrameMs = 1200.
        if (firstFrameAtMs < 0) firstFrameAtMs = preparedAt > 0 ? System.currentTimeMillis() - preparedAt : -1;
        if (firstFrameMs < 0) firstFrameMs = preparedAt > 0
                ? System.currentTimeMillis() - preparedAt : -1;
        note("PLAYER_FIRST_FRAME sesion=" + sess + " motor=" + activeEngine()
                + " en=" + firstFrameMs + "ms · origen=" + origen);
        note("PLAYING_CONFIRMED sesion=" + sess + " origen=" + origen);
        hideConnectingOverlay(sess, "FIRST_FRAME: " + origen);
        actions.setVisibility(View.GONE);
        externalButton.setVisibility(View.GONE);
        refreshVideoTrackSize();
        applyAspect();
        // Continuar viendo solo con el video visible; el badge de transmisión solo en vivo.
        applyStartPosition();
        if (osd != null) {
            osd.setTitle(title);
            osd.setBadge(live ? "EN VIVO" : "");
            osd.show();
        }
        // Removing the ticker before posting it keeps a single copy running, even if an earlier
        // one was still scheduled.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        enterImmersive();
        recoveringLive = false;
        // Elapsed time is measured from startedAt, not from preparedAt.
        report("ok", activeEngine() + " · VIDEO VISIBLE", System.currentTimeMillis() - startedAt);
        note("PLAYER_PLAYING sesion=" + sess + " motor=" + activeEngine());
    }

    /**
     * Can be called from any thread. finish() is posted to the UI thread, and the call does
     * nothing when no instance is registered.
     */
    public static void stopActive() {
        PlayerActivity a = ACTIVE;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() { try { a.finish(); } catch (Exception ignored) {} }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACTIVE = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stores the counter's value at creation time.
        renderGoneAtStart = MainActivity.RENDER_GONE_COUNT;
        Intent in = getIntent();
        String url = in == null ? null : in.getStringExtra(EXTRA_URL);
        String fuentes = in == null ? null : in.getStringExtra(EXTRA_SOURCES);
        title = in != null && in.getStringExtra(EXTRA_TITLE) != null ? in.getStringExtra(EXTRA_TITLE) : "";
        mediaKind = in != null && in.getStringExtra(EXTRA_MEDIA) != null ? in.getStringExtra(EXTRA_MEDIA) : "live";
        // The policy and the live flag both come from the "media" extra, which defaults to "live".
        policy = policyFor(mediaKind);
        live = policy == ContentPolicy.LIVE;
        note("PLAYER_POLICY policy=" + policy.name() + " media="
                + (mediaKind != null && !mediaKind.isEmpty() ? mediaKind : "(vacio)")
                + " primary=" + policy.primaryEngine() + " fallback=" + policy.fallbackEngine());
        contentId = in != null && in.getStringExtra(EXTRA_ID) != null ? in.getStringExtra(EXTRA_ID) : "";
        // Negative start_ms values are clamped to 0.
        startMs = in == null ? 0 : Math.max(0, in.getLongExtra(EXTRA_START_MS, 0));
        aspectMode = 0;
        // Resets the shared resume fields so a previous item's position is not reported for this
        // one.
        LAST_CONTENT_ID = contentId;
        LAST_POSITION_MS = 0;
        LAST_DURATION_MS = 0;
        buildUi();
        // Reads the static navigation values only for live content.
        channelIndex = live ? CHANNEL_INDEX : -1;
        channelCount = live ? CHANNEL_COUNT : 0;
        updateChannelNavigationState();
        // Tipos declarados: líneas paralelas a url y a cada línea de sources.
        String tipos = in == null ? null : in.getStringExtra(EXTRA_TYPES);
        if (tipos != null) {
            for (String t : tipos.split("\n")) declaredTypes.add(t.trim().toLowerCase(Locale.US));
        }
        // Example: url "a" with sources "a\n b\n\n" gives [a, b]. The repeat and the blank line
        // are skipped, each with its type.
        if (url != null && !url.isEmpty()) sources.add(url);
        if (fuentes != null)
            for (String s : fuentes.split("\n")) { s = s.trim(); if (!s.isEmpty() && !sources.contains(s)) sources.add(s); else if (sources.size() < declaredTypes.size()) declaredTypes.remove(sources.size()); }
        // With no source, fail() runs and the method returns before the watchdog, polling or
        // play() start.
        if (sources.isEmpty()) { fail("No se recibió una fuente de reproducción válida.", ""); return; }
        // El watchdog cubre toda la cadena de fuentes.
        handler.postDelayed(watchdog, sources.size() * 34300L + 4000L);
        // If scheduling throws, the cached VLC fields simply keep their defaults.
        try { vlcPoll.scheduleWithFixedDelay(pollTask, 250, 250, TimeUnit.MILLISECONDS); } catch (Throwable ignored) {}
        // The first playback attempt starts only after the UI, sources and timers exist.
        play();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        // Background colour of the root, shown wherever neither video nor overlay covers it.
        root.setBackgroundColor(BG);

        // The same params object is shared by the surface and the overlay.
        FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surface = new SurfaceView(this);
        surface.setLayoutParams(videoLp);
        root.addView(surface);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                requestGeometry("surfaceCreated");
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
                // The new surface size goes to the native output before geometry is recomputed.
                syncVlcWindow(w, hh);
                requestGeometry("surfaceChanged " + w + "x" + hh);
            }
            // Nothing happens when the surface is destroyed.
            @Override public void surfaceDestroyed(SurfaceHolder h) {}
        });

        // Cambio de viewport = cambio de geometría, no señal de primer frame.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int or, int ob) {
                int nw = r - l, nh = b - t;
                // Returns when the size is unchanged, so moves that keep the size do not trigger
                // geometry work.
                if (nw == or - ol && nh == ob - ot) return;
                requestGeometry("viewport " + nw + "x" + nh);
            }
        });

        connectingOverlay = new LinearLayout(this);
        connectingOverlay.setId(View.generateViewId());
        connectingOverlay.setOrientation(LinearLayout.VERTICAL);
        connectingOverlay.setGravity(Gravity.CENTER);
        connectingOverlay.setLayoutParams(videoLp);
        connectingOverlay.setPadding(48, 48, 48, 48);

        brandLabel = new TextView(this);
        brandLabel.setId(View.generateViewId());
        brandLabel.setText("BANEADOR TV");
        brandLabel.setTextColor(0xFF19C3D1);
        brandLabel.setGravity(Gravity.CENTER);
        brandLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        brandLabel.setPadding(0, 0, 0, 16);

        spinner = new ProgressBar(this);
        spinner.setId(View.generateViewId());

        message = new TextView(this);
        message.setId(View.generateViewId());
        message.setTextColor(0xFFFFFFFF);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        message.setPadding(0, 24, 0, 8);
        // The initial text is set here, before any source is tried.
        message.setText(connectingText());

        detail = new TextView(this);
        detail.setId(View.generateViewId());
        detail.setTextColor(0xFF9FB3C8);
        detail.setGravity(Gravity.CENTER);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        detail.setPadding(0, 0, 0, 16);

        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        // Hidden until an error shows it. onVideoConfirmed hides it again.
        actions.setVisibility(View.GONE);
        // Retry clears the error and restarts the current attempt with play(), while the
        // next-source button advances with next().
        retryButton = actionButton("REINTENTAR", new View.OnClickListener() {
            @Override public void onClick(View v) { hideError(); play(); }
        });
        nextButton = actionButton("OTRA FUENTE", new View.OnClickListener() {
            @Override public void onClick(View v) { hideError(); next(); }
        });
        diagnoseButton = actionButton("DIAGNÓSTICO", new View.OnClickListener() {
            @Override public void onClick(View v) { toggleDiagnostic(); }
        });
        externalButton = actionButton("PROBAR EN REPRODUCTOR EXTERNO", new View.OnClickListener() {
            @Override public void onClick(View v) { openExternal(); }
        });
        // Starts hidden even when the actions row becomes visible.
        externalButton.setVisibility(View.GONE);
        closeButton = actionButton("VOLVER", new View.OnClickListener() {
            @Override public void onClick(View v) { leave(); }
        });
        actions.addView(retryButton);
        actions.addView(nextButton);
        actions.addView(externalButton);
        actions.addView(diagnoseButton);
        actions.addView(closeButton);

        diagnosticView = new TextView(this);
        diagnosticView.setTextColor(0xFF8FA6BC);
        diagnosticView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        diagnosticScroll = new ScrollView(this);
        diagnosticScroll.addView(diagnosticView);
        diagnosticScroll.setVisibility(View.GONE);

        connectingOverlay.addView(brandLabel);
        connectingOverlay.addView(spinner);
        connectingOverlay.addView(message);
        connectingOverlay.addView(detail);
        connectingOverlay.addView(actions);
        connectingOverlay.addView(diagnosticScroll);
        root.addView(connectingOverlay);

        // Set before the OSD is constructed, so the new OSD uses this media's accent.
        PlayerOsd.ACCENT = accentForMedia(mediaKind);
        osd = new PlayerOsd(this, live, osdListener);
        osd.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        osd.setTitle(title);
        // The OSD and the local flag start from the same static FAV_ON value.
        osd.setFavorite(FAV_ON);
        favorite = FAV_ON;
        root.addView(osd);
        setContentView(root);
        enterImmersive();
    }

    /**
     * Wrapped in a catch-all, so a failure leaves the window as it was.
     */
    private void enterImmersive() {
        // Pantalla completa inmersiva (sticky): oculta barras de estado y navegación.
        try { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); } catch (Throwable ignored) {}
    }

    /**
     * Trims and lower-cases the value. Example: " VOD " becomes MOVIE. null, empty or unknown
     * values become LIVE.
     */
    private static ContentPolicy policyFor(String media) {
        String m = media == null ? "" : media.trim().toLowerCase(Locale.US);
        if ("movie".equals(m) || "vod".equals(m)) return ContentPolicy.MOVIE;
        if ("series".equals(m)) return ContentPolicy.SERIES;
        if ("radio".equals(m)) return ContentPolicy.RADIO;
        return ContentPolicy.LIVE;
    }

    /**
     * Checks run in order on the raw lower-cased string. Example: "kids_series" matches the kids
     * branch first, and "seriestv" matches the series branch before the tv one.
     */
    private static int accentForMedia(String media) {
        String m = media == null ? "" : media.toLowerCase(Locale.US);
        if (m.contains("kids") || m.contains("infantil")) return 0xFFFACC15;
        if (m.contains("anime")) return 0xFFA855F7;
        if (m.contains("serie")) return 0xFF38BDF8;
        if (m.contains("vod") || m.contains("movie") || m.contains("pelicul")) return 0xFF22C55E;
        if (m.contains("live") || m.contains("tv")) return 0xFFEF4444;
        return 0xFF19C3D1;
    }

    /**
     * VLC wins whenever both engine references are set.
     */
    private String activeEngine() {
        return vlcPlayer != null ? "libvlc" : player != null ? "media3" : "ninguno";
    }

    /**
     * Live content is never seekable. VLC relies on the cached mirror, and both engines also
     * require a positive duration.
     */
    private boolean engineSeekable() {
        if (live) return false;
        try {
            if (vlcHandle != null) return cachedSeekable && cachedDurationMs > 0;
            if (player != null) return player.isCurrentMediaItemSeekable() && player.getDuration() > 0;
        } catch (Throwable ignored) {}
        return false;
    }

    private void seekTo(long target, long duration) {
        if (live) return;
        // Clamps to at least 0, then to one second before the end. Example: target 7,200,000 with
        // duration 7,000,000 gives 6,999,000.
        long clampedTarget = Math.max(0L, target);
        if (duration > 0) clampedTarget = Math.min(clampedTarget, duration - 1000L);
        long started = SystemClock.elapsedRealtime();
        note("PLAYER_SEEK_COMMIT id=" + contentId + " desde=" + seekFrom / 1000L + "s a=" + clampedTarget / 1000L
                + "s motor=" + activeEngine());
        // The duration fallback applies after the clamp, so it only affects the stored values.
        if (duration <= 0) duration = vlcHandle != null ? cachedDurationMs : LAST_DURATION_MS;
        if (vlcHandle != null) {
            if (!cachedSeekable) {
                note("PLAYER_SEEK_RESULT id=" + contentId + " ignorado: medio no seekable");
                return;
            }
            // Position, the shared fields and the OSD update immediately, before the native seek
            // runs on the worker.
            cachedPositionMs = clampedTarget;
            LAST_POSITION_MS = clampedTarget;
            LAST_DURATION_MS = duration <= 0 ? LAST_DURATION_MS : duration;
            LAST_CONTENT_ID = contentId;
            startApplied = true;
            if (osd != null) osd.setProgress(LAST_POSITION_MS, LAST_DURATION_MS);
            // The current handle is captured, so the task can detect that it was replaced before
            // it ran.
            VlcHandle handle = vlcHandle;
            long finalTarget = clampedTarget;
            // El seek nativo corre en el worker vlc-poll, fuera del hilo de UI.
            vlcSubmit("seekTo", new Runnable() {
                @Override public void run() {
                    long result = finalTarget;
                    synchronized (handle.lock) {
                        if (handle.released || handle != vlcHandle) return;
                        try {
                            handle.mp.setTime(finalTarget);
                            // Reads the time back. A read that fails or returns 0 leaves
                            // cachedPositionMs at the requested target.
                            result = Math.max(0L, handle.mp.getTime());
                        } catch (Throwable ignored) {}
                    }
                    if (result > 0) cachedPositionMs = result;
                    note("PLAYER_SEEK_RESULT id=" + contentId + " resultante=" + cachedPositionMs / 1000L
                            + "s duracion=" + cachedDurationMs / 1000L + "s motor=libvlc hilo=vlc-poll respuesta="
                            + (SystemClock.elapsedRealtime() - started) + "ms total="
                            + (SystemClock.elapsedRealtime() - (seekStartedAt > 0 ? seekStartedAt : started)) + "ms");
                }
            });
            return;
        }
        long result;
        try {
            if (player == null) return;
            player.seekTo(clampedTarget);
            long pos = Math.max(0L, player.getCurrentPosition());
            // If Media3 reports 0 right after the request, the requested target is stored instead.
            result = pos > 0 ? pos : clampedTarget;
        } catch (Throwable e) {
            note("PLAYER_SEEK_RESULT id=" + contentId + " error=" + e.getClass().getSimpleName());
            return;
        }
        LAST_POSITION_MS = result;
        LAST_DURATION_MS = duration <= 0 ? LAST_DURATION_MS : duration;
        LAST_CONTENT_ID = contentId;
        startApplied = true;
        if (osd != null) osd.setProgress(LAST_POSITION_MS, LAST_DURATION_MS);
        note("PLAYER_SEEK_RESULT id=" + contentId + " resultante=" + LAST_POSITION_MS / 1000L + "s duracion="
                + LAST_DURATION_MS / 1000L + "s motor=media3 seekable=true respuesta="
                + (SystemClock.elapsedRealtime() - started) + "ms");
    }

    private void applyStartPosition() {
        // Skipped for live content and for offsets under 3 s. Example: startMs 2500 is ignored,
        // while 3000 is applied.
        if (startApplied || live || startMs < 3000L) return;
        // Marked before submitting, so a second call cannot queue the jump again.
        startApplied = true;
        long resume = startMs;
        if (vlcHandle != null) {
            VlcHandle handle = vlcHandle;
            vlcSubmit("applyStartPosition", new Runnable() {
                @Override public void run() {
                    synchronized (handle.lock) {
                        if (handle.released || handle != vlcHandle) return;
                        try { handle.mp.setTime(resume); } catch (Throwable ignored) {}
                    }
                    note("CONTINUAR VIENDO · reanudado en " + resume / 1000L + " s (vlc-poll)");
                }
            });
            return;
        }
        try {
            if (player != null) player.seekTo(resume);
            note("CONTINUAR VIENDO · reanudado en " + resume / 1000L + " s");
        } catch (Throwable e) {
            note("CONTINUAR VIENDO no aplicable: " + e.getClass().getSimpleName());
        }
    }

    private void togglePlay() {
        if (live) return;
        if (vlcHandle != null) {
            // The cached flag and the OSD flip at once. The native play or pause happens later on
            // the worker.
            boolean playNow = !cachedPlaying;
            cachedPlaying = playNow;
            if (osd != null) osd.setPlaying(playNow);
            VlcHandle handle = vlcHandle;
            vlcSubmit("togglePlay", new Runnable() {
                @Override public void run() {
                    synchronized (handle.lock) {
                        if (handle.released || handle != vlcHandle) return;
                        try {
                            if (playNow) handle.mp.play(); else handle.mp.pause();
                        } catch (Throwable ignored) {}
                    }
                }
            });
        } else if (player != null) {
            // Media3 toggles play-when-ready directly and reads the result back for the OSD.
            player.setPlayWhenReady(!player.getPlayWhenReady());
            osd.setPlaying(player.getPlayWhenReady());
        }
    }

    private void seekBy(long deltaMs) {
        if (live) return;
        if (vlcHandle != null) {
            // The VLC path goes through seekTo with the cached values. Example: position 50,000
            // with delta -60,000 gives target 0.
            long dur = Math.max(0L, cachedDurationMs);
            long target = Math.max(0L, cachedPositionMs + deltaMs);
            seekTo(dur > 0 ? Math.min(target, dur - 1000L) : target, dur);
        } else if (player != null) {
            // The Media3 path only clamps at 0 and leaves LAST_POSITION_MS and startApplied
            // untouched.
            player.seekTo(Math.max(0L, player.getCurrentPosition() + deltaMs));
        }
    }

    private boolean navigationKnown() {
        // True only when live navigation data was supplied: a non-negative index and a positive
        // count.
        return channelIndex >= 0 && channelCount > 0;
    }

    private boolean hasPreviousChannel() {
        // Example: index 0 of 5 has no previous channel.
        return navigationKnown() && channelIndex > 0;
    }

    /**
     * La UI entrega el canal resuelto; se aplica en el handler principal.
     * Si no hay reproductor activo, solo se guardan índice y total.
     */
    public static void deliverChannel(final String url, final String allSources, final String types,
                                      final String title, final String id, final int index, final int count) {
        // ACTIVE is read once, so the posted runnable targets the same instance even if ACTIVE is
        // reassigned afterwards.
        final PlayerActivity a = ACTIVE;
        // Index and count are published before the null check, so they are kept even when no
        // player is open.
        CHANNEL_INDEX = index;
        CHANNEL_COUNT = count;
        if (a == null) return;
        // Posting moves the work onto the main looper. By the time it runs, playChannelAtIndex
        // itself rejects the channel if the player is no longer live or is exiting.
        a.handler.post(new Runnable() { public void run() { a.playChannelAtIndex(url, allSources, types, title, id, index, count); } });
    }

    /**
     * The UI calls this when it could not resolve the neighbour. On the main thread it cancels the
     * zapGuard timeout and clears zapInFlight, so the next arrow press is accepted again.
     */
    public static void deliverChannelFailure() {
        final PlayerActivity activity = ACTIVE;
        if (activity == null) return;
        activity.handler.post(new Runnable() {
            @Override public void run() {
                activity.handler.removeCallbacks(activity.zapGuard);
                activity.zapInFlight = false;
                if (activity.osd != null) activity.osd.setBadge("No fue posible cambiar de canal");
                activity.note("ZAP_FALLO_RESOLUCION: la interfaz no obtuvo la fuente del canal");
            }
        });
    }

    /** ¿Hay un canal siguiente dentro de la lista global? */
    private boolean hasNextChannel() { return navigationKnown() && channelIndex < channelCount - 1; }

    /** Publica en el OSD qué flechas de cambio de canal están disponibles. */
    private void updateChannelNavigationState() {
        // Nothing is published for non-live content or before the OSD exists.
        if (!live || osd == null) return;
        final boolean previous = hasPreviousChannel();
        final boolean next = hasNextChannel();
        osd.setZapAvailability(previous, next);
        note("ZAP_NAV indice=" + channelIndex + " total=" + channelCount + " anterior=" + previous + " siguiente=" + next);
    }

    /**
     * Checks run in a fixed order: live, then bridge and known position, then range, then one
     * request at a time. Only when all pass is the 15 s zapGuard armed and the bridge asked.
     */
    private void zap(int direction) {
        if (!live) return;
        final ZapBridge bridge = ZAP_BRIDGE;
        // Sin puente o sin posición conocida no se puede cambiar de canal.
        if (bridge == null || !navigationKnown()) {
            if (osd != null) osd.setBadge("Cambio de canal no disponible aquí");
            note("ZAP_SIN_NAVEGACION dirección=" + direction + " puente=" + (bridge != null) + " indice=" + channelIndex + " total=" + channelCount);
            return;
        }
        // Example: index 4 of 5 with direction +1 gives 4 < 4, which is false, so the "last
        // channel" badge is shown and no request is made.
        if (direction > 0 ? !hasNextChannel() : !hasPreviousChannel()) {
            osd.setBadge(direction > 0 ? "Es el último canal de la lista" : "Es el primer canal de la lista");
            note("ZAP_BLOQUEADO dirección=" + direction + " indice=" + channelIndex + " total=" + channelCount);
            return;
        }
        if (zapInFlight) { note("ZAP_IGNORADO (cambio de canal en curso)"); return; } // una petición a la vez
        zapInFlight = true;
        // Any earlier guard is removed before re-arming, so at most one 15000 ms timeout is ever
        // pending.
        handler.removeCallbacks(zapGuard); handler.postDelayed(zapGuard, 15000);
        osd.setBadge(direction > 0 ? "EN VIVO · siguiente canal" : "EN VIVO · canal anterior");
        note("ZAP en curso dirección=" + direction + " indice=" + channelIndex + " total=" + channelCount + " (cambio dentro del reproductor)");
        bridge.requestZap(direction); // la UI resuelve URL del vecino y llama deliverChannel
    }

    /** Aplica el canal entregado por la UI; corre en el handler principal. */
    private void playChannelAtIndex(final String url, final String allSources, final String types, final String title,
                                    final String id, final int index, final int count) {
        // The guard is cleared before any validation, so even a rejected delivery ends the pending
        // zap.
        handler.removeCallbacks(zapGuard); zapInFlight = false;
        if (!live || exiting.get()) return; // no es en vivo o está saliendo: no se toca nada
        if (url == null || url.trim().isEmpty()) { if (osd != null) osd.setBadge("No fue posible cambiar de canal"); return; }
        // Example: index 5 with count 5 fails index >= count and is rejected.
        if (index < 0 || count <= 0 || index >= count) { if (osd != null) osd.setBadge("No hay más canales en esta lista"); note("ZAP_LIMITE indice=" + index + " total=" + count); return; }
        // The retry counter and recovery flag are reset so the new channel starts with a fresh
        // budget.
        channelIndex = index; channelCount = count; liveRetries = 0; recoveringLive = false;
        this.title = title == null ? "" : title; contentId = id == null ? "" : id; LAST_CONTENT_ID = contentId;
        // Setting index to 0 makes playback start at the first source of the new list.
        LAST_POSITION_MS = 0; LAST_DURATION_MS = 0; startMs = 0; sources.clear(); declaredTypes.clear(); this.index = 0;
        // Types are trimmed and lowercased; their lines follow url and then each line of allSources.
        if (types != null) for (String type : types.split("\n")) declaredTypes.add(type.trim().toLowerCase(Locale.US));
        sources.add(url.trim());
        // Alternatives arrive newline-separated and are trimmed, blanks dropped and duplicates
        // skipped in order, each with its type. Example: url "a" with allSources "a\nb\n\nb" gives [a, b].
        if (allSources != null) for (String source : allSources.split("\n")) {
            String value = source.trim(); if (!value.isEmpty() && !sources.contains(value)) sources.add(value);
            else if (sources.size() < declaredTypes.size()) declaredTypes.remove(sources.size());
        }
        osd.setTitle(this.title); osd.setEpg(""); favorite = FAV_ON; osd.setFavorite(FAV_ON); updateChannelNavigationState();
        actions.setVisibility(View.GONE); diagnosticScroll.setVisibility(View.GONE);
        // The watchdog deadline grows with the number of sources. Example: 3 sources give 3 ×
        // 34300 + 4000 = 106900 ms.
        handler.removeCallbacks(watchdog); handler.postDelayed(watchdog, sources.size() * 34300L + 4000L);
        note("ZAP_CANAL_CAMBIADO indice=" + channelIndex + "/" + channelCount + " fuentes=" + sources.size() + " titulo=" + this.title);
        // play runs last, after title, sources and navigation state are all replaced.
        play();
    }

    private void cycleAspect() {
        // The mode wraps from 3 back to 0.
        aspectMode = (aspectMode + 1) % ASPECT_LABELS.length;
        applyAspect();
        osd.setBadge((live ? "EN VIVO · " : "") + "Aspecto: " + ASPECT_LABELS[aspectMode]);
        note("ASPECTO=" + ASPECT_LABELS[aspectMode] + " motor=" + engine);
    }

    /**
     * Applies the sample aspect ratio to the width only. Example: 720x576 with SAR 16/15 displays
     * as 768x576. A non-positive ratio counts as 1.
     */
    private float displayVideoWidth() { return videoW <= 0 ? 0f : videoW * (pixelRatio > 0f ? pixelRatio : 1f); }
    private float displayVideoHeight() { return videoH <= 0 ? 0f : videoH; }

    /** Clasifica la calidad según las dimensiones del vídeo. */
    private String detectedQualityTier() {
        // Live dimensions are preferred, with the cached snapshot as the fallback.
        int stableHeight = videoH > 0 ? videoH : cachedVideoH;
        int stableWidth = videoW > 0 ? videoW : cachedVideoW;
        int max = Math.max(stableWidth, stableHeight);
        int min = Math.min(stableWidth, stableHeight);
        // Using max and min makes the tiers independent of orientation. Examples: 1280x720 gives
        // HD, a portrait 1080x1920 gives FHD, and 0x0 gives DESCONOCIDA.
        if (max >= 3840 || min >= 2160) return "UHD/4K";
        if (max >= 1920 || min >= 1080) return "FHD";
        if (max >= 1280 || min >= 720) return "HD";
        if (max > 0 && min > 0) return "SD";
        return "DESCONOCIDA";
    }

    /** Deshace transformaciones heredadas antes de medir. */
    private void resetVideoTransform() {
        if (surface == null) return;
        surface.setScaleX(1f); surface.setScaleY(1f);
        surface.setTranslationX(0f); surface.setTranslationY(0f);
        // Pivots are re-centred on the current size so later scaling grows from the middle.
        surface.setPivotX(surface.getWidth() / 2f); surface.setPivotY(surface.getHeight() / 2f);
        surface.setRotation(0f);
        FrameLayout.LayoutParams reset = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Restores a full-parent layout before applyAspect measures and assigns the final size.
        reset.gravity = Gravity.CENTER; surface.setLayoutParams(reset);
        // VLC conserva setAspectRatio/setScale como estado del vout; se reinician aquí.
        final VlcHandle h = vlcHandle;
        // The native reset runs through vlcSubmit and does nothing if the handle was released or
        // replaced in the meantime.
        if (h != null) vlcSubmit("resetVideoTransform", new Runnable() { public void run() {
            synchronized (h.lock) { if (h.released || h != vlcHandle) return;
                try { h.mp.setAspectRatio(null); h.mp.setScale(0f); } catch (Throwable ignored) {} }
        }});
    }

    private int viewportWidth() {
        if (surface == null) return 0;
        ViewParent parent = surface.getParent();
        // The parent's size is preferred because applyAspect resizes the surface itself, so the
        // surface's own width reflects the previous mode, not the available area.
        int width = parent instanceof ViewGroup ? ((ViewGroup) parent).getWidth() : 0;
        if (width <= 0) width = surface.getWidth(); // respaldo, nunca fuente de verdad del layout
        return width;
    }

    private int viewportHeight() {
        if (surface == null) return 0;
        ViewParent parent = surface.getParent();
        int height = parent instanceof ViewGroup ? ((ViewGroup) parent).getHeight() : 0;
        if (height <= 0) height = surface.getHeight();
        return height;
    }

    /**
     * FIT: escala uniforme hasta que vídeo completo quepa dentro del viewport usable;
     * cambios de resolución, rotación y panel se recalculan desde el viewport vivo.
     * Además fija la ventana del vout VLC con el tamaño calculado.
     */
    private void applyAspect() {
        try {
            resetVideoTransform();
            int vw = viewportWidth(), vh = viewportHeight();
            // The snapshot is pulled only while no display dimensions exist yet.
            if (displayVideoWidth() <= 0f || displayVideoHeight() <= 0f) refreshVideoTrackSize();
            float dvw = displayVideoWidth(), dvh = displayVideoHeight();
            // An unmeasured viewport schedules a retry. Missing video dimensions only log and
            // wait, with no retry scheduled.
            if (vw <= 0 || vh <= 0) {
                logGeometry(1f, "viewport aún sin medir"); scheduleGeometryRetry("viewport sin medir"); return;
            }
            if (dvw <= 0f || dvh <= 0f) { logGeometry(1f, "vídeo sin dimensiones"); return; }
            // A successful measurement restores the full retry budget for later passes.
            geometryRetries = 0;
            // Example: viewport 1920x1080 and display 768x576 give fit = min(2.5, 1.875) = 1.875,
            // so 1440x1080. Llenar uses max 2.5 for 1920x1440, Zoom uses 2.875 for 2208x1656, and
            // Original uses min(1, 1.875) = 1 for 768x576.
            float fit = Math.min((float) vw / dvw, (float) vh / dvh);
            float mult = Math.max((float) vw / dvw, (float) vh / dvh);
            if (aspectMode == 1) mult = mult;                 // crop: mayor escala sin deformar
            else if (aspectMode == 2) { /* zoom extra */ mult *= 1.15f; }
            else if (aspectMode == 3) mult = Math.min(1f, fit); // Original: 1:1, sin reescalar
            else mult = fit;                                   // Ajustar: todo el cuadro visible
            if (mult <= 0) mult = fit;
            // Rounding is floored at 1 px so the layout never gets a zero size.
            int tw = Math.max(1, Math.round(dvw * mult)), th = Math.max(1, Math.round(dvh * mult));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tw, th);
            lp.gravity = Gravity.CENTER;
            surface.setLayoutParams(lp);
            geometryW = tw; geometryH = th;
            // VLC's window is given the same size as the view, so both layers agree.
            syncVlcWindow(tw, th);
            logGeometry(mult, ASPECT_LABELS[aspectMode] + " · calidad=" + detectedQualityTier());
        } catch (Throwable e) { note("ASPECTO no aplicable: " + e.getClass().getSimpleName()); }
    }

    private void syncVlcWindow(final int width, final int height) {
        final VlcHandle h = vlcHandle;
        // Nothing happens without a handle or with a non-positive size.
        if (h == null || width <= 0 || height <= 0) return;
        vlcSubmit("syncVlcWindow", new Runnable() { public void run() {
            synchronized (h.lock) { if (h.released || h != vlcHandle) return;
                try {
                    // Clearing aspect and scale makes VLC fill the window size rather than apply
                    // its own ratio.
                    h.mp.setAspectRatio(null);
                    h.mp.setScale(0f);
                    h.mp.getVLCVout().setWindowSize(width, height);
                } catch (Throwable ignored) {}
            }
        }});
    }

    private void requestGeometry(String reason) {
        // An explicit request restores the full retry budget and runs 250 ms later.
        geometryRetries = 0;
        handler.removeCallbacks(geometryPass);
        handler.postDelayed(geometryPass, GEOMETRY_RETRY_MS);
        note("GEOMETRIA recalculo solicitado · " + reason);
    }

    private void scheduleGeometryRetry(String reason) {
        // Eight retries at 250 ms give up after about 2 s, until the next requestGeometry.
        if (geometryRetries >= GEOMETRY_MAX_RETRIES) return; // sin bucle agresivo si el WM no entrega viewport
        geometryRetries++;
        handler.removeCallbacks(geometryPass);
        handler.postDelayed(geometryPass, GEOMETRY_RETRY_MS);
        note("GEOMETRIA reintento " + geometryRetries + "/" + GEOMETRY_MAX_RETRIES + " · " + reason);
    }

    /**
     * Returns true only when dimensions or SAR changed. With no handle, or a snapshot that is not
     * positive, it returns false and leaves the current values untouched. SAR differences below
     * 0.001 do not count as a change.
     */
    private boolean refreshVideoTrackSize() {
        final VlcHandle h = vlcHandle;
        if (h == null) return false;
        int w = cachedVideoW, ht = cachedVideoH;
        float sar = cachedSar > 0f ? cachedSar : 1f;
        if (w <= 0 || ht <= 0) return false;             // sin snapshot fiable: no corre la geometría
        boolean changed = w != videoW || ht != videoH || Math.abs(sar - pixelRatio) > 0.001f;
        videoW = w; videoH = ht; pixelRatio = sar;
        if (changed) resolution = videoW + "x" + videoH;
        return changed;
    }

    private void logGeometry(float scale, String reason) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String signature = "PLAYER_GEOMETRY motor=" + engine + " device=" + Build.MANUFACTURER + "/" + Build.MODEL
                + " tv=" + isTvDevice() + " orientacion=" + (landscape ? "landscape" : "portrait")
                + " viewport=" + viewportWidth() + "x" + viewportHeight()
                + " surface=" + (surface == null ? 0 : surface.getWidth()) + "x" + (surface == null ? 0 : surface.getHeight())
                + " video=" + videoW + "x" + videoH + " sar=" + pixelRatio
                + " dar=" + (videoH > 0 ? displayVideoWidth() / displayVideoHeight() : 0f)
                + " modo=" + ASPECT_LABELS[aspectMode] + " scale=" + scale + " · " + reason;
        long now = SystemClock.elapsedRealtime();
        // Identical lines within 5000 ms are dropped. Any differing value logs immediately.
        if (signature.equals(lastGeometrySignature) && now - lastGeometryLogAt < 5000) return;
        lastGeometrySignature = signature; lastGeometryLogAt = now;
        note(signature);
    }

    private boolean isTvDevice() {
        try {
            UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Any failure counts as not a TV.
            return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Throwable ignored) { return false; }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The transform is reset at once, and the new layout is measured 250 ms later through
        // requestGeometry.
        resetVideoTransform();
        enterImmersive();
        requestGeometry("onConfigurationChanged");
    }

    private void changeVolume(int dir) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // Flags of 0 adjust the music stream without requesting the system volume UI.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: current 8 of max 15 gives round(53.3) = 53%.
            osd.setBadge("Volumen " + (max > 0 ? Math.round(cur * 100f / max) : cur) + "%");
        } catch (Throwable ignored) {}
    }

    private void changeBrightness(int dir) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The first call seeds from the window attribute, or from 0.7 when that is negative.
            // Each step is 0.1, clamped to 0.05..1. Example: the first "up" gives 0.8, shown as
            // "Brillo 80%".
            if (brightness < 0) brightness = lp.screenBrightness >= 0 ? lp.screenBrightness : 0.7f;
            brightness = Math.max(0.05f, Math.min(1f, brightness + (dir > 0 ? 0.1f : -0.1f)));
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
            osd.setBadge("Brillo " + Math.round(brightness * 100) + "%");
        } catch (Throwable ignored) {}
    }

    private void cycleAudioTrack() {
        final VlcHandle h = vlcHandle;
        // A null handle means there is no VLC player to switch tracks on.
        if (h == null) { osd.setBadge("Pistas de audio no disponibles en este motor"); return; }
        // el snapshot de pistas lo llena el vlc-poll; aquí solo se avanza el cursor de ciclado
        final MediaPlayer.TrackDescription[] tracks = cachedAudioTracks;
        if (tracks == null || tracks.length == 0) { osd.setBadge("El proveedor no informó pistas de audio"); return; }
        // Example: with 3 tracks, successive presses select 1, 2, 0.
        audioTrackCursor = (audioTrackCursor + 1) % tracks.length;
        final int trackIndex = audioTrackCursor;
        osd.setBadge("Audio: " + tracks[trackIndex].name);
        // The badge is shown before the native call. A failure reports through postBadge and skips
        // the log line.
        vlcSubmit("setAudioTrack", new Runnable() { public void run() {
            synchronized (h.lock) { if (h.released || h != vlcHandle) return;
                try { h.mp.setAudioTrack(tracks[trackIndex].id); }
                catch (Throwable ignored) { postBadge("No fue posible cambiar la pista de audio"); return; }
            }
            note("AUDIO TRACK=" + tracks[trackIndex].name + " (aplicado en vlc-poll)");
        }});
    }

    private void cycleSubtitleTrack() {
        final VlcHandle h = vlcHandle;
        if (h == null) { osd.setBadge("Subtítulos no disponibles en este motor"); return; }
        // el snapshot de pistas lo llena el vlc-poll; aquí solo se avanza el cursor de ciclado
        final MediaPlayer.TrackDescription[] tracks = cachedSpuTracks;
        if (tracks == null || tracks.length == 0) { osd.setBadge("Este contenido no trae subtítulos"); return; }
        // Same cycling as audio. Example: 2 subtitle tracks alternate 1, 0.
        subtitleTrackCursor = (subtitleTrackCursor + 1) % tracks.length;
        final int trackIndex = subtitleTrackCursor;
        osd.setBadge("Subtítulos: " + tracks[trackIndex].name);
        vlcSubmit("setSpuTrack", new Runnable() { public void run() {
            synchronized (h.lock) { if (h.released || h != vlcHandle) return;
                try { h.mp.setSpuTrack(tracks[trackIndex].id); }
                catch (Throwable ignored) { postBadge("No fue posible cambiar los subtítulos"); return; }
            }
            note("SUBTITLE TRACK=" + tracks[trackIndex].name + " (aplicado en vlc-poll)");
        }});
    }

    private void toggleFavorite() {
        favorite = !favorite;
        FAV_ON = favorite; // estado heredado por el siguiente canal (live)
        osd.setFavorite(favorite);
        // persistir vía endpoint
        final String base = FAV_URL;
        // The action is appended with "?" or "&" depending on whether base already has a query.
        // Example: base "…?id=7" becomes "…?id=7&action=add". The POST runs on its own thread and
        // its result is not checked.
        if (base != null && !base.isEmpty()) { final boolean on = favorite; new Thread(new Runnable() { public void run() {
            Net.http(base + (base.contains("?") ? "&" : "?") + "action=" + (on ? "add" : "remove"), Net.UA, "POST", 8000);
        }}).start();
            // The change is logged only when an endpoint is configured.
            note("FAVORITO=" + favorite);
        }
    }

    /**
     * Returns an upper-case, focusable button sized to its content, so it can be placed in a
     * LinearLayout row and reached with key navigation.
     */
    private Button actionButton(String text, View.OnClickListener onClickListener) {
        Button actionButton = new Button(this);
        actionButton.setText(text);
        actionButton.setAllCaps(true);
        actionButton.setFocusable(true);
        actionButton.setOnClickListener(onClickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LinearLayout.LayoutParams.setMargins takes pixels, so the 12-unit gaps do not scale with
        // screen density.
        lp.setMargins(12, 0, 12, 0);
        actionButton.setLayoutParams(lp);
        return actionButton;
    }

    private void createPlayer() {
        // Sesión capturada al construir: los callbacks de una sesión anterior
        // se descartan.
        final int session = playerSession;
        // The default selector picks tracks without any constraints set here.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

        // Arguments are min buffer, max buffer, buffer needed to start, and buffer needed to
        // resume after a rebuffer. Live: keeps 4 to 20 s, starts at 0.8 s, resumes at 1.5 s; on
        // demand: 15 to 50 s, 1.2 s, 3 s. Both sets keep each start threshold below the minimum
        // buffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        live ? 4000 : 15000,
                        live ? 20000 : 50000,
                        live ? 800 : 1200,
                        live ? 1500 : 3000)
                .build();

        // Si un decodificador no se inicializa, se prueba el siguiente disponible.
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setEnableDecoderFallback(true);

        // Overwrites the player field; the session captured above ties every listener below to
        // this instance.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        media3OwnerSession = session;
        // The counter is only raised here; a value above one is logged as a breach and the build
        // still continues.
        int engines = activeEngines.incrementAndGet();
        if (engines > 1) {
            note("PLAYER_ENGINE_INVARIANT_BREACH motores=" + engines
                    + " nuevo=media3 sesion=" + session);
        }
        // Counts every instance built by this activity, so the first one is labelled apart from
        // later replacements.
        playersCreated++;
        note((playersCreated == 1 ? "PLAYER CREATED" : "NEXT PLAYER CREATED")
                + " · instancia #" + playersCreated + " (una sola activa)");

        // Logs Media3's own event stream to logcat alongside the trace kept here.
        player.addAnalyticsListener(new EventLogger());
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadError(
                    EventTime eventTime,
                    LoadEventInfo loadEventInfo,
                    MediaLoadData mediaLoadData,
                    IOException error,
                    boolean wasCanceled) {
                // Response headers are read before the line is composed so whatever they record is
                // current for it.
                readResponseHeaders(loadEventInfo);
                // The detail combines the exception's simple class name, its sanitized message if
                // any, the cancel flag and httpDetail's output.
                loadEvent("onLoadError", loadEventInfo, mediaLoadData,
                        error.getClass().getSimpleName()
                                + (error.getMessage() == null ? "" : ": "
                                + Net.sanitize(error.getMessage()))
                                + " · cancelado=" + wasCanceled
                                + httpDetail(error));
                maybeInvalidIptvResponse();
            }

            @Override
            public void onLoadCompleted(
                    EventTime eventTime,
                    LoadEventInfo loadEventInfo,
                    MediaLoadData mediaLoadData) {
                readResponseHeaders(loadEventInfo);
                loadEvent("onLoadCompleted", loadEventInfo, mediaLoadData,
                        loadEventInfo.bytesLoaded + " bytes en "
                                + loadEventInfo.loadDurationMs
                                + " ms · content-type=" + contentTypeSeen);
                // Runs after every completed load, with the headers of that load already read.
                maybeInvalidIptvResponse();
            }

            @Override
            public void onLoadCanceled(
                    EventTime eventTime,
                    LoadEventInfo loadEventInfo,
                    MediaLoadData mediaLoadData) {
                // Unlike the error and completion callbacks, a cancelled load does not read
                // response headers.
                loadEvent("onLoadCanceled", loadEventInfo, mediaLoadData,
                        "carga cancelada");
            }

            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output,
                                             long renderTimeUs) {
                // Drops the event if the activity is leaving or this listener belongs to an older
                // player session.
                if (exiting.get() || session != playerSession) {
                    note("PLAYER_CALLBACK_DISCARDED Media3 onRenderedFirstFrame"
                            + " sesion=" + session);
                    return;
                }
                // Recomputed on every first-frame event of this session; with preparedAt 1000 and
                // the clock at 1850 it becomes 850.
                firstFrameAtMs = preparedAt > 0
                        ? (System.currentTimeMillis() - preparedAt) : -1;
                // Only the first rendered frame since startedAt is kept here, whereas
                // firstFrameAtMs follows the latest one.
                if (firstFrameMs < 0) {
                    firstFrameMs = System.currentTimeMillis() - startedAt;
                }
                confirmPlaybackIfVisible(session, "Media3 onRenderedFirstFrame");
            }
        });

        // Attaching the view here makes this player render into the activity's shared SurfaceView.
        player.setVideoSurfaceView(surface);
        // The generation counter is incremented while this trace string is built, so it rises by
        // one per attach.
        note("PLAYER_SURFACE_ATTACH motor=media3 sesion=" + session
                + " owner=" + media3OwnerSession
                + " generacion=" + surfaceGeneration.incrementAndGet()
                + " valido=" + surface.getHolder().getSurface().isValid());

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Same guard as the first-frame callback: state changes from an older session or
                // after exit are only logged.
                if (exiting.get() || session != playerSession) {
                    note("PLAYER_CALLBACK_DISCARDED Media3 estado=" + state
                            + " sesion=" + session);
                    return;
                }
                note("Media3 " + stateName(state));
                String hora = nowStamp();
                if (state == Player.STATE_IDLE) tIdle = "sí (" + hora + ")";
                if (state == Player.STATE_BUFFERING) tBuffering = "sí (" + hora + ")";
                if (state == Player.STATE_ENDED) tEnded = "sí (" + hora + ")";
                if (state == Player.STATE_READY) {
                    tReady = "sí (" + hora + ")";
                    // Overwritten on each READY, including after a rebuffer, so it measures from
                    // prepare() to the latest READY.
                    readyMs = preparedAt > 0
                            ? (System.currentTimeMillis() - preparedAt) : -1;
                    note("STATE_READY en " + readyMs + " ms desde prepare()");
                    noteEnginePlaying(session, "Media3 STATE_READY");
                    // Called with 0 each time the player reaches READY in the current session.
                    armStateWatch(0);
                } else if (state == Player.STATE_ENDED) {
                    note("Media3 STATE_ENDED");
                    // A live stream ending while visible is recovered; on-demand content, or live
                    // content while not visible, leaves the player.
                    if (live && videoVisible) {
                        recoverLive("Media3 STATE_ENDED");
                    } else {
                        exitPlayerSafely("fin de contenido (Media3 STATE_ENDED)");
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                resolution = videoSize.width + "x" + videoSize.height;
                videoW = videoSize.width;
                videoH = videoSize.height;
                // A ratio of 0 or below is replaced by 1, which keeps applyAspect's input
                // positive.
                pixelRatio = videoSize.pixelWidthHeightRatio > 0
                        ? videoSize.pixelWidthHeightRatio : 1f;
                note("Resolución " + resolution + " · PAR=" + pixelRatio);
                // Runs after videoW, videoH and pixelRatio are all updated, so it sees the new
                // size.
                applyAspect();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Two passes: the first looks at every declared track, selected or not, to detect
                // audio and video presence; the second reports only selected tracks.
                StringBuilder report = new StringBuilder();
                boolean audioDetected = false;
                boolean videoDetected = false;
                for (Tracks.Group declaredGroup : tracks.getGroups()) {
                    for (int index = 0; index < declaredGroup.length; index++) {
                        Format declaredFormat = declaredGroup.getTrackFormat(index);
                        // Guards against a missing format or MIME type, which then counts as
                        // neither audio nor video.
                        String mimeType = declaredFormat == null
                                ? null : declaredFormat.sampleMimeType;
                        if (mimeType != null && mimeType.startsWith("audio")) {
                            audioDetected = true;
                        } else if (mimeType != null && mimeType.startsWith("video")) {
                            videoDetected = true;
                        }
                    }
                }
                if (audioDetected || videoDetected) {
                    // Skipped when no group carried audio or video, for example text-only groups.
                    noteTrackPresence("media3", audioDetected, videoDetected);
                }
                for (Tracks.Group group : tracks.getGroups()) {
                    for (int i = 0; i < group.length; i++) {
                        if (!group.isTrackSelected(i)) continue;
                        Format f = group.getTrackFormat(i);
                        // Classifies by the MIME prefix; anything without an audio or video prefix
                        // is reported as "otro".
                        String tipo = f.sampleMimeType != null && f.sampleMimeType.startsWith("audio")
                                ? "audio"
                                : f.sampleMimeType != null && f.sampleMimeType.startsWith("video")
                                ? "video" : "otro";
                        if ("video".equals(tipo)) {
                            videoCodec = f.sampleMimeType
                                    + (f.codecs != null ? " / " + f.codecs : "");
                            // Resolution from the format is kept only when width is known,
                            // otherwise the value from onVideoSizeChanged stays.
                            if (f.width > 0) resolution = f.width + "x" + f.height;
                            // Integer division truncates: 2500000 becomes "2500 kbps", while a
                            // bitrate of 999 shows as "0 kbps".
                            if (f.bitrate > 0) bitrate = (f.bitrate / 1000) + " kbps";
                            // Diagnóstico de color/HDR: lo que declara el stream
                            // frente a las capacidades HDR de la pantalla.
                            note("PLAYER_COLOR motor=media3 "
                                    + colorReport(f.colorInfo)
                                    + " display=" + hdrDisplayReport());
                        } else if ("audio".equals(tipo)) {
                            audioCodec = f.sampleMimeType
                                    + (f.codecs != null ? " / " + f.codecs : "");
                        }
                        // One entry reads like "video=video/avc/avc1.64001f 1920x1080 2500 kbps ·
                        // ".
                        report.append(tipo).append("=").append(f.sampleMimeType);
                        if (f.codecs != null) report.append('/').append(f.codecs);
                        if (f.width > 0) report.append(' ').append(f.width)
                                .append('x').append(f.height);
                        if (f.bitrate > 0) report.append(' ')
                                .append(f.bitrate / 1000).append(" kbps");
                        report.append(" · ");
                    }
                }
                if (report.length() > 0) {
                    mediaReport = report.toString();
                    note("Pistas reconocidas: " + mediaReport);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Same guard as the first-frame callback: an older session's player, or one failing
                // after exit, is only logged.
                if (exiting.get() || session != playerSession) {
                    note("PLAYER_CALLBACK_DISCARDED Media3 error sesion=" + session);
                    return;
                }
                // The pending timeout is removed first so it cannot fire for a player that already
                // failed.
                handler.removeCallbacks(timeout);
                excCode = error.errorCode;
                excCodeName = error.getErrorCodeName();
                Throwable cause = error.getCause();
                // Holds only the top-level cause; the full chain is built by describe.
                excCause = cause == null ? "sin causa"
                        : cause.getClass().getSimpleName()
                        + (cause.getMessage() == null ? "" : ": "
                        + Net.sanitize(cause.getMessage()));
                // describe also updates httpFinal and providerMessage as a side effect, so this
                // call must come before onSourceFailure reads anything derived from them.
                String report = describe(error);
                note("Media3 ERROR " + report);

                onSourceFailure(report);
            }
        });
    }

    /** Capacidades HDR de la pantalla, traducidas a códigos estables del rastro. */
    private String hdrDisplayReport() {
        // Display.getHdrCapabilities exists from API 24; older devices get a fixed code instead of
        // a call that would fail.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return "hdr_no_consultable";
            }
            Display display = getWindowManager().getDefaultDisplay();
            Display.HdrCapabilities caps =
                    display.getHdrCapabilities();
            if (caps == null) return "hdr_desconocido";
            int[] types = caps.getSupportedHdrTypes();
            // An empty or missing type list means the display declares no HDR support.
            if (types == null || types.length == 0) return "hdr_no_soportado";
            // Output joins names with '+', e.g. "hdr=DolbyVision+HDR10".
            StringBuilder out = new StringBuilder("hdr=");
            for (int i = 0; i < types.length; i++) {
                if (i > 0) out.append('+');
                switch (types[i]) {
                    case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION:
                        out.append("DolbyVision");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS:
                        out.append("HDR10+");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HDR10:
                        out.append("HDR10");
                        break;
                    case Display.HdrCapabilities.HDR_TYPE_HLG:
                        out.append("HLG");
                        break;
                    default:
                        // Types without a name here are written as their raw number.
                        out.append(types[i]);
                        break;
                }
            }
            return out.toString();
        } catch (Throwable t) {
            return "hdr_error_consulta";
        }
    }

    /**
     * Checks the leanback system feature first; if that is false or throws, falls back to the
     * television UI mode type, and returns false if that check also throws.
     */
    private boolean isTelevisionDevice() {
        try {
            if (getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when the display listed at least one HDR type, since every other result of
     * hdrDisplayReport starts with a different code.
     */
    private boolean displaySupportsHdr() {
        return hdrDisplayReport().startsWith("hdr=");
    }

    /** Espacio de color, transferencia y rango que declara el propio stream. */
    private String colorReport(ColorInfo colorInfo) {
        // A stream that declares no ColorInfo is reported with a single code instead of three
        // unknown fields.
        if (colorInfo == null) return "color=no_declarado";
        String space;
        switch (colorInfo.colorSpace) {
            case C.COLOR_SPACE_BT709: space = "BT.709"; break;
            case C.COLOR_SPACE_BT601: space = "BT.601"; break;
            case C.COLOR_SPACE_BT2020: space = "BT.2020"; break;
            default: space = "desconocido"; break;
        }
        String transfer;
        switch (colorInfo.colorTransfer) {
            case C.COLOR_TRANSFER_SDR: transfer = "SDR"; break;
            case C.COLOR_TRANSFER_HLG: transfer = "HLG"; break;
            case C.COLOR_TRANSFER_ST2084: transfer = "PQ/ST2084"; break;
            default: transfer = "desconocido"; break;
        }
        String range;
        switch (colorInfo.colorRange) {
            case C.COLOR_RANGE_FULL: range = "completo"; break;
            case C.COLOR_RANGE_LIMITED: range = "limitado"; break;
            default: range = "desconocido"; break;
        }
        // Only the transfer decides HDR: BT.2020 with SDR transfer is reported as hdr_stream=no,
        // while HLG or PQ counts as HDR in any color space.
        boolean hdrStream = colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
                || colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084;
        return "color=" + space + " transfer=" + transfer + " range=" + range
                + " hdr_stream=" + (hdrStream ? "sí" : "no");
    }

    /** Un error muestra la cadena de causas real, no solo un código. */
    private String describe(PlaybackException error) {
        // First line is the error code name with its number, e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS
        // (2004)", followed by the sanitized message.
        StringBuilder out = new StringBuilder();
        out.append(error.getErrorCodeName()).append(" (").append(error.errorCode).append(")");
        if (error.getMessage() != null) out.append(" · ").append(Net.sanitize(error.getMessage()));
        Throwable cause = error.getCause();
        // Walks the whole cause chain, adding one "↳" line per level with a hint chosen by type;
        // InvalidResponseCodeException is tested before HttpDataSourceException because it is a
        // subclass and would otherwise get the generic transport hint.
        while (cause != null) {
            out.append("\n↳ ").append(cause.getClass().getSimpleName());
            if (cause.getMessage() != null) out.append(": ").append(Net.sanitize(cause.getMessage()));
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException httpError =
                        (HttpDataSource.InvalidResponseCodeException) cause;
                out.append("\n   HTTP ").append(httpError.responseCode);
                // Records the status code of the last HTTP error described, which makes describe a
                // writer of diagnostic state and not only a formatter.
                httpFinal = String.valueOf(httpError.responseCode);
                String providerReason = providerReason(httpError.responseBody);
                if (providerReason != null) {
                    providerMessage = providerReason;
                    out.append("\n   Proveedor informó: ").append(providerReason);
                }
                if (httpError.responseMessage != null) {
                    out.append(' ').append(httpError.responseMessage);
                }
                if (httpError.headerFields != null) {
                    // Only the first value of each of these four headers is printed, sanitized.
                    for (String header : new String[]{"Content-Type", "Server", "Location", "Content-Length"}) {
                        List<String> values = httpError.headerFields.get(header);
                        if (values != null && !values.isEmpty()) {
                            out.append("\n   ").append(header).append(": ")
                                    .append(Net.sanitize(values.get(0)));
                        }
                    }
                }
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                out.append("\n   Fallo de transporte HTTP en Media3");
            } else if (cause instanceof ParserException) {
                out.append("\n   ParserException: el contenido no coincide con el contenedor esperado");
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException codecError =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                out.append("\n   DecoderInitializationException mime=")
                        .append(codecError.mimeType)
                        .append(" secure=")
                        .append(codecError.secureDecoderRequired);
            } else if (cause instanceof MediaCodecUtil.DecoderQueryException) {
                out.append("\n   DecoderQueryException: el dispositivo no pudo consultar los decodificadores");
            } else if (cause instanceof SSLException) {
                out.append("\n   SSLException: fallo de TLS con el servidor de video");
            } else if (cause instanceof UnknownHostException) {
                out.append("\n   UnknownHostException: el DNS no resolvió el servidor");
            } else if (cause instanceof SocketTimeoutException) {
                out.append("\n   SocketTimeoutException: el servidor aceptó la conexión pero no envió datos");
            } else if (cause instanceof ConnectException) {
                out.append("\n   ConnectException: puerto cerrado o bloqueado por la red");
            }
            // Stops when an exception names itself as its own cause, which would otherwise loop
            // forever.
            if (cause.getCause() == cause) break;
            cause = cause.getCause();
        }
        // Adds the ExoPlaybackException type; any type other than source, renderer or remote
        // prints as UNEXPECTED.
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException playbackError = (ExoPlaybackException) error;
            out.append("\n↳ tipo=").append(
                    playbackError.type == ExoPlaybackException.TYPE_SOURCE ? "SOURCE"
                            : playbackError.type == ExoPlaybackException.TYPE_RENDERER ? "RENDERER"
                            : playbackError.type == ExoPlaybackException.TYPE_REMOTE ? "REMOTE"
                            : "UNEXPECTED");
        }
        return out.toString();
    }

    /**
     * Unknown states fall back to their number, e.g. 7 becomes "STATE_7".
     */
    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "STATE_IDLE";
            case Player.STATE_BUFFERING: return "STATE_BUFFERING";
            case Player.STATE_READY: return "STATE_READY";
            case Player.STATE_ENDED: return "STATE_ENDED";
            default: return "STATE_" + state;
        }
    }

    private MediaSource buildSource(String url) {
        // A fresh factory per source; redirects may switch between HTTP and HTTPS, and a POST
        // stays a POST across a 302.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Net.UA)
                        .setAllowCrossProtocolRedirects(true)
                        .setKeepPostFor302Redirects(true)
                        // Tiempos más cortos en directo, más holgados en VOD.
                        .setConnectTimeoutMs(live ? 8000 : 15000)
                        .setReadTimeoutMs(live ? 12000 : 20000);

        // Every request sends Accept with any media type.
        HashMap<String, String> props = new HashMap<>();
        props.put("Accept", "*/*");
        httpFactory.setDefaultRequestProperties(props);
        // The trace repeats the timeouts as literals, so a change to the factory above must also
        // change these numbers.
        note("HTTP Media3: keep-alive permitido · sin Connection: close"
                + " · redirects (incl. host/puerto) sí · connectTimeout="
                + (live ? 8000 : 15000) + " ms · readTimeout="
                + (live ? 12000 : 20000) + " ms");

        // HLS gets its own source with chunkless preparation, which lets it prepare from playlist
        // data without first loading media segments when the playlist declares enough.
        String kind = classify(url);
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        if ("hls".equals(kind)) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
            note("Media3 source=HlsMediaSource mime="
                    + MimeTypes.APPLICATION_M3U8 + " · origen de clasificación=" + classificationOrigin());
            return new HlsMediaSource.Factory(httpFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(item.build());
        }
        // Other recognised kinds get a MIME hint; an unrecognised kind leaves the MIME unset, so
        // the progressive source must detect the container from the data itself.
        if ("mpegts".equals(kind)) item.setMimeType(MimeTypes.VIDEO_MP2T);
        else if ("mp4".equals(kind)) item.setMimeType(MimeTypes.VIDEO_MP4);
        else if ("mkv".equals(kind)) item.setMimeType(MimeTypes.VIDEO_MATROSKA);
        note("Media3 source=ProgressiveMediaSource tipo=" + kind
                + " · origen de clasificación=" + classificationOrigin());
        return new ProgressiveMediaSource.Factory(httpFactory).createMediaSource(item.build());
    }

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
        // Window size prefers viewportWidth/Height, then the surface's own size, else 0. A 0 in
        // either dimension skips setWindowSize further down.
        final int w = viewportWidth() > 0 ? viewportWidth() : surface != null ? surface.getWidth() : 0;
        final int h = viewportHeight() > 0 ? viewportHeight() : surface != null ? surface.getHeight() : 0;
        final SurfaceView sv = surface;
        // Set before the engine exists, so the opening window is measured from this point rather
        // than from engine creation.
        sourceActive = true;
        preparedAt = System.currentTimeMillis();
        // Removing before posting keeps exactly one timeout pending. Live sources get 12 s,
        // everything else 8 s.
        handler.removeCallbacks(timeout);
        // Ventana de apertura: EN VIVO 12 s, el resto 8 s.
        handler.postDelayed(timeout, live ? TIMEOUT_MS : 8000L);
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
                v = new LibVLC(PlayerActivity.this, opts);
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

                if (w > 0 && h > 0) vout.setWindowSize(w, h);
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
                                    } else if (live) {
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
                                    if (live && videoVisible) recoverLive("libVLC EncounteredError durante EN VIVO");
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
                boolean directHdr = isTelevisionDevice() && displaySupportsHdr();
                m.setHWDecoderEnabled(true, directHdr);
                note("PLAYER_COLOR motor=libvlc ruta=" + (directHdr ? "hw_directo_hdr" : "hw_estandar")
                        + " display=" + hdrDisplayReport());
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
                // The failure is reported in both branches, on the main handler, while its session
                // is still the current one.
                handler.post(new Runnable() { @Override public void run() {
                    if (exiting.get() || owner != playerSession) return;
                    onEngineFailure("libVLC no pudo iniciarse: " + detailText);
                } });
            }
        } });
    }
    /**
     * Lets libVLC callbacks request an immediate state-watch check that runs on the main thread.
     */
    private void armStateWatchAsync() { handler.post(new Runnable() { @Override public void run() { armStateWatch(0L); } }); }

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
        if (liveRetries >= LIVE_MAX_RETRIES) {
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
        note("EN VIVO · recuperación " + liveRetries + "/" + LIVE_MAX_RETRIES + " sobre la MISMA URL · motivo: " + reason);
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
        }}, LIVE_RETRY_DELAY_MS);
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
        }}, ENGINE_GRACE_MS);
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
        handler.postDelayed(timeout, live ? TIMEOUT_MS : 8000L);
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
                Net.HttpResult res = Net.http(url, Net.UA, "GET", 8000);
                // A failed request or an absent field gives -1, which is logged as "no informado".
                final int active = intField(res.body, "active_connections");
                final int max = intField(res.body, "max_connections");
                handler.post(new Runnable() { @Override public void run() {
                    if (exiting.get() && "durante".equals(stage)) return;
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
        if (dur >= UI_BLOCK_MS) {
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
                new IntUnaryOperator() {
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
                    Log.i(TAG, "PLAYER_SURFACE_DETACH_SKIPPED sesion=" + h.session
                            + " motivo=la superficie pertenece a una sesión nueva");
                }
                try { h.mp.stop(); } catch (Throwable ignored) {}
                // The socket counter drops after stop() and before the native release, at most
                // once per handle.
                if (h.socketLive.getAndSet(false)) {
                    int n = streamSocketLive.decrementAndGet();
                    Log.i(TAG, "PLAYER_STREAM_CLOSED sesion=" + h.session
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
            Log.i(TAG, "PLAYER_ENGINE_RELEASED sesion=" + h.session + " duracion_ms=" + dur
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
        if (waited >= RELEASE_GATE_MAX_MS) {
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
        }}, RELEASE_GATE_STEP_MS);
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
        activeEngines.updateAndGet(new IntUnaryOperator() {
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
        }}, RELEASE_GRACE_MS);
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
        } }, RELEASE_GRACE_MS);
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
        s.append("  Timeout de arranque: ").append(TIMEOUT_MS / 1000).append(" s\n");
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
        s.append("\nEVENTOS\n").append(traceSnapshot());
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
        connectingOverlay.setVisibility(View.VISIBLE);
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
        } }, wasActive ? RELEASE_GRACE_MS : 0L);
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
        Log.i(TAG, "PLAYER · " + stamped);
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

    private void loadEvent(String stage, LoadEventInfo info, MediaLoadData data, String extra) {
        // The stream URI is never written to the diagnostics.
        String uri = info != null && info.uri != null ? "[redacted]" : "-";
        String line = stage + " · dataType=" + (data != null ? String.valueOf(data.dataType) : "-")
                + " · uri=" + uri + " · " + extra;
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
        note("RESPUESTA IPTV INVÁLIDA · HTTP 200 · Content-Type: " + contentTypeSeen
                + " · el proveedor devolvió HTML, no contenido IPTV");
        onSourceFailure("Respuesta IPTV inválida · HTTP 200 · Content-Type: " + contentTypeSeen
                + (providerMessage.equals("-") ? "" : " · proveedor informó: " + providerMessage));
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
        builder.append("Canal: ").append(title.isEmpty() ? "(sin título)" : title).append('\n');
        // The index is shown one-based, so the second of three sources reads "2/3".
        builder.append("Fuente: ").append(index + 1).append("/").append(sources.size()).append('\n');
        // Only the exact value "no" prints "No". Any other value of tReady prints "Sí".
        builder.append("STATE_READY: ").append("no".equals(tReady) ? "No" : "Sí").append('\n');
        builder.append("Primer frame: ").append(firstFrameRendered ? "Sí" : "No").append('\n');
        builder.append("Content-Type: ").append(contentTypeSeen).append('\n');
        builder.append("Proveedor: ")
                .append("-".equals(providerMessage) ? "sin mensaje explícito" : providerMessage).append('\n');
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
                return " · HTTP " + codeError.responseCode
                        + (codeError.responseMessage != null ? " " + codeError.responseMessage : "");
            }
            if (current instanceof HttpDataSource.HttpDataSourceException) {
                return " · HttpDataSourceException type="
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
        externalResult = "deshabilitado por política de seguridad";
        note("Prueba A/B externa bloqueada: la URL de reproducción nunca se comparte con otra app");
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
            note("PLAYER_EXIT_IGNORED (ya en curso) · motivo: " + reason);
            return;
        }
        note("BACK_RECEIVED sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " motivo=" + reason);
        note("PLAYER_EXIT_BEGIN sesion=" + playerSession + " uptime_ms=" + SystemClock.elapsedRealtime()
                + " · motivo: " + reason);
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
        try { sampleConnections("después"); } catch (Throwable ignored) { }
        note("PLAYER_EXIT_DONE · teardown_ms=" + teardownMs
                + " · release de libVLC en segundo plano · superficie soltada");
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
