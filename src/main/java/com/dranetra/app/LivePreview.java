/*
 * Plays a live stream in a SurfaceView laid over a host FrameLayout using libVLC, moving through a
 * list of fallback source URLs. start builds the view, LibVLC and MediaPlayer, then playNextSource
 * plays each source in turn. An error, an end of stream, or no first frame within the start
 * timeout moves to the next source, and stop runs when none are left. After the first frame, a
 * background poll logs the real decoded resolution. A generation counter ties every callback,
 * timeout and poll to one session, and libVLC is released on its own thread, tracked by
 * releasePending.
 */
package com.dranetra.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Previsualizador en vivo sobre una SurfaceView con libVLC.
 *
 * Las fuentes alternativas entran automáticamente si una fuente no produce
 * el primer fotograma dentro del tiempo de arranque.
 */
final class LivePreview {
    private static final String TAG = "DraneTra";
    private static final int PREVIEW_VOLUME = 100;
    /**
     * A source has this long to produce a video output (the Vout event) before the next source is
     * tried.
     */
    private static final long START_TIMEOUT_MS = 4500;

    private final Activity activity;
    private final FrameLayout host;
    /**
     * libVLC error and first-frame events and start timeouts are posted here, so source switching
     * and stop run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held by both the quality poll and the release thread, so the video track is never read while
     * the player is being stopped and released.
     */
    private final Object playerAccess = new Object();
    // Hilo único que consulta el tamaño real de decodificación sin tocar la interfaz
    // ni el reproductor fuera de la sesión viva.
    private final ScheduledExecutorService qualityPoll = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "preview-quality");
            t.setDaemon(true);
            return t;
        }
    });

    private SurfaceView view;
    private LibVLC lib;
    private MediaPlayer player;
    private ScheduledFuture<?> qualityTask;
    /**
     * Last logged resolution and tier; volatile because the poll thread writes them and
     * qualitySnapshot can read them from another thread.
     */
    private volatile int qualityWidth = 0;
    private volatile int qualityHeight = 0;
    private volatile String qualityTier = "";
    private volatile String channelId = "";
    /**
     * Holds only trimmed, non-blank URLs; sourceIndex is the source now playing, -1 before the
     * first, and playNextSource always advances it by one.
     */
    private String[] sources = new String[0];
    private int sourceIndex = -1;
    private Runnable sourceTimeout;
    private boolean firstFrameReached = false;
    /**
     * Counts release threads still running; resourcesReleased is true only when it is zero.
     */
    private final AtomicInteger releasePending = new AtomicInteger(0);
    /**
     * Incremented by start and by stop; each callback captures its value and does nothing if it
     * has changed.
     */
    private long generation = 0;

    LivePreview(Activity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
    }

    /** Falso mientras aún se cierra un LibVLC anterior. */
    boolean resourcesReleased() {
        return releasePending.get() == 0;
    }

    boolean isActive() {
        return player != null;
    }

    String channel() {
        return channelId;
    }

    boolean start(String[] urls, String channelId, int left, int top, int width, int height) {
        // The previous preview is torn down first, even when the arguments below are rejected, so
        // a failed start always leaves nothing playing.
        stop("nueva previsualización");
        // Sizes under 80x60 are refused; for example, a 70x100 request returns false.
        if (urls == null || urls.length == 0 || width < 80 || height < 60) return false;
        ArrayList<String> clean = new ArrayList<>();
        // For example, {null, " ", " a "} becomes {"a"}; if nothing remains, start returns false.
        for (String u : urls) if (u != null && !u.trim().isEmpty()) clean.add(u.trim());
        if (clean.isEmpty()) return false;
        final long session = ++generation;
        try {
            sources = clean.toArray(new String[0]);
            sourceIndex = -1;
            this.channelId = channelId == null ? "" : channelId;

            view = new SurfaceView(activity);
            // Places the video surface above the window so it shows on top of the rest of the UI.
            view.setZOrderOnTop(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            // Negative coordinates are clamped to 0, so the preview never starts off the host's
            // top or left edge.
            lp.leftMargin = Math.max(0, left);
            lp.topMargin = Math.max(0, top);
            view.setLayoutParams(lp);
            host.addView(view);

            ArrayList<String> opts = new ArrayList<>();
            opts.add("--no-sub-autodetect-file");
            opts.add("--network-caching=450");
            lib = new LibVLC(activity, opts);
            player = new MediaPlayer(lib);
            // The listener compares against this instance, so events from a player that has since
            // been replaced are ignored.
            final MediaPlayer owner = player;
            owner.setAspectRatio(null);
            owner.setScale(0);
            final IVLCVout vout = owner.getVLCVout();
            vout.setVideoView(view);
            vout.setWindowSize(width, height);
            vout.attachViews();
            owner.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(MediaPlayer.Event event) {
                    if (event == null || generation != session || player != owner) return;
                    if (event.type == MediaPlayer.Event.Playing) {
                        Log.i(TAG, "PREVIEW_PLAYING canal=" + LivePreview.this.channelId +
                                " fuente=" + (sourceIndex + 1) + "/" + sources.length);
                        return;
                    }
                    // A Vout count above zero is taken as the first frame: it cancels the start
                    // timeout and begins the quality poll.
                    if (event.type == MediaPlayer.Event.Vout && event.getVoutCount() > 0) {
                        main.post(new Runnable() { @Override public void run() {
                            if (generation != session || player != owner) return;
                            firstFrameReached = true;
                            cancelSourceTimeout();
                            Log.i(TAG, "PREVIEW_FIRST_FRAME canal=" + LivePreview.this.channelId +
                                    " fuente=" + (sourceIndex + 1) + "/" + sources.length);
                            startQualityWatch(session, owner);
                        }});
                        return;
                    }
                    // Error and end of stream are handled the same way: go to the next source, or
                    // stop everything when none is left.
                    if (event.type == MediaPlayer.Event.EncounteredError ||
                            event.type == MediaPlayer.Event.EndReached) {
                        main.post(new Runnable() { @Override public void run() {
                            if (generation != session || player != owner) return;
                            cancelSourceTimeout();
                            if (!playNextSource(session, owner, "error/fin")) {
                                stop("fallaron todas las fuentes del Preview");
                            }
                        }});
                    }
                }
            });
            owner.setVolume(PREVIEW_VOLUME);
            // If no source can even be set up, stop undoes the view and player just created.
            if (!playNextSource(session, owner, "inicio")) {
                stop("sin fuentes válidas");
                return false;
            }
            Log.i(TAG, "PREVIEW_START canal=" + this.channelId + " " + width + "x" + height +
                    " audio=on cache=450ms timeout=" + START_TIMEOUT_MS + "ms fuentes=" + sources.length);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "PREVIEW_FAIL " + t.getClass().getSimpleName());
            stop("excepción al iniciar");
            return false;
        }
    }

    private boolean playNextSource(final long session, final MediaPlayer owner, String reason) {
        // Returns false for a stale session or after release, which ends the chain of retries.
        if (generation != session || player != owner || lib == null) return false;
        cancelSourceTimeout();
        // The timeout and poll of the previous source are cleared, so they can't act on the new
        // one.
        cancelQualityWatch();
        int next = sourceIndex + 1;
        // With 3 sources and sourceIndex 2, next is 3 and the method returns false.
        if (next < 0 || next >= sources.length) return false;
        sourceIndex = next;
        firstFrameReached = false;
        // Captured so the timeout below can tell whether it still belongs to this source.
        final int attempt = sourceIndex;
        try {
            Media m = new Media(lib, Uri.parse(sources[sourceIndex]));
            m.setHWDecoderEnabled(true, false);
            owner.setMedia(m);
            // setMedia takes its own hold on the media, so the local reference is released right
            // away.
            m.release();
            owner.setVolume(PREVIEW_VOLUME);
            owner.play();
            Log.i(TAG, "PREVIEW_SOURCE canal=" + channelId +
                    " fuente=" + (sourceIndex + 1) + "/" + sources.length + " motivo=" + reason);
            sourceTimeout = new Runnable() { @Override public void run() {
                sourceTimeout = null;
                // Skips the retry if the session changed, the player was replaced, another source
                // took over, or a frame already arrived.
                if (generation != session || player != owner || sourceIndex != attempt || firstFrameReached) return;
                Log.w(TAG, "PREVIEW_TIMEOUT canal=" + channelId +
                        " fuente=" + (attempt + 1) + "/" + sources.length);
                if (!playNextSource(session, owner, "timeout de arranque")) {
                    stop("timeout en todas las fuentes del Preview");
                }
            }};
            main.postDelayed(sourceTimeout, START_TIMEOUT_MS);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "PREVIEW_SOURCE_FAIL canal=" + channelId +
                    " fuente=" + (sourceIndex + 1) + "/" + sources.length +
                    " error=" + t.getClass().getSimpleName());
            // A source that throws during setup is skipped at once; the recursion ends after the
            // last source.
            return playNextSource(session, owner, "fuente inválida");
        }
    }

    private void startQualityWatch(final long session, final MediaPlayer owner) {
        cancelQualityWatch();
        // First check after 250 ms, then 2000 ms after each run ends.
        qualityTask = qualityPoll.scheduleWithFixedDelay(new Runnable() { @Override public void run() {
            if (generation != session || player != owner) return;
            int width = 0;
            int height = 0;
            try {
                synchronized (playerAccess) {
                    // Checked again under the lock, because stop may have started a release
                    // between the first check and taking the lock.
                    if (generation != session || player != owner) return;
                    IMedia.VideoTrack track = owner.getCurrentVideoTrack();
                    if (track != null) {
                        width = track.width;
                        height = track.height;
                    }
                }
            } catch (Throwable ignored) {
                return;
            }
            // No track, or a size not yet known, logs nothing.
            if (width <= 0 || height <= 0) return;
            String tier = qualityTier(width, height);
            // Checked again together with the writes, under the lock of cancelQualityWatch's reset,
            // so a stop or a new session can't be followed by this poll's old sizes.
            synchronized (LivePreview.this) {
                if (generation != session || player != owner) return;
                // Only a change of size or tier is logged, so a steady stream logs once.
                if (width == qualityWidth && height == qualityHeight && tier.equals(qualityTier)) return;
                qualityWidth = width;
                qualityHeight = height;
                qualityTier = tier;
            }
            Log.i(TAG, "PREVIEW_QUALITY canal=" + channelId +
                    " real=" + width + "x" + height + " tier=" + tier);
        }}, 250, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses the long and short edges so portrait video is graded too; for example, 1080x1920 gives
     * FHD, 1280x720 gives HD, and 720x576 gives SD.
     */
    private static String qualityTier(int width, int height) {
        int shortEdge = Math.min(width, height);
        int longEdge = Math.max(width, height);
        if (longEdge >= 3840 || shortEdge >= 2160) return "4K";
        if (longEdge >= 1920 || shortEdge >= 1080) return "FHD";
        if (longEdge >= 1280 || shortEdge >= 720) return "HD";
        return "SD";
    }

    /**
     * Four lines: channel, tier, width, height; the tier is empty and the sizes 0 until the first
     * reading.
     */
    String qualitySnapshot() {
        return channelId + "\n" + qualityTier + "\n" + qualityWidth + "\n" + qualityHeight;
    }

    private void cancelQualityWatch() {
        ScheduledFuture<?> task = qualityTask;
        qualityTask = null;
        // cancel(false) lets a poll that is already running finish; the reset takes the lock of
        // that poll's writes, which check its session first, so no stale size follows the reset.
        if (task != null) task.cancel(false);
        synchronized (this) {
            qualityWidth = 0;
            qualityHeight = 0;
            qualityTier = "";
        }
    }

    private void cancelSourceTimeout() {
        if (sourceTimeout == null) return;
        main.removeCallbacks(sourceTimeout);
        sourceTimeout = null;
    }

    void move(int left, int top, int width, int height) {
        // Uses the same minimum size as start and does nothing when no preview is showing.
        if (view == null || width < 80 || height < 60) return;
        try {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = Math.max(0, left);
            lp.topMargin = Math.max(0, top);
            view.setLayoutParams(lp);
            view.requestLayout();
        } catch (Throwable ignored) {}
    }

    void stop(String reason) {
        // Bumped first, so any queued event, timeout or poll that runs later sees a stale session.
        generation++;
        cancelSourceTimeout();
        cancelQualityWatch();
        final MediaPlayer mp = player;
        final LibVLC vlc = lib;
        final SurfaceView v = view;
        // Fields are cleared before the release, so isActive turns false at once, and a start that
        // follows builds fresh objects.
        player = null;
        lib = null;
        view = null;
        channelId = "";
        sources = new String[0];
        sourceIndex = -1;
        firstFrameReached = false;
        if (mp != null) {
            // The old player is muted and its listener removed right away, so there is no audio or
            // event from it while the release thread runs.
            try { mp.setVolume(0); } catch (Throwable ignored) {}
            try { mp.setEventListener(null); } catch (Throwable ignored) {}
        }
        if (v != null) {
            try { host.removeView(v); } catch (Throwable ignored) {}
        }
        // With no player and no LibVLC, such as the stop at the start of a first start call,
        // nothing is released and releasePending stays unchanged.
        if (mp == null && vlc == null) return;
        // Incremented before the thread starts, so resourcesReleased reads false immediately.
        releasePending.incrementAndGet();
        Log.i(TAG, "PREVIEW_STOP " + (reason == null ? "" : reason));
        // La baja de LibVLC se hace fuera del hilo principal; la SurfaceView ya se retiró.
        Thread release = new Thread(new Runnable() { @Override public void run() {
            try {
                if (mp != null) {
                    synchronized (playerAccess) {
                        // Stop, detach and release the player before releasing the LibVLC instance
                        // it was built from.
                        try { mp.stop(); } catch (Throwable ignored) {}
                        try { mp.getVLCVout().detachViews(); } catch (Throwable ignored) {}
                        try { mp.release(); } catch (Throwable ignored) {}
                    }
                }
                if (vlc != null) {
                    try { vlc.release(); } catch (Throwable ignored) {}
                }
            } finally {
                // In finally so the count always comes back down.
                releasePending.decrementAndGet();
            }
        }}, "preview-release");
        // A daemon thread, so a release in progress doesn't keep the process alive.
        release.setDaemon(true);
        release.start();
    }

    void destroy() {
        stop("cierre definitivo de la previsualización");
        // Must be the last call, because the poll executor can't take new tasks after shutdownNow.
        qualityPoll.shutdownNow();
    }
}
