/*
 * Runs a full-screen libVLC player with an on-screen overlay (OSD) for live-channel zapping,
 * aspect modes, volume, brightness, audio and subtitle track cycling, and favorites. Static
 * volatile fields link it to the UI: zap asks ZAP_BRIDGE for a neighbouring channel, and the UI
 * replies through deliverChannel or deliverChannelFailure, which post onto the main-thread handler
 * of the ACTIVE instance. Geometry moves from the cached VLC snapshot dimensions through
 * refreshVideoTrackSize into applyAspect, which sizes the SurfaceView and then the VLC window.
 * Every native player call goes through vlcSubmit and, under the handle's lock, first checks that
 * the handle is unreleased and still current.
 */
package com.dranetra.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
    /**
     * These are static so they outlive any single activity instance. playChannelAtIndex zeroes the
     * position and duration on every channel change.
     */
    public static volatile long LAST_POSITION_MS = 0, LAST_DURATION_MS = 0;
    public static volatile String LAST_CONTENT_ID = "";

    // ---- Puente de canales con la UI ----
    public static volatile int CHANNEL_INDEX = -1, CHANNEL_COUNT = 0;
    /**
     * zap reads this once into a local, so a concurrent reassignment cannot null it between the
     * check and the call.
     */
    public static volatile ZapBridge ZAP_BRIDGE = null;  // la UI resuelve el canal y llama deliverChannel
    public static volatile String FAV_URL = "";          // endpoint de favoritos
    /**
     * toggleFavorite writes this too, so the next channel applied by playChannelAtIndex starts
     * with the last toggled state.
     */
    public static volatile boolean FAV_ON = false;       // estado de favorito inicial

    /** Interfaz de la UI para resolver la URL del canal vecino (PlayerActivity no conoce la lista). */
    public interface ZapBridge { void requestZap(int direction); }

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
    /**
     * The static bridge methods post to this instance. While it is null, deliverChannel only
     * records the index and count.
     */
    private static volatile PlayerActivity ACTIVE = null;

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

    private PlayerOsd osd;

    private SurfaceView surface;
    private boolean live, recoveringLive;
    private int liveRetries = 0;
    private String engine = "libvlc";                // motor de reproducción, se registra en el log
    private int aspectMode = 0;                     // 0=Ajustar(fit), 1=Llenar(crop), 2=+Zoom, 3=Original
    private volatile VlcHandle vlcHandle;
    /**
     * The cycle methods capture the array reference before using an index, so a newer snapshot
     * replacing it cannot invalidate the chosen entry.
     */
    private volatile MediaPlayer.TrackDescription[] cachedAudioTracks, cachedSpuTracks; // snapshot del poll VLC
    /**
     * Both cursors start at 0 and advance before use, so the first press selects entry 1.
     */
    private int audioTrackCursor = 0, subtitleTrackCursor = 0;
    /**
     * videoW, videoH and pixelRatio are the values layout uses. geometryW and geometryH hold the
     * last size applied to the surface.
     */
    private int videoW = 0, videoH = 0; private float pixelRatio = 1f; private int geometryW = 0, geometryH = 0;
    /**
     * geometryRetries caps the re-measure loop at 8. The signature and timestamp suppress repeated
     * identical geometry logs.
     */
    private int geometryRetries = 0; private String lastGeometrySignature = null; private long lastGeometryLogAt = 0;
    private float brightness = -1f;                 // -1 = usar brillo del sistema
    private long startMs = 0;
    /**
     * The delivered URL always comes first, followed by the distinct alternatives. The index field
     * is reset to 0 whenever this list is rebuilt.
     */
    private final List<String> sources = new ArrayList<String>();  // cascada: urls alternativas del servidor
    private final List<String> declaredTypes = new ArrayList<String>();
    private boolean favorite;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index = 0;
    // ---- Canales: índice de ESTE canal en la lista global + total (para bloquear flechas que salgan del rango) ----
    private int channelIndex = -1, channelCount = 0;
    /**
     * zap sets this; playChannelAtIndex and deliverChannelFailure clear it and cancel zapGuard.
     */
    private boolean zapInFlight = false;              // evita spam de canales: una petición a la vez

    private String title = "";
    private String contentId = "";                   // clave estable del contenido
    private String resolution = "-";
    /**
     * playChannelAtIndex returns early while this is set.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    private static final String[] ASPECT_LABELS = {"Ajustar", "Llenar", "Zoom", "Original"};
    // Última geometría de vídeo conocida (ancho, alto, SAR)
    private volatile int cachedVideoW = 0, cachedVideoH = 0; private volatile float cachedSar = 1f;
    private LinearLayout actions;
    private ScrollView diagnosticScroll;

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
        sources.add(url.trim());
        // Alternatives arrive newline-separated and are trimmed, blanks dropped and duplicates
        // skipped in order. Example: url "a" with allSources "a\nb\n\nb" gives [a, b].
        if (allSources != null) for (String source : allSources.split("\n")) {
            String value = source.trim(); if (!value.isEmpty() && !sources.contains(value)) sources.add(value);
        }
        // Types are trimmed and lowercased but not de-duplicated, and blank lines are kept, so
        // entries follow the raw lines of types.
        if (types != null) for (String type : types.split("\n")) declaredTypes.add(type.trim().toLowerCase(Locale.US));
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

    /**
     * A single Runnable instance lets removeCallbacks cancel a pending pass, so bursts of requests
     * collapse into one applyAspect.
     */
    private final Runnable geometryPass = new Runnable() { public void run() { applyAspect(); } };

    private void requestGeometry(String reason) {
        // An explicit request restores the full retry budget and runs 250 ms later.
        geometryRetries = 0;
        handler.removeCallbacks(geometryPass);
        handler.postDelayed(geometryPass, 250);
        note("GEOMETRIA recalculo solicitado · " + reason);
    }

    private void scheduleGeometryRetry(String reason) {
        // Eight retries at 250 ms give up after about 2 s, until the next requestGeometry.
        if (geometryRetries >= 8) return;                 // sin bucle agresivo si el WM no entrega viewport
        geometryRetries++;
        handler.removeCallbacks(geometryPass);
        handler.postDelayed(geometryPass, 250);
        note("GEOMETRIA reintento " + geometryRetries + "/8 · " + reason);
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
            Net.http(base + (base.contains("?") ? "&" : "?") + "action=" + (on ? "add" : "remove"), "DraneTra/1.0 (Android TV; Media3)", "POST", 8000);
        }}).start();
            // The change is logged only when an endpoint is configured.
            note("FAVORITO=" + favorite);
        }
    }

}
