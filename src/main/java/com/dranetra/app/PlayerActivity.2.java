/*
 * Plays one piece of content inside an Activity, either with a libVLC MediaPlayer held in a
 * VlcHandle or with a Media3 ExoPlayer. Each engine callback carries the session number it was
 * started under. Handlers move themselves onto the main looper, drop calls whose session no longer
 * matches playerSession, and move a small state machine from CONNECTING to PLAYING_CONFIRMED once
 * video, or audio for audio-only content, is proven. Confirmation cancels the startup timers,
 * hides the connecting overlay and starts a one-second ticker. The ticker reads either the cached
 * VLC values or the ExoPlayer directly, and feeds the OSD and the static resume fields.
 */
package com.dranetra.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;

public class PlayerActivity extends Activity {

    /**
     * Resume point shared across instances. Only the ticker writes these, only for non-live
     * content, and only when the position is above zero. They are volatile, so a reader on another
     * thread sees the latest write.
     */
    public static volatile long LAST_POSITION_MS = 0;
    public static volatile long LAST_DURATION_MS = 0;
    public static volatile String LAST_CONTENT_ID = "";

    private PlayerOsd osd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;

    private volatile VlcHandle vlcHandle;
    /**
     * These are static, so one count covers every PlayerActivity instance.
     * previewResourcesAvailable reports true only while both counts are zero.
     */
    private static final AtomicInteger nativeEngineLive = new AtomicInteger(0);
    private static final AtomicInteger streamSocketLive = new AtomicInteger(0);
    private int videoW = 0, videoH = 0;
    private float pixelRatio = 1f;
    /**
     * Starts as LIVE. audioOnlyEligible and startupConfirmed treat RADIO differently from every
     * other value.
     */
    private PlayerActivity.ContentPolicy policy = PlayerActivity.ContentPolicy.LIVE;
    private String title = "";
    private String contentId = "";
    /**
     * Callbacks capture the session they belong to and compare it with this value. Any mismatch is
     * logged or ignored, so work from a replaced session never touches the UI or the state.
     */
    private volatile int playerSession = 0;
    private volatile SessionState sessionState = SessionState.IDLE;

    private final AtomicBoolean exiting = new AtomicBoolean(false);
    /**
     * A single thread runs VLC tasks in submission order. It is a daemon thread, so it never keeps
     * the process alive on its own.
     */
    private final java.util.concurrent.ScheduledExecutorService vlcPoll =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "vlc-poll");
                t.setDaemon(true);
                return t;
            });
    /**
     * When a vlcHandle exists, the ticker, playbackEvidence, audioPlaybackConfirmed and
     * videoEvidencePresent read these cached values instead of querying the VLC player. They are
     * volatile because the main thread reads them.
     */
    private volatile long cachedPositionMs = 0;
    private volatile long cachedDurationMs = 0;
    private volatile boolean cachedPlaying = false;
    private volatile int cachedVideoW = 0;
    private volatile int cachedVouts = 0;
    private volatile String cachedEvidence = null;
    /**
     * Tags cachedEvidence with its session. playbackEvidence returns the text only when this still
     * equals playerSession; -1 never matches a session.
     */
    private volatile int cachedEvidenceSession = -1;
    private volatile boolean videoTrackPresent;
    private volatile boolean audioTrackPresent;
    private volatile boolean audioOnlyResolved;
    /**
     * Meaningful only once audioOnlyResolved is true. It is true when an audio track was seen
     * before any video track.
     */
    private volatile boolean audioOnlyConfirmed;
    private volatile boolean videoVisible;
    private volatile boolean audioConfirmed;
    private volatile boolean enginePlaying;
    /**
     * -1 means no session is confirmed. While this equals the current session,
     * showConnectingOverlay refuses to show the overlay again.
     */
    private volatile int confirmedSession = -1;

    /**
     * primaryEngine is always "libvlc", so fallbackEngine returns "media3" for every constant.
     */
    enum ContentPolicy {
        LIVE, MOVIE, SERIES, RADIO;
        String primaryEngine() { return "libvlc"; }
        String fallbackEngine() { return "libvlc".equals(primaryEngine()) ? "media3" : "libvlc"; }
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
     * Groups a VLC player and its LibVLC with the session and surface generation in effect when it
     * was built. Everything is final except released, which is volatile so its change is seen
     * across threads.
     */
    private static final class VlcHandle {
        final Object lock = new Object();
        final AtomicBoolean releaseRequested = new AtomicBoolean(false);
        final org.videolan.libvlc.MediaPlayer mp;
        final LibVLC lib;
        final int session;
        final int surfaceGeneration;
        volatile boolean released;
        final AtomicBoolean nativeLive = new AtomicBoolean(false);
        final AtomicBoolean socketLive = new AtomicBoolean(false);
        VlcHandle(org.videolan.libvlc.MediaPlayer mp, LibVLC lib, int session, int surfaceGeneration) {
            this.mp = mp;
            this.lib = lib;
            this.session = session;
            this.surfaceGeneration = surfaceGeneration;
        }
    }
    static boolean previewResourcesAvailable() { return nativeEngineLive.get()==0 && streamSocketLive.get()==0; }

    // Ejecuta la tarea en el hilo vlc-poll; registra errores y tareas lentas.
    private void vlcSubmit(final String tag, final Runnable task) {
        // execute throws once the executor is shut down; the outer catch drops that task silently.
        // The inner catch turns a failing task into a log line. Duration is measured even when the
        // task throws, so a 1500 ms task is logged as slow and a 999 ms one is not.
        try {
            vlcPoll.execute(new Runnable() { @Override public void run() {
                long t = android.os.SystemClock.elapsedRealtime();
                try { task.run(); }
                catch (Throwable th) {
                    note("PLAYER_VLC_TASK_ERROR tarea=" + tag + " error=" + th.getClass().getSimpleName());
                }
                long dur = android.os.SystemClock.elapsedRealtime() - t;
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
        // not, because a confirmed session can only fail or exit.
        boolean legal = current == next
                || (current == SessionState.IDLE && next == SessionState.CONNECTING)
                || (current == SessionState.CONNECTING
                    && (next == SessionState.PLAYING_CONFIRMED
                        || next == SessionState.FAILED
                        || next == SessionState.EXITING))
                || (current == SessionState.PLAYING_CONFIRMED
                    && (next == SessionState.EXITING || next == SessionState.FAILED))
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

    private int stateWatchTicks = 0;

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

    private TextView brandLabel;
    private ProgressBar spinner;
    private TextView message;
    private TextView detail;
    private Button externalButton;
    private ScrollView diagnosticScroll;
    private LinearLayout actions;

    /**
     * While true, hideConnectingOverlay leaves the diagnostic scroll visible.
     */
    private boolean diagnosticsUnlocked = false;
    private LinearLayout connectingOverlay;
    private boolean firstFrameRendered = false;
    private boolean playingStarted = false;
    private boolean live = false;
    private long startedAt = 0;

    private boolean zapInFlight = false;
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

    private long seekStartedAt = 0;
    private long seekFrom = 0;
    /**
     * Routes OSD events to the matching actions. Seek start, preview and cancel only log; times
     * are shown in whole seconds by integer division, so 95500 ms prints as 95s.
     */
    private final PlayerOsd.Listener osdListener = new PlayerOsd.Listener() {
        @Override public void onTogglePlay() { togglePlay(); }
        @Override public void onSeek(long deltaMs) { seekBy(deltaMs); }
        @Override public void onSeekStart(long fromMs, long totalMs) {
            seekStartedAt = android.os.SystemClock.elapsedRealtime();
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

    // === GEOMETRÍA DEL VÍDEO ===
    private int geometryRetries = 0;
    /**
     * Wraps applyAspect as a Runnable so it can be posted or delayed through the handler.
     */
    private final Runnable geometryPass = new Runnable() { @Override public void run() { applyAspect(); }};
    @SuppressWarnings("unused") private String lastGeometrySignature = null;
    private long lastGeometryLogAt = 0;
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
}
