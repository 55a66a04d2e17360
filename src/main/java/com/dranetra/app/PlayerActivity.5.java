/*
 * Plays one stream full-screen with Media3 ExoPlayer while building a diagnostic trace of how that
 * playback went. createPlayer builds the player with live or on-demand buffering, attaches the
 * surface view, and registers listeners that write load events, state timestamps, track formats,
 * color data and errors into the fields above. Each listener captures the session number current
 * at build time and drops its events once exiting is set or playerSession has moved on, so the
 * session must change before a replacement player is built. buildSource picks an HLS or
 * progressive source from the URL's classification. describe flattens a playback error into a
 * multi-line cause chain. live and surface must be set before either method runs.
 */
package com.dranetra.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

/**
 * Reproductor a pantalla completa basado en Media3 (ExoPlayer).
 */
public class PlayerActivity extends Activity {

    /**
     * Chooses the smaller buffers and shorter HTTP timeouts in createPlayer and buildSource, and
     * on STATE_ENDED decides between live recovery and leaving the player.
     */
    private boolean live;

    /**
     * Replaced on every createPlayer call; listeners of an earlier instance still hold their old
     * session number, which is what lets them be told apart.
     */
    private ExoPlayer player;
    private SurfaceView surface;

    /**
     * Stay 0 until onVideoSizeChanged reports a size.
     */
    private int videoW = 0, videoH = 0;
    /**
     * Never zero or negative, because onVideoSizeChanged falls back to 1 when the reported ratio
     * is not positive.
     */
    private float pixelRatio = 1f;

    // Diagnóstico.
    private int playersCreated = 0;
    /**
     * Bound to the main looper; onPlayerError removes the pending timeout runnable from it before
     * recording the error.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read on STATE_ENDED: a live stream recovers only while this is true.
     */
    private volatile boolean videoVisible;

    /**
     * Hold "no" until the state is seen, then "sí (time)"; a repeated state overwrites the value,
     * so it shows the latest time.
     */
    private String tIdle = "no", tBuffering = "no", tReady = "no";
    private String tEnded = "no";
    /**
     * excCodeName, excCode and excCause keep their defaults until onPlayerError fills them.
     */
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
     * Baseline for firstFrameMs.
     */
    private long startedAt;
    // ms desde el arranque hasta el primer frame renderizado.
    private long firstFrameMs = -1;
    // ms desde prepare() hasta el primer frame renderizado; -1 = no confirmado.
    private long firstFrameAtMs = -1;
    /**
     * Zero means prepare() has not been stamped; readyMs and firstFrameAtMs then become -1 instead
     * of a bogus elapsed time.
     */
    private volatile long preparedAt = 0L;
    /**
     * Included in the onLoadCompleted trace line.
     */
    private String contentTypeSeen = "-";
    /**
     * Set by describe when providerReason extracts a reason from an HTTP error body.
     */
    private String providerMessage = "-";
    // ms desde prepare() hasta STATE_READY.
    private volatile long readyMs = -1;
    /**
     * Replaced only when a track change has at least one selected track, so an empty change keeps
     * the previous report.
     */
    private String mediaReport = "";
    // Código HTTP final visto en un error de respuesta.
    private String httpFinal = "-";
    // Sesión vigente del reproductor; los callbacks de otra sesión se descartan.
    private volatile int playerSession = 0;
    /**
     * Records which session built the current player; it is set right after the build and shown in
     * the surface-attach trace.
     */
    private volatile int media3OwnerSession = 0;

    // Generación de la superficie adjuntada al motor.
    private final AtomicInteger surfaceGeneration = new AtomicInteger(0);
    // Número de motores activos: Media3 es el único motor.
    private final AtomicInteger activeEngines = new AtomicInteger(0);
    // Compuerta de salida: una vez activada, los callbacks se descartan.
    private final AtomicBoolean exiting = new AtomicBoolean(false);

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
                    .hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return (getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when the display listed at least one HDR type, since every other result of
     * hdrDisplayReport starts with a different code.
     */
    private boolean displaySupportsHdr() {
        String report = hdrDisplayReport();
        return report.startsWith("hdr=");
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
                        .setUserAgent("DraneTra/1.0 (Android TV; Media3)")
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

}
