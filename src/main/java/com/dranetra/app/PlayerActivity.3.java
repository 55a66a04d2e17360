/*
 * Full-screen player screen that reads a primary URL plus newline-separated fallback sources and
 * types from the launching intent, builds its whole UI in code, and starts playback through
 * play(). Two engines are handled: a native LibVLC MediaPlayer wrapped in a VlcHandle, and an
 * ExoPlayer that is called directly on the UI thread. Native calls are queued to a single daemon
 * "vlc-poll" worker and serialized on the handle's lock. The UI reads the worker's volatile cached
 * position, duration, playing and seekable fields instead of asking the native player. Every
 * attempt carries a playerSession number, and work for an older session is dropped. Public static
 * fields carry resume position, channel navigation and favorite state to and from other screens.
 */
package com.dranetra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Reproductor a pantalla completa con cadena de fallback por fuentes.
 */
public class PlayerActivity extends Activity {
    /** Posición y duración al salir, para "Continuar viendo" desde la portada. */
    public static volatile long LAST_POSITION_MS = 0L;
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

    // Navegación en vivo entre canales. -1/0 = sin navegación.
    public static volatile int CHANNEL_INDEX = -1;
    /**
     * Copied into channelIndex/channelCount in onCreate only for live content. Any other content
     * forces -1/0, so navigationKnown() is false.
     */
    public static volatile int CHANNEL_COUNT = 0;

    /** Estado de favoritos del canal en curso. */
    public static volatile boolean FAV_ON = false;

    /**
     * Holds the most recently created instance, set in onCreate. stopActive() finishes whichever
     * instance it holds.
     */
    private static volatile PlayerActivity ACTIVE = null;

    private LinearLayout actions;
    private TextView brandLabel;
    private Button closeButton;
    private LinearLayout connectingOverlay;
    private TextView detail;
    private Button diagnoseButton;
    private ScrollView diagnosticScroll;
    private TextView diagnosticView;
    private Button externalButton;
    /**
     * Initialized from FAV_ON in buildUi, at the same moment the OSD star is set.
     */
    private boolean favorite;
    private boolean firstFrameRendered;
    private boolean live;
    private TextView message;
    private Button nextButton;
    private PlayerOsd osd;
    private ExoPlayer player;
    private boolean playingStarted;
    /**
     * Used as the base for first-frame latency. While it is 0 or less, firstFrameMs stays -1.
     */
    private volatile long preparedAt;
    private boolean recoveringLive;
    private Button retryButton;
    private ProgressBar spinner;
    private long startedAt;
    private SurfaceView surface;
    /**
     * Once-per-session latch: onVideoConfirmed returns early while it is true.
     */
    private volatile boolean videoVisible;
    // Handle vivo del worker vlc-poll.
    private volatile VlcHandle vlcHandle;
    private MediaPlayer vlcPlayer;
    private int aspectMode = 0;
    /**
     * Cleared to 0 as soon as video is confirmed visible.
     */
    private int liveRetries = 0;
    // Reanudar: ms a saltar al establecerse el primer play del ítem (se consume una sola vez).
    private long startMs = 0L;
    /**
     * Set by applyStartPosition and by every manual seek, so the one-shot resume jump can never
     * override a position the user chose.
     */
    private boolean startApplied = false;
    /**
     * Order is the intent "url" first, then each extra source. Blanks and exact duplicates are
     * dropped.
     */
    private final List<String> sources = new ArrayList<>();
    /**
     * Filled line by line, lower-cased with Locale.US. Entries are neither deduplicated nor
     * skipped when empty.
     */
    private final List<String> declaredTypes = new ArrayList<>();
    /**
     * Bound to the main looper, so every timer posted here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int channelIndex = -1;
    private int channelCount = 0;
    private ContentPolicy policy = ContentPolicy.LIVE;
    private String title = "";
    private String mediaKind = "live";
    private String contentId = "";
    /**
     * Milliseconds from preparedAt to the first confirmed frame. -1 until known, and it is never
     * overwritten once set.
     */
    private long firstFrameMs = -1L;
    // Epoch del primer frame confirmado.
    private long firstFrameAtMs = -1L;
    /**
     * Snapshot of MainActivity.RENDER_GONE_COUNT taken in onCreate.
     */
    private int renderGoneAtStart = 0;
    /**
     * Current attempt number. Callbacks that carry a different value are ignored by
     * onVideoConfirmed.
     */
    private volatile int playerSession = 0;
    /**
     * Once true, onVideoConfirmed ignores late confirmations.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    /**
     * A single thread runs queued native calls one at a time and in submission order. As a daemon
     * thread it does not keep the process alive. onCreate schedules the polling task on it every
     * 250 ms.
     */
    private final ScheduledExecutorService vlcPoll = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) { Thread t = new Thread(r, "vlc-poll"); t.setDaemon(true); return t; }
    });
    // Espejo volátil del estado VLC: lo actualiza el worker vlc-poll.
    private volatile long cachedPositionMs = 0L;
    private volatile long cachedDurationMs = 0L;
    private volatile boolean cachedPlaying = false;
    private volatile boolean cachedSeekable = false;
    /**
     * Session number that reached PLAYING_CONFIRMED. -1 means none has.
     */
    private volatile int confirmedSession = -1;
    /**
     * seekStartedAt and seekFrom only feed the seek log lines. When seekStartedAt is positive, the
     * VLC result's "total" is measured from it instead of from the commit.
     */
    private long seekStartedAt = 0L;
    private long seekFrom = 0L;

    /** Handle VLC de una sesión; lock serializa el acceso al MediaPlayer nativo. */
    private static final class VlcHandle {
        volatile boolean released;
        final Object lock = new Object();
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        final MediaPlayer mp;
        final LibVLC lib;
        final int session;
        final int surfaceGeneration;
        VlcHandle(MediaPlayer m, LibVLC l, int s, int g) {
            mp = m; lib = l; session = s; surfaceGeneration = g;
        }
    }

    /** Estado de la sesión en curso. */
    private enum SessionState { IDLE, CONNECTING, PLAYING_CONFIRMED, FAILED, EXITING, RELEASED }

    /** Política de reproducción según la familia del contenido. */
    enum ContentPolicy {
        LIVE, MOVIE, SERIES, RADIO;
        /**
         * Always returns libvlc, so fallbackEngine() yields media3 for every policy.
         */
        String primaryEngine() { return "libvlc"; }
        String fallbackEngine() {
            return "libvlc".equals(primaryEngine()) ? "media3" : "libvlc";
        }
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
        if (firstFrameAtMs < 0) firstFrameAtMs = System.currentTimeMillis();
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
        liveRetries = 0;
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
        String url = in == null ? null : in.getStringExtra("url");
        String fuentes = in == null ? null : in.getStringExtra("sources");
        title = in != null && in.getStringExtra("title") != null ? in.getStringExtra("title") : "";
        mediaKind = in != null && in.getStringExtra("media") != null ? in.getStringExtra("media") : "live";
        // The policy and the live flag both come from the "media" extra, which defaults to "live".
        policy = policyFor(mediaKind);
        live = policy == ContentPolicy.LIVE;
        note("PLAYER_POLICY policy=" + policy.name() + " media="
                + (mediaKind != null && !mediaKind.isEmpty() ? mediaKind : "(vacio)")
                + " primary=" + policy.primaryEngine() + " fallback=" + policy.fallbackEngine());
        contentId = in != null && in.getStringExtra("content_id") != null ? in.getStringExtra("content_id") : "";
        // Negative start_ms values are clamped to 0.
        startMs = in == null ? 0 : Math.max(0, in.getLongExtra("start_ms", 0));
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
        // Example: url "a" with sources "a\n b\n\n" gives [a, b]. The repeat and the blank line
        // are skipped.
        if (url != null && !url.isEmpty()) sources.add(url);
        if (fuentes != null)
            for (String s : fuentes.split("\n")) { s = s.trim(); if (!s.isEmpty() && !sources.contains(s)) sources.add(s); }
        // Tipos declarados: líneas paralelas a sources.
        String tipos = in == null ? null : in.getStringExtra("types");
        if (tipos != null) {
            for (String t : tipos.split("\n")) declaredTypes.add(t.trim().toLowerCase(Locale.US));
        }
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
        root.setBackgroundColor(-16513268);

        // -1 is MATCH_PARENT. The same params object is shared by the surface and the overlay.
        FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(-1, -1);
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
        brandLabel.setTextColor(-15088687);
        brandLabel.setGravity(Gravity.CENTER);
        brandLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        brandLabel.setPadding(0, 0, 0, 16);

        spinner = new ProgressBar(this);
        spinner.setId(View.generateViewId());

        message = new TextView(this);
        message.setId(View.generateViewId());
        message.setTextColor(-1);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        message.setPadding(0, 24, 0, 8);
        // The initial text is set here, before any source is tried.
        message.setText(connectingText());

        detail = new TextView(this);
        detail.setId(View.generateViewId());
        detail.setTextColor(-6310968);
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
        diagnosticView.setTextColor(-7362884);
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
        osd.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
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
        try { getWindow().getDecorView().setSystemUiVisibility(5894); } catch (Throwable ignored) {}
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
        if (m.contains("kids") || m.contains("infantil")) return -340971;
        if (m.contains("anime")) return -5745161;
        if (m.contains("serie")) return -13058568;
        if (m.contains("vod") || m.contains("movie") || m.contains("pelicul")) return -14498466;
        if (m.contains("live") || m.contains("tv")) return -1096636;
        return -15088687;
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
        long max = Math.max(0L, target);
        if (duration > 0) max = Math.min(max, duration - 1000L);
        long started = SystemClock.elapsedRealtime();
        note("PLAYER_SEEK_COMMIT id=" + contentId + " desde=" + seekFrom / 1000L + "s a=" + max / 1000L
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
            cachedPositionMs = max;
            LAST_POSITION_MS = max;
            LAST_DURATION_MS = duration <= 0 ? LAST_DURATION_MS : duration;
            LAST_CONTENT_ID = contentId;
            startApplied = true;
            if (osd != null) osd.setProgress(LAST_POSITION_MS, LAST_DURATION_MS);
            // The current handle is captured, so the task can detect that it was replaced before
            // it ran.
            VlcHandle handle = vlcHandle;
            long finalTarget = max;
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
            player.seekTo(max);
            long pos = Math.max(0L, player.getCurrentPosition());
            // If Media3 reports 0 right after the request, the requested target is stored instead.
            result = pos > 0 ? pos : max;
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
}
