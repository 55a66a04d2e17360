/*
 * Runs side-by-side playback trials of one stream through several engines and gathers what each
 * one did into a text matrix: Media3 with its default HTTP stack (A), Media3 over OkHttp (B),
 * Media3 with altered MPEG-TS extractor flags (B2), an in-process libVLC player (C), and an
 * external-player slot that is refused (D). Candidate URLs and their declared MIME types come from
 * intent extras, and a button cycles through them. Each trial follows the same path: startTest
 * releases every engine and waits two seconds, launch creates a Result and samples the connection
 * counter, then the engine runs until an error, an HTML reply or the 25 s watchdog calls
 * finishTest, which releases everything and samples the counter again two seconds later. Engine
 * callbacks write into the trial's Result, and matrixText and classification read all stored
 * Results. The engineBusy flag, the current Result and the main-thread handler are shared by every
 * step, and releaseAll wipes every callback pending on that handler.
 */
package com.dranetra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * BANCO DE PRUEBAS A/B/B2/C/D.
 *
 * Flujo de cada prueba:
 *   0. liberar por completo cualquier motor anterior,
 *   1. esperar 2 s,
 *   2. abrir el stream.
 *
 * El contador de conexiones se lee por el endpoint administrativo, en
 * snapshots medidos ANTES, DURANTE y DESPUÉS de cada prueba.
 */
public class DiagnosticPlayerActivity extends Activity {

    private static final String TAG = "DraneTra";
    /**
     * Intent keys read once in onCreate; EXTRA_SOURCES and EXTRA_TYPES hold newline-separated
     * lists.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_SOURCES = "sources";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MEDIA = "media";
    /** MIME por fuente: la primera línea es la de EXTRA_URL y las demás, las de EXTRA_SOURCES. */
    public static final String EXTRA_TYPES = "types";
    /** Matriz de la última sesión. */
    public static volatile String LAST_MATRIX = "";

    // Espera entre liberar los motores y abrir el stream.
    private static final long ENGINE_GRACE_MS = 2000L;
    /**
     * Watchdog length, counted from the moment an engine is started rather than from the button
     * press, so a trial spans about 27 s from the press.
     */
    private static final long TEST_TIMEOUT_MS = 25000L;
    private static final int BG = 0xFF04070C;

    /**
     * Every delayed step (grace wait, 8 s sample, watchdog, after-sample) and every result posted
     * back from the sampling thread runs through this main-looper handler, so releaseAll can
     * cancel all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock format used for trace lines and for the "sí (…)" state markers stored in Result.
     */
    private final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Running event log that note appends to and matrixText prints; note caps it at 12000
     * characters.
     */
    private final StringBuilder trace = new StringBuilder();

    /**
     * Engine handles are non-null only while a trial is running; releaseAll stops them and sets
     * them back to null.
     */
    private ExoPlayer player;
    private LibVLC libVlc;
    private MediaPlayer vlcPlayer;
    private SurfaceView surface;
    private LinearLayout menu;
    private TextView statusView;
    private TextView infoView;
    private TextView header;
    private TextView reportView;
    private ScrollView reportScroll;

    /**
     * Candidate URLs in arrival order with duplicates removed; index selects the one the next
     * trial will play.
     */
    private final List<String> sources = new ArrayList<String>();
    /** MIME declarado de cada fuente. */
    private final List<String> declaredTypes = new ArrayList<String>();
    /**
     * One Result per trial id in first-run order; running the same id again replaces its earlier
     * Result.
     */
    private final Map<String, Result> results = new LinkedHashMap<String, Result>();
    private int index = 0;
    /**
     * Result of the most recently launched trial; the watchdog compares against it to ignore
     * timers left from earlier trials.
     */
    private Result current;
    /**
     * Gate that allows one trial at a time: set by startTest, cleared by finishTest, runExternal
     * and the manual release button.
     */
    private boolean engineBusy;
    /**
     * Last counter values read from the endpoint, shown by refreshInfo; -1 means not reported yet.
     */
    private int lastActive = -1;
    private int lastMax = -1;
    private String title = "";
    private String mediaKind = "live";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on through trials that can run for half a minute with no input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // Every extra is read with a null-intent guard, so a launch without an intent ends with an
        // empty source list and the notice below.
        String shown = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        String packed = intent == null ? null : intent.getStringExtra(EXTRA_SOURCES);
        if (intent != null && intent.getStringExtra(EXTRA_TITLE) != null) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        if (intent != null && intent.getStringExtra(EXTRA_MEDIA) != null) {
            mediaKind = intent.getStringExtra(EXTRA_MEDIA);
        }
        String packedTypes = intent == null ? null : intent.getStringExtra(EXTRA_TYPES);
        if (packedTypes != null) {
            // Types are split without dropping interior empty lines, so an empty entry keeps its
            // position and later makes classify fall back to the URL suffix.
            for (String candidate : packedTypes.split("\n")) {
                declaredTypes.add(candidate.trim().toLowerCase(Locale.US));
            }
        }
        // The shown URL goes first, which is why the first type line belongs to it.
        if (shown != null && !shown.isEmpty()) sources.add(shown);
        if (packed != null) {
            for (String candidate : packed.split("\n")) {
                candidate = candidate.trim();
                // Blank lines and repeats are skipped along with their type. Example: types
                // "hls\nts\nmp4", shown u1, packed "u1\nu2" gives sources [u1]; the packed u1
                // repeats, so types[1]="ts" is removed, leaving [hls, mp4], and u2 then lines up
                // with "mp4".
                if (candidate.isEmpty() || sources.contains(candidate)) {
                    // A skipped line drops its type too, so the types stay aligned with sources.
                    if (sources.size() < declaredTypes.size()) declaredTypes.remove(sources.size());
                    continue;
                }
                sources.add(candidate);
            }
        }

        // The UI is built before the empty-sources return so that statusView exists for the
        // message.
        buildUi();
        if (sources.isEmpty()) {
            statusView.setText("No se recibió ninguna fuente. Vuelve y abre un canal.");
            return;
        }
        note("BANCO A/B/B2/C/D listo · fuentes=" + sources.size()
                + " · canal=" + (title.isEmpty() ? "(sin título)" : title)
                + " · sondas ejecutadas=0");
        refreshInfo();
        showStatus("Selecciona una prueba. Ningún motor está activo.");
        // A sample with no Result stores its active count in PlayerActivity.CONS_BEFORE, which
        // launch later copies into each new Result.
        sampleConnections("inicial", null);
    }

    // ------------------------------------------------------------------
    // Interfaz
    // ------------------------------------------------------------------
    private void buildUi() {
        // The surface fills the root and the control panel is laid over it, so video plays behind
        // the buttons and text.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // One SurfaceView is shared by every engine; Media3 and libVLC each attach to it in turn.
        surface = new SurfaceView(this);
        surface.setLayoutParams(full);
        root.addView(surface);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(full);
        panel.setPadding(40, 28, 40, 28);

        header = new TextView(this);
        header.setText("BANEADOR TV · BANCO DE PRUEBAS A/B/B2/C/D"
                + (title.isEmpty() ? "" : " · " + title));
        header.setTextColor(0xFF19C3D1);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // Selector de prueba siempre visible.
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        menu.setPadding(0, 16, 0, 12);
        // Button ids must match the ids that launch dispatches on and that matrixText and
        // classification look up.
        menu.addView(testButton("A · MEDIA3 DEFAULT", "A"));
        menu.addView(testButton("B · MEDIA3 OKHTTP", "B"));
        menu.addView(testButton("B2 · TS EXPERIMENTAL", "B2"));
        menu.addView(testButton("C · LIBVLC", "C"));
        menu.addView(testButton("D · EXTERNO", "D"));

        LinearLayout util = new LinearLayout(this);
        util.setOrientation(LinearLayout.HORIZONTAL);
        Button matrix = plainButton("VER MATRIZ", new View.OnClickListener() {
            @Override public void onClick(View view) { showReport(matrixText()); }
        });
        Button next = plainButton("CAMBIAR FUENTE", new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (sources.isEmpty()) return;
                // Wraps around: with three sources, index 2 goes back to 0. It does not check
                // engineBusy; a running trial keeps the URL it stored in its Result.
                index = (index + 1) % sources.size();
                refreshInfo();
                showStatus("Fuente activa " + (index + 1) + "/" + sources.size()
                        + " · " + Net.sanitize(sources.get(index)));
            }
        });
        Button kill = plainButton("LIBERAR MOTORES", new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Clears the busy flag whatever state the trial was in; the delayed sample
                // afterwards is written to current, which may be the Result of an earlier finished
                // trial, or is handed to sampleConnections as null if nothing has been launched.
                releaseAll("liberación manual");
                engineBusy = false;
                showStatus("Todos los motores liberados. active_cons se medirá en 2 s.");
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        sampleConnections("después", current);
                    }
                }, ENGINE_GRACE_MS);
            }
        });
        Button exit = plainButton("VOLVER", new View.OnClickListener() {
            @Override public void onClick(View view) { leave(); }
        });
        util.addView(matrix);
        util.addView(next);
        util.addView(kill);
        util.addView(exit);

        infoView = new TextView(this);
        infoView.setTextColor(0xFFE6F1F5);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        infoView.setPadding(0, 4, 0, 8);

        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusView.setPadding(0, 8, 0, 8);

        reportView = new TextView(this);
        reportView.setTextColor(0xFF9FB3C8);
        reportView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reportScroll = new ScrollView(this);
        reportScroll.addView(reportView);

        panel.addView(header);
        panel.addView(menu);
        panel.addView(util);
        panel.addView(infoView);
        panel.addView(statusView);
        panel.addView(reportScroll);
        root.addView(panel);
        setContentView(root);
    }

    private Button testButton(String label, final String id) {
        return plainButton(label, new View.OnClickListener() {
            @Override public void onClick(View view) { startTest(id); }
        });
    }

    private Button plainButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(true);
        // Made explicitly focusable so key and remote navigation can move between the buttons.
        button.setFocusable(true);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 0, 8, 0);
        button.setLayoutParams(params);
        return button;
    }

    // ------------------------------------------------------------------
    // Ejecución segura de una prueba
    // ------------------------------------------------------------------
    private void startTest(final String id) {
        // Does nothing when there are no sources, because launch reads sources.get(index).
        if (sources.isEmpty()) return;
        if (engineBusy) {
            showStatus("Hay un motor en curso. Pulsa LIBERAR MOTORES antes de otra prueba.");
            return;
        }
        // The flag is set before the grace wait, so a second press during those two seconds is
        // refused instead of queuing a second launch.
        engineBusy = true;
        // 0. Liberación completa: sólo tras ella empieza el contador de gracia.
        releaseAll("preparación de la prueba " + id);
        showStatus("Prueba " + id + ": liberando motores y esperando 2 s antes de abrir el stream…");
        // Opening waits ENGINE_GRACE_MS after the release; the isFinishing check stops a launch
        // that would otherwise run while the activity is closing.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                launch(id);
            }
        }, ENGINE_GRACE_MS);
    }

    private void launch(String id) {
        // The source is read when the grace wait ends, not when the button was pressed, so
        // switching source during the wait changes what plays.
        String url = sources.get(index);
        current = new Result();
        current.id = id;
        current.url = url;
        // Seeds the counters with the last values the app has shared; the "antes" sample below
        // overwrites them when the endpoint answers.
        current.consBefore = PlayerActivity.CONS_BEFORE;
        current.consMax = PlayerActivity.CONS_MAX;
        results.put(id, current);
        note("PRUEBA " + id + " · fuente " + (index + 1) + "/" + sources.size()
                + " · url=[redacted] · scheme=" + schemeOf(url)
                + " · origen=[redacted] · sondas previas=0");
        sampleConnections("antes", current);

        // D and C take their own paths; every other id, meaning A, B or B2, goes through Media3.
        if ("D".equals(id)) {
            runExternal(url);
        } else if ("C".equals(id)) {
            runLibVlc(url);
        } else {
            runMedia3(id, url);
        }
    }

    // ------------------------------------------------------------------
    // Motor Media3: A (DefaultHttpDataSource) · B (OkHttp) · B2 (TS experimental)
    // ------------------------------------------------------------------
    private void runMedia3(final String id, String url) {
        final Result result = current;
        result.engine = "A".equals(id) ? "Media3 1.4.1 · DefaultHttpDataSource"
                : "B".equals(id) ? "Media3 1.4.1 · OkHttpDataSource 4.12.0"
                : "Media3 1.4.1 · extractor MPEG-TS experimental";

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        // Buffering targets: at least 15 s and at most 50 s buffered, playback starts after 1.5 s,
        // and after a rebuffer it resumes after 3 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 3000).build();
        player = new ExoPlayer.Builder(this, renderers).setLoadControl(loadControl).build();
        player.setVideoSurfaceView(surface);
        // Listeners are attached before prepare() so that no load, format or error event from the
        // first request is missed.
        attachAnalytics(result);
        attachPlayerListener(result);

        MediaSource source;
        try {
            source = buildSource(id, url, result);
        } catch (Throwable error) {
            result.error = "no se pudo construir la fuente: " + error;
            finishTest(result, "error de construcción");
            return;
        }
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
        // Set right after prepare(); Media3 delivers its callbacks later on this same main looper,
        // so the timing callbacks always see a non-zero start time here.
        result.preparedAt = System.currentTimeMillis();
        note("PRUEBA " + id + " · prepare() a las " + stamp.format(new Date()));
        showStatus("Prueba " + id + " en curso · " + result.engine);
        // Starts the 25 s watchdog, then samples the counter 8 s in, while the stream should
        // already be loading.
        armTimeout(result);
        handler.postDelayed(new Runnable() {
            @Override public void run() { sampleConnections("durante", result); }
        }, 8000);
    }

    private MediaSource buildSource(String id, String url, Result result) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "*/*");

        String shape = classify(url);
        DataSource.Factory httpFactory;
        // B routes requests through OkHttp with a network interceptor that writes the headers,
        // status and redirect chain of each hop into the Result.
        if ("B".equals(id)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .addNetworkInterceptor(new HeaderRecorder(result))
                    .build();
            httpFactory = new OkHttpDataSource.Factory(client)
                    .setUserAgent(Net.UA)
                    .setDefaultRequestProperties(headers);
            // Placeholder text; the interceptor replaces it with the headers actually sent once
            // the first request goes out.
            result.requestHeaders = "User-Agent: " + Net.UA + " · Accept: */* (los demás los añade OkHttp)";
        } else {
            // A and B2 use the platform HTTP stack with a 15 s connect and 20 s read timeout, and
            // allow redirects that switch between http and https.
            httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Net.UA)
                    .setAllowCrossProtocolRedirects(true)
                    .setKeepPostFor302Redirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(20000)
                    .setDefaultRequestProperties(headers);
            result.requestHeaders = "User-Agent: " + Net.UA + " · Accept: */* (los demás los añade HttpURLConnection)";
        }

        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // HLS gets an explicit playlist MIME and an HLS source; chunkless preparation lets Media3
        // prepare from the playlist without first loading media segments when the playlist
        // declares enough codec information.
        if ("hls".equals(shape)) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
            result.mime = MimeTypes.APPLICATION_M3U8;
            HlsMediaSource.Factory hls = new HlsMediaSource.Factory(httpFactory)
                    .setAllowChunklessPreparation(true);
            if ("B2".equals(id)) {
                // B2 inside HLS turns on access-unit detection and non-IDR keyframes for the TS
                // segments, with CEA-608 exposure off.
                hls.setExtractorFactory(new DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        | DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                        false));
                result.extractor = "DefaultHlsExtractorFactory (TS dentro de HLS)";
                result.tsFlags = "FLAG_DETECT_ACCESS_UNITS | FLAG_ALLOW_NON_IDR_KEYFRAMES";
            } else {
                result.extractor = "DefaultHlsExtractorFactory (por defecto)";
                result.tsFlags = "por defecto";
            }
            return hls.createMediaSource(item.build());
        }
        // For the progressive path a MIME hint is set only for recognised shapes; an unknown shape
        // sets none, so mime stays "-" and the extractors must detect the container from the
        // bytes.
        if ("mpegts".equals(shape)) {
            item.setMimeType(MimeTypes.VIDEO_MP2T);
            result.mime = MimeTypes.VIDEO_MP2T;
        } else if ("mp4".equals(shape)) {
            item.setMimeType(MimeTypes.VIDEO_MP4);
            result.mime = MimeTypes.VIDEO_MP4;
        } else if ("mkv".equals(shape)) {
            item.setMimeType(MimeTypes.VIDEO_MATROSKA);
            result.mime = MimeTypes.VIDEO_MATROSKA;
        }

        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
        // B2 on a direct stream applies the same two TS flags to the progressive extractors
        // instead of the HLS ones.
        if ("B2".equals(id)) {
            // Modo TS por defecto con las dos banderas de access units.
            extractors.setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                    | DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
            result.extractor = "DefaultExtractorsFactory → TsExtractor (MODE por defecto: MULTI_PMT)";
            result.tsFlags = "FLAG_DETECT_ACCESS_UNITS | FLAG_ALLOW_NON_IDR_KEYFRAMES";
        } else {
            result.extractor = "DefaultExtractorsFactory (por defecto)";
            result.tsFlags = "por defecto";
        }
        return new ProgressiveMediaSource.Factory(httpFactory, extractors)
                .createMediaSource(item.build());
    }

    private void attachAnalytics(final Result result) {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onLoadCompleted(EventTime eventTime, LoadEventInfo info, MediaLoadData data) {
                // Bytes add up over every load, whether playlist, segment or progressive chunk,
                // for the whole trial.
                result.bytes += info.bytesLoaded;
                readHeaders(result, info);
                note("onLoadCompleted · " + info.bytesLoaded + " bytes · total="
                        + result.bytes + " · content-type=" + result.contentType);
                // After every completed load an HTML content type can end the trial early.
                maybeHtml(result);
            }
            @Override public void onLoadError(EventTime eventTime, LoadEventInfo info, MediaLoadData data,
                                              IOException error, boolean wasCanceled) {
                // Failed loads still add their partial bytes, and their status code is taken from
                // the exception.
                result.bytes += info.bytesLoaded;
                readHeaders(result, info);
                httpFromError(result, error);
                note("onLoadError · " + error.getClass().getSimpleName()
                        + " · bytes=" + info.bytesLoaded + " · cancelado=" + wasCanceled);
            }
            @Override public void onLoadCanceled(EventTime eventTime, LoadEventInfo info, MediaLoadData data) {
                note("onLoadCanceled · bytes=" + info.bytesLoaded);
            }
            @Override public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                result.firstFrame = true;
                // Time from prepare() to first frame; for example preparedAt 1000 and a frame at
                // 3400 gives 2400 ms. A zero preparedAt yields -1.
                result.firstFrameMs = result.preparedAt > 0
                        ? System.currentTimeMillis() - result.preparedAt : -1;
                note("PRIMER FRAME RENDERIZADO · " + result.firstFrameMs + " ms desde prepare()");
                showStatus("Prueba " + result.id + ": VIDEO VISIBLE en "
                        + result.firstFrameMs + " ms.");
                result.outcome = "VIDEO VISIBLE";
                // The matrix is refreshed at once, but the trial is not ended here; playback
                // continues until the watchdog closes it as "video visible".
                LAST_MATRIX = matrixText();
            }
            @Override public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                                            DecoderReuseEvaluation dropInfo) {
                // Stored as sample MIME plus the codecs string when one is present, for example
                // "video/avc / avc1.64001f".
                result.videoCodec = format.sampleMimeType
                        + (format.codecs == null ? "" : " / " + format.codecs);
                // Formats without a known size report a non-positive width, so an earlier
                // resolution is kept.
                if (format.width > 0) {
                    result.resolution = format.width + "x" + format.height;
                }
                note("Video format · " + result.videoCodec + " " + result.resolution);
            }
            @Override public void onAudioInputFormatChanged(EventTime eventTime, Format format,
                                                            DecoderReuseEvaluation dropInfo) {
                result.audioCodec = format.sampleMimeType
                        + (format.codecs == null ? "" : " / " + format.codecs);
            }
            @Override public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                            long initializedTimestampMs, long initializationDurationMs) {
                result.videoDecoder = decoderName;
                note("Decoder de video inicializado · " + decoderName);
            }
            @Override public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                                            long initializedTimestampMs, long initializationDurationMs) {
                result.audioDecoder = decoderName;
            }
            @Override public void onDroppedVideoFrames(EventTime eventTime, int dropped, long elapsedMs) {
                // Dropped frames add up over the whole trial.
                result.droppedFrames += dropped;
            }
        });
    }

    private void attachPlayerListener(final Result result) {
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                String now = stamp.format(new Date());
                // Each entry into BUFFERING overwrites the time, so the matrix shows the latest
                // one.
                if (state == Player.STATE_BUFFERING) result.buffering = "sí (" + now + ")";
                if (state == Player.STATE_READY) {
                    result.ready = "sí (" + now + ")";
                    // Recomputed on every READY, so after a rebuffer it reflects the most recent
                    // return to READY, not the first.
                    result.readyMs = result.preparedAt > 0
                            ? System.currentTimeMillis() - result.preparedAt : -1;
                    note("STATE_READY en " + result.readyMs + " ms");
                    showStatus("Prueba " + result.id + ": STATE_READY en "
                            + result.readyMs + " ms · esperando primer frame…");
                }
                note("Media3 estado=" + state);
            }
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                if (videoSize.width > 0) {
                    result.resolution = videoSize.width + "x" + videoSize.height;
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                result.errorCode = error.errorCode;
                result.errorCodeName = error.getErrorCodeName();
                result.error = Net.sanitize(String.valueOf(error.getMessage()));
                // Only the direct cause is inspected here; httpFromError walks the whole chain for
                // load errors.
                Throwable cause = error.getCause();
                if (cause != null) {
                    result.error += " ↳ " + cause.getClass().getSimpleName()
                            + (cause.getMessage() == null ? "" : ": "
                                    + Net.sanitize(cause.getMessage()));
                    // An HTTP error status is taken from the cause, and the response body is
                    // scanned for a provider reason.
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException http =
                                (HttpDataSource.InvalidResponseCodeException) cause;
                        result.http = String.valueOf(http.responseCode);
                        String provider = providerReason(http.responseBody);
                        if (provider != null) result.providerMessage = provider;
                    }
                }
                if (error instanceof ExoPlaybackException) {
                    ExoPlaybackException exo = (ExoPlaybackException) error;
                    // Renderer failures record the renderer's name, or "renderer" when Media3
                    // gives none.
                    if (exo.type == ExoPlaybackException.TYPE_RENDERER) {
                        result.renderer = exo.rendererName == null ? "renderer" : exo.rendererName;
                    }
                }
                note("Media3 ERROR " + result.errorCodeName + " (" + result.errorCode
                        + ") · " + result.error);
                // Any player error ends the trial with its error-code name as the reason.
                finishTest(result, "PlaybackException " + result.errorCodeName);
            }
        });
    }

    /**
     * Cada byte y cada encabezado salen de eventos que ExoPlayer ya recibió
     * por su cuenta: ningún camino añade una sonda ni abre una segunda
     * conexión al proveedor.
     */
    private void readHeaders(Result result, LoadEventInfo info) {
        // Reads only headers Media3 already got on its own load; null info, null header maps, null
        // names and empty value lists are skipped.
        if (info == null) return;
        Map<String, List<String>> headers = info.responseHeaders;
        if (headers == null) return;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String name = entry.getKey();
            if (name == null) continue;
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty()) continue;
            // Content-Type and Location are overwritten by every load, so the last load's values
            // win.
            if ("content-type".equalsIgnoreCase(name)) {
                result.contentType = values.get(0);
            }
            if ("location".equalsIgnoreCase(name)) {
                result.redirects = Net.sanitize(values.get(0));
            }
        }
        // Without an explicit status, bytes received on a load are taken as an accepted 200; a
        // status already written by the interceptor or an error is left alone.
        if ("-".equals(result.http) && result.bytes > 0) result.http = "200 (carga aceptada por Media3)";
        // The full response header list is captured only once, from the first load that has any.
        if ("-".equals(result.responseHeaders)) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                text.append(entry.getKey()).append(": ")
                        .append(Net.sanitize(entry.getValue().get(0))).append(" · ");
            }
            if (text.length() > 0) result.responseHeaders = text.toString();
        }
    }

    private void httpFromError(Result result, IOException error) {
        // Walks the cause chain until it finds an HTTP status exception and stops at the first
        // one.
        Throwable current = error;
        while (current != null) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException http =
                        (HttpDataSource.InvalidResponseCodeException) current;
                result.http = String.valueOf(http.responseCode);
                String provider = providerReason(http.responseBody);
                if (provider != null) result.providerMessage = provider;
                return;
            }
            // A throwable that is its own cause ends the walk instead of repeating it forever.
            current = current.getCause() == current ? null : current.getCause();
        }
    }

    /** Termina la prueba si el proveedor responde con HTML en lugar de contenido. */
    private void maybeHtml(Result result) {
        // After the first frame, HTML loads no longer end the trial.
        if (result.firstFrame) return;
        // Substring match, so "text/html; charset=utf-8" also counts.
        if (!result.contentType.toLowerCase(Locale.US).contains("text/html")) return;
        result.error = "HTTP 200 con Content-Type " + result.contentType
                + (result.providerMessage.equals("-") ? " · el proveedor devolvió HTML en lugar de contenido IPTV"
                : " · el proveedor informó: " + result.providerMessage);
        finishTest(result, "respuesta IPTV inválida (HTML)");
    }

    // ------------------------------------------------------------------
    // Motor C: libVLC interno, la misma APK, la misma Surface
    // ------------------------------------------------------------------
    private void runLibVlc(String url) {
        final Result result = current;
        result.engine = "libVLC 3.6.5 interno";
        result.mime = "(libVLC no requiere MIME declarado)";
        try {
            ArrayList<String> options = new ArrayList<String>();
            // Stops libVLC from searching for subtitle files next to the media.
            options.add("--no-sub-autodetect-file");
            libVlc = new LibVLC(this, options);
            vlcPlayer = new MediaPlayer(libVlc);
            IVLCVout vout = vlcPlayer.getVLCVout();
            vout.setVideoView(surface);
            // Falls back to 1920x1080 when the surface has not been laid out yet and reports zero
            // size.
            vout.setWindowSize(surface.getWidth() > 0 ? surface.getWidth() : 1920,
                    surface.getHeight() > 0 ? surface.getHeight() : 1080);
            // Views are attached before play() so the first decoded frames have a surface.
            vout.attachViews();
            vlcPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        case MediaPlayer.Event.Opening:
                            result.opening = "sí (" + stamp.format(new Date()) + ")";
                            note("libVLC Opening");
                            break;
                        case MediaPlayer.Event.Buffering:
                            // getBuffering da porcentaje, no estado de ExoPlayer.
                            result.buffering = "sí · " + (int) event.getBuffering() + "%";
                            break;
                        case MediaPlayer.Event.Playing:
                            result.playing = "sí (" + stamp.format(new Date()) + ")";
                            // libVLC has no READY state, so reaching Playing fills both the ready
                            // time and the ready column.
                            result.readyMs = result.preparedAt > 0
                                    ? System.currentTimeMillis() - result.preparedAt : -1;
                            result.ready = "sí · estado Playing";
                            note("libVLC Playing en " + result.readyMs + " ms");
                            readVlcTracks(result);
                            break;
                        case MediaPlayer.Event.EndReached:
                            note("libVLC EndReached");
                            break;
                        // An error event ends the trial immediately, like a Media3 player error.
                        case MediaPlayer.Event.EncounteredError:
                            result.error = "libVLC EncounteredError";
                            note("libVLC EncounteredError");
                            finishTest(result, "libVLC EncounteredError");
                            break;
                        case MediaPlayer.Event.Vout:
                            // The first Vout event with at least one output marks the first frame;
                            // later Vout events do not move the recorded time.
                            if (event.getVoutCount() > 0 && !result.firstFrame) {
                                result.firstFrame = true;
                                result.firstFrameMs = result.preparedAt > 0
                                        ? System.currentTimeMillis() - result.preparedAt : -1;
                                result.outcome = "VIDEO VISIBLE";
                                note("libVLC Vout=" + event.getVoutCount()
                                        + " · VIDEO VISIBLE en " + result.firstFrameMs + " ms");
                                showStatus("Prueba C (libVLC): VIDEO VISIBLE en "
                                        + result.firstFrameMs + " ms.");
                                readVlcTracks(result);
                                LAST_MATRIX = matrixText();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // Se reproduce la URL original sin modificarla.
            Media media = new Media(libVlc, Uri.parse(url));
            // Hardware decoding is enabled but not forced.
            media.setHWDecoderEnabled(true, false);
            vlcPlayer.setMedia(media);
            // The local media handle is released once it has been handed to the player, following
            // libVLC's reference-counting pattern.
            media.release();
            // The start time is taken just before play() so that Playing and Vout times are
            // measured from the play call.
            result.preparedAt = System.currentTimeMillis();
            vlcPlayer.play();
            note("libVLC play() · misma URL original, sin sondas previas");
            showStatus("Prueba C en curso · libVLC 3.6.5 interno");
            armTimeout(result);
            handler.postDelayed(new Runnable() {
                @Override public void run() { sampleConnections("durante", result); }
            }, 8000);
        } catch (Throwable error) {
            // Any failure to start libVLC, including a missing native library, is stored in the
            // Result and ends the trial through finishTest.
            result.error = "libVLC no pudo iniciarse: " + error.getClass().getSimpleName()
                    + (error.getMessage() == null ? "" : " · " + error.getMessage());
            note(result.error);
            finishTest(result, "libVLC no disponible");
        }
    }

    private void readVlcTracks(Result result) {
        try {
            // Track details are best effort; any exception leaves the codec and resolution values
            // as they were.
            IMedia.VideoTrack video = vlcPlayer.getCurrentVideoTrack();
            if (video != null) {
                result.videoCodec = video.codec == null ? "-" : video.codec;
                result.resolution = video.width + "x" + video.height;
                result.tracks = "video " + result.videoCodec + " " + result.resolution;
            }
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Motor D: reproductor externo, deshabilitado
    // ------------------------------------------------------------------
    private void runExternal(String url) {
        // No engine is started, so there is no watchdog and no finishTest; the busy flag is
        // cleared here instead.
        Result result = current;
        result.engine = "Reproductor externo";
        result.outcome = "deshabilitado por política de seguridad";
        result.error = "La URL resuelta no se comparte con aplicaciones externas.";
        showStatus("Prueba D deshabilitada por seguridad.");
        engineBusy = false;
        LAST_MATRIX = matrixText();
    }

    // ------------------------------------------------------------------
    // Cierre de pruebas y liberación
    // ------------------------------------------------------------------
    private void armTimeout(final Result result) {
        // Fires TEST_TIMEOUT_MS after the engine starts and closes the trial either way: as "video
        // visible" if a frame was shown, otherwise with a summary of the last known state.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Skips when the activity is closing or when a newer trial has replaced this one.
                if (isFinishing() || result != current) return;
                if (result.firstFrame) {
                    finishTest(result, "video visible");
                } else {
                    // An error recorded earlier is kept rather than replaced by the timeout
                    // summary.
                    if ("-".equals(result.error)) {
                        result.error = "sin primer frame en 25 s · último estado: BUFFERING="
                                + result.buffering + " READY=" + result.ready + " bytes=" + result.bytes;
                    }
                    finishTest(result, "watchdog de la prueba");
                }
            }
        }, TEST_TIMEOUT_MS);
    }

    private void finishTest(final Result result, String reason) {
        // Skips when no trial is running and this one never showed video, so a second end signal
        // after the first does nothing.
        if (!engineBusy && !result.firstFrame) return;
        note("PRUEBA " + result.id + " terminada · " + reason);
        // Only the "en curso" sentinel is replaced, so an outcome set earlier, such as "VIDEO
        // VISIBLE", survives.
        if (result.outcome.equals("en curso")) {
            result.outcome = result.firstFrame ? "VIDEO VISIBLE" : "sin video · " + reason;
        }
        // The release happens before the after-sample is scheduled, because releaseAll clears
        // every pending handler callback and would cancel it.
        releaseAll("fin de la prueba " + result.id);
        engineBusy = false;
        handler.postDelayed(new Runnable() {
            @Override public void run() { sampleConnections("después", result); }
        }, ENGINE_GRACE_MS);
        LAST_MATRIX = matrixText();
        // The full matrix is shown after every trial so each run can be compared without pressing
        // VER MATRIZ.
        showReport(matrixText());
        showStatus("Prueba " + result.id + ": " + result.outcome
                + " · selecciona la siguiente prueba cuando quieras.");
    }

    private void releaseAll(String why) {
        // Cancels everything pending on the handler: the grace launch, the watchdog, the 8 s
        // sample and results not yet posted back from a sampling thread.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Pause, stop, clear and release in sequence, then drop the reference so that a later
            // trial builds a fresh player.
            player.setPlayWhenReady(false);
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
            note("Media3 RELEASE (" + why + ") · " + stamp.format(new Date()));
        }
        if (vlcPlayer != null) {
            // libVLC failures during shutdown are swallowed so the handle is still set to null and
            // the LibVLC instance below is still released.
            try {
                vlcPlayer.stop();
                vlcPlayer.getVLCVout().detachViews();
                vlcPlayer.release();
            } catch (Throwable ignored) {
            }
            vlcPlayer = null;
            note("libVLC RELEASE (" + why + ") · " + stamp.format(new Date()));
        }
        // The LibVLC instance is released after its player.
        if (libVlc != null) {
            try {
                libVlc.release();
            } catch (Throwable ignored) {
            }
            libVlc = null;
        }
    }

    // ------------------------------------------------------------------
    // Contador de conexiones (endpoint administrativo)
    // ------------------------------------------------------------------
    private void sampleConnections(final String stage, final Result result) {
        // The endpoint address comes from PlayerActivity; without one nothing is sampled and only
        // a trace line is written.
        final String url = PlayerActivity.STATUS_URL;
        // The "http" prefix check also admits https addresses.
        if (url == null || !url.startsWith("http")) {
            note("CONEXIONES (" + stage + "): sin endpoint administrativo informado");
            return;
        }
        // The request runs on a new thread, since Android forbids network access on the main
        // thread; the parsed values are posted back to the handler.
        new Thread(new Runnable() {
            @Override public void run() {
                Net.HttpResult reply = Net.http(url, Net.UA, "GET", 8000);
                // Either count is -1 when the body is missing or has no readable number for that
                // field.
                final int active = intField(reply.body, "active_connections");
                final int max = intField(reply.body, "max_connections");
                handler.post(new Runnable() {
                    @Override public void run() {
                        // A reported maximum also updates the value shared through PlayerActivity.
                        if (max >= 0) PlayerActivity.CONS_MAX = max;
                        if (result != null) {
                            if (max >= 0) result.consMax = max;
                            // The stage name picks which counter of the Result receives the active
                            // count.
                            if ("antes".equals(stage)) result.consBefore = active;
                            else if ("durante".equals(stage)) result.consDuring = active;
                            else if ("después".equals(stage)) result.consAfter = active;
                        } else if (active >= 0) {
                            // With no Result, the reading becomes the shared baseline that the
                            // next launch copies.
                            PlayerActivity.CONS_BEFORE = active;
                        }
                        if (active >= 0) lastActive = active;
                        if (max >= 0) lastMax = max;
                        refreshInfo();
                        note("CONEXIONES (" + stage + "): active_cons="
                                + (active < 0 ? "no informado" : String.valueOf(active))
                                + " · max_connections=" + (max < 0 ? "no informado" : String.valueOf(max))
                                + " · origen=player_api.php (consulta administrativa)");
                    }
                });
            }
        }).start();
    }

    // ------------------------------------------------------------------
    // Salida y helpers
    // ------------------------------------------------------------------
    private void leave() {
        // Engines are released before finishing so nothing keeps playing or calling back into a
        // closing activity.
        releaseAll("salida del banco de pruebas");
        LAST_MATRIX = matrixText();
        finish();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the same exit path as the VOLVER button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDestroy() {
        // Release here also cancels any grace launch or watchdog still pending when the activity
        // is destroyed.
        releaseAll("onDestroy");
        super.onDestroy();
    }

    private String matrixText() {
        // Describes the source currently selected, which can differ from the URL a stored trial
        // used if the source was switched.
        String url = sources.isEmpty() ? "" : sources.get(index);
        StringBuilder out = new StringBuilder();
        out.append("BANEADOR TV · MATRIZ A/B/B2/C/D\n");
        out.append(stamp.format(new Date())).append('\n');
        out.append("Canal: ").append(title.isEmpty() ? "(sin título)" : title).append('\n');
        out.append("Fuente ").append(index + 1).append('/').append(sources.size())
                .append(" · [redacted]\n");
        out.append("Scheme ").append(schemeOf(url)).append(" · origen [redacted]\n");
        out.append("Sondas ejecutadas antes de cada motor: 0\n");
        out.append("max_connections (proveedor, dinámico): ")
                .append(PlayerActivity.CONS_MAX < 0 ? "no informado" : PlayerActivity.CONS_MAX)
                .append("\n\n");
        // Trials are always listed in this fixed order, whatever order they were run in; ids never
        // run print as pending.
        String[] ids = {"A", "B", "B2", "C", "D"};
        for (String id : ids) {
            Result result = results.get(id);
            out.append("----- ").append(id).append(" · ")
                    .append(result == null ? "no ejecutada" : result.engine).append(" -----\n");
            if (result == null) {
                out.append("  (pendiente)\n\n");
                continue;
            }
            out.append("  MIME: ").append(result.mime).append('\n');
            out.append("  HTTP: ").append(result.http).append('\n');
            out.append("  Content-Type: ").append(result.contentType).append('\n');
            out.append("  Redirects: ").append(result.redirects).append('\n');
            out.append("  Bytes recibidos: ").append(result.bytes).append('\n');
            out.append("  Extractor: ").append(result.extractor).append('\n');
            out.append("  Flags TS: ").append(result.tsFlags).append('\n');
            out.append("  Video codec: ").append(result.videoCodec).append('\n');
            out.append("  Audio codec: ").append(result.audioCodec).append('\n');
            out.append("  Resolución: ").append(result.resolution).append('\n');
            out.append("  Decoder video: ").append(result.videoDecoder).append('\n');
            out.append("  Decoder audio: ").append(result.audioDecoder).append('\n');
            out.append("  Opening (libVLC): ").append(result.opening).append('\n');
            out.append("  BUFFERING: ").append(result.buffering).append('\n');
            out.append("  READY / Playing: ").append(result.ready).append(" / ").append(result.playing).append('\n');
            out.append("  Primer frame: ")
                    .append(result.firstFrame ? "sí · " + result.firstFrameMs + " ms" : "no").append('\n');
            out.append("  Video visible: ").append(result.firstFrame ? "SÍ" : "NO").append('\n');
            out.append("  ms hasta READY/Playing: ")
                    .append(result.readyMs < 0 ? "-" : String.valueOf(result.readyMs)).append('\n');
            out.append("  Dropped frames: ").append(result.droppedFrames).append('\n');
            out.append("  errorCode: ").append(result.errorCode).append(" · ")
                    .append(result.errorCodeName).append('\n');
            out.append("  Renderer: ").append(result.renderer).append('\n');
            out.append("  Error: ").append(result.error).append('\n');
            out.append("  Mensaje del proveedor: ").append(result.providerMessage).append('\n');
            out.append("  Headers enviados: ").append(result.requestHeaders).append('\n');
            out.append("  Headers recibidos: ").append(result.responseHeaders).append('\n');
            out.append("  active_cons antes/durante/después: ")
                    .append(result.consBefore < 0 ? "-" : result.consBefore).append(" / ")
                    .append(result.consDuring < 0 ? "-" : result.consDuring).append(" / ")
                    .append(result.consAfter < 0 ? "-" : result.consAfter)
                    .append("  (max=").append(result.consMax < 0 ? "-" : result.consMax).append(")\n");
            out.append("  Resultado: ").append(result.outcome).append("\n\n");
        }
        // The matrix ends with the classification and the full event trace.
        out.append("CLASIFICACIÓN\n  ").append(classification()).append("\n\n");
        out.append("EVENTOS\n").append(trace);
        return out.toString();
    }

    /**
     * Checks run in a fixed order and the first match wins; success means only that a first frame
     * was shown.
     */
    private String classification() {
        Result a = results.get("A");
        Result b = results.get("B");
        Result b2 = results.get("B2");
        Result c = results.get("C");
        Result d = results.get("D");
        boolean aOk = a != null && a.success();
        boolean bOk = b != null && b.success();
        boolean b2Ok = b2 != null && b2.success();
        boolean cOk = c != null && c.success();
        // A and C both playing is checked before A alone, so that pair reports case 6, not case 1.
        if (aOk && cOk) {
            return "CASO 6 · Media3 y libVLC reproducen: mantener Media3 principal.";
        }
        if (aOk) return "CASO 1 · Media3 actual es viable con esta fuente.";
        // Cases 2 to 4 require A to have run (and failed, since a passing A returns above) before
        // B, B2 or C can explain the failure.
        if (a != null && bOk) {
            return "CASO 2 · Fallo localizado en la capa HTTP/DataSource anterior.";
        }
        if (a != null && b != null && b2Ok) {
            return "CASO 3 · Fallo compatible con la interpretación/extracción MPEG-TS anterior.";
        }
        if (a != null && cOk) {
            return "CASO 4 · Media3 falla y libVLC INTERNO reproduce la MISMA URL desde la misma "
                    + "APK: el problema queda localizado en la cadena Media3/extractor/decoder.";
        }
        // Case 5 needs C to have failed and D to have been run.
        if (c != null && !cOk && d != null) {
            return "CASO 5 · libVLC interno falló; compara con el resultado del reproductor "
                    + "externo (headers, UA, opciones de demux) sin asumir causa.";
        }
        // Example: A failed with provider marker TOKEN and C was never run gives case 7 with
        // TOKEN; without a provider marker the trials are still inconclusive.
        if (a != null && !aOk && (c == null || !cOk)) {
            String provider = a.providerMessage;
            if (!"-".equals(provider)) {
                return "CASO 7 · Todos los motores probados fallaron y el proveedor informó: " + provider;
            }
            return "Sin conclusión todavía: faltan pruebas por ejecutar.";
        }
        return "Sin conclusión todavía: ejecuta A, luego B, B2, C y D.";
    }

    private void showReport(String text) {
        reportView.setText(text);
        reportScroll.scrollTo(0, 0);
    }

    private void showStatus(String text) {
        statusView.setText(text);
    }

    /**
     * Every trace line also goes to logcat with the same timestamp.
     */
    private void note(String message) {
        String line = stamp.format(new Date()) + " " + message;
        Log.i(TAG, "AB · " + line);
        trace.append(line).append('\n');
        // Keeps the newest 12000 characters; at length 12050 the oldest 50 are deleted, which may
        // cut the first line in half.
        if (trace.length() > 12000) trace.delete(0, trace.length() - 12000);
    }

    private void refreshInfo() {
        // Guarded because the info line can be refreshed before buildUi has created the view.
        if (infoView == null) return;
        String url = sources.isEmpty() ? "" : sources.get(index);
        String declared = declaredType();
        StringBuilder line = new StringBuilder();
        line.append("Canal: ").append(title.isEmpty() ? "(sin título)" : title).append('\n');
        line.append("Fuente: ").append(sources.isEmpty() ? 0 : index + 1).append('/')
                .append(sources.size()).append('\n');
        line.append("URL: [redacted]\n");
        line.append("Scheme: ").append(schemeOf(url)).append("   Origen: [redacted]\n");
        // Shows the declared type when there is one; otherwise the shape guessed from the URL,
        // marked as deduced.
        line.append("MIME: ").append(declared.isEmpty() ? classify(url) + " (deducido)" : declared).append('\n');
        line.append("active_cons: ").append(lastActive < 0 ? "no informado" : String.valueOf(lastActive))
                .append("   max_connections: ")
                .append(lastMax < 0 ? "no informado" : String.valueOf(lastMax))
                .append("   (player_api.php, dinámico)");
        infoView.setText(line.toString());
    }

    /** MIME declarado de la fuente activa, o vacío si no hay. */
    private String declaredType() {
        // Sources without a matching type line, such as when fewer types than sources were sent,
        // count as undeclared.
        if (index < 0 || index >= declaredTypes.size()) return "";
        String value = declaredTypes.get(index);
        return value == null ? "" : value;
    }

    private String classify(String url) {
        String declared = declaredType();
        // A declared type decides before the URL does, and the substring tests run in order, so
        // "application/vnd.apple.mpegurl" gives hls and "video/mp2t" gives mpegts.
        if (!declared.isEmpty()) {
            if (declared.contains("m3u8") || declared.contains("hls") || declared.contains("mpegurl")) return "hls";
            // Bare "ts" must match exactly, because a substring test would also catch unrelated
            // values.
            if (declared.contains("mp2t") || declared.contains("mpegts") || declared.equals("ts")) return "mpegts";
            if (declared.contains("mp4") || declared.contains("m4v") || declared.contains("mov")) return "mp4";
            if (declared.contains("matroska") || declared.contains("mkv")) return "mkv";
        }
        String value = url.toLowerCase(Locale.US);
        // The query string is removed before the suffix test, so "…/live.m3u8?token=1" is still
        // hls.
        int query = value.indexOf('?');
        if (query > -1) value = value.substring(0, query);
        if (value.endsWith(".m3u8") || value.endsWith(".m3u")) return "hls";
        if (value.endsWith(".ts")) return "mpegts";
        if (value.endsWith(".mp4") || value.endsWith(".m4v") || value.endsWith(".mov")) return "mp4";
        if (value.endsWith(".mkv")) return "mkv";
        return "desconocido";
    }

    /**
     * Returns the host, or "desconocido" when the URL cannot be parsed.
     */
    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception ignored) {
            return "desconocido";
        }
    }

    private static int portOf(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getPort() > 0 ? parsed.getPort() : parsed.getDefaultPort();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * java.net.URL rejects schemes it has no handler for, so such URLs, like unparseable ones,
     * give "desconocido".
     */
    private static String schemeOf(String url) {
        try {
            return new URL(url).getProtocol().toUpperCase(Locale.US);
        } catch (Exception ignored) {
            return "desconocido";
        }
    }

    /** Lee un campo numérico de una respuesta JSON sin parsearla por completo. */
    private static int intField(String body, String name) {
        if (body == null) return -1;
        // Finds the first occurrence of the quoted key anywhere in the body and reads the value
        // after the next colon.
        int key = body.indexOf("\"" + name + "\"");
        if (key < 0) return -1;
        int colon = body.indexOf(':', key);
        if (colon < 0) return -1;
        StringBuilder number = new StringBuilder();
        // Spaces and quotes are skipped and digits are collected until any other character; both
        // "\"active_connections\": 12," and "\"active_connections\":\"3\"" give their numbers.
        for (int pos = colon + 1; pos < body.length(); pos++) {
            char value = body.charAt(pos);
            if (value == ' ' || value == '"') continue;
            if (value < '0' || value > '9') break;
            number.append(value);
        }
        // A value with no leading digit, such as null or a negative sign, yields -1.
        if (number.length() == 0) return -1;
        try {
            // A digit run too long for an int makes parseInt throw, which also yields -1.
            return Integer.parseInt(number.toString());
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Busca en el cuerpo de la respuesta un motivo conocido del proveedor. */
    private static String providerReason(byte[] body) {
        // An empty or missing body gives no reason.
        if (body == null || body.length == 0) return null;
        String answer;
        try {
            // Only the first 4096 bytes are decoded as UTF-8 and searched.
            answer = new String(body, 0, Math.min(body.length, 4096), "UTF-8");
        } catch (Exception ignored) {
            return null;
        }
        String upper = answer.toUpperCase(Locale.US);
        // Longer markers come before the shorter ones they contain, so a body with "user_banned"
        // reports USER_BANNED and not BANNED; the first matching marker in this list wins.
        String[] markers = {"STREAM_OFFLINE", "WAIT_TIME_EXPIRED", "TOO_MANY_CONNECTIONS",
                "MAX_CONNECTIONS", "MAX_CONNECTION", "USER_BANNED", "BANNED", "EXPIRED", "TOKEN"};
        for (String marker : markers) {
            if (upper.contains(marker)) return marker;
        }
        return null;
    }

    /**
     * Everything learned about one trial; engine callbacks write it and matrixText prints it field
     * by field.
     */
    private static final class Result {
        String id = "";
        String engine = "";
        String url = "";
        /**
         * "-" means not known yet, and several writers only fill a field while it still holds "-".
         */
        String mime = "-";
        String http = "-";
        String contentType = "-";
        long bytes = 0;
        String extractor = "-";
        String tsFlags = "-";
        String tracks = "-";
        String videoCodec = "-";
        String audioCodec = "-";
        String resolution = "-";
        String videoDecoder = "-";
        String audioDecoder = "-";
        /**
         * State columns start at "no" and become "sí (time)" once the engine reports that state.
         */
        String buffering = "no";
        String ready = "no";
        String opening = "no";
        String playing = "no";
        boolean firstFrame;
        /**
         * Stays 0 until the engine is started; the elapsed-time fields use that to report -1
         * instead of a meaningless duration.
         */
        long preparedAt;
        long firstFrameMs = -1;
        long readyMs = -1;
        int droppedFrames = 0;
        String errorCodeName = "-";
        int errorCode = 0;
        String error = "-";
        String renderer = "-";
        String requestHeaders = "-";
        String responseHeaders = "-";
        String redirects = "-";
        /**
         * Connection counts stay -1 until an endpoint sample for that stage answers.
         */
        int consBefore = -1;
        int consDuring = -1;
        int consAfter = -1;
        int consMax = -1;
        String providerMessage = "-";
        /**
         * Sentinel that finishTest replaces; any other value set earlier is kept.
         */
        String outcome = "en curso";

        /**
         * A trial counts as successful only if a first frame was shown.
         */
        boolean success() { return firstFrame; }
    }

    /**
     * Registra los headers enviados y recibidos, el código HTTP y la cadena
     * de redirecciones de cada request de OkHttp.
     */
    private static final class HeaderRecorder implements Interceptor {
        /**
         * One recorder is built per B trial and writes directly into that trial's Result.
         */
        private final Result result;
        /** Earlier hops of the redirect being followed; a network interceptor sees each hop alone. */
        private String hops = "";

        HeaderRecorder(Result result) {
            this.result = result;
        }

        /**
         * Records the sent headers before the request goes out and the received ones after,
         * overwriting the previous hop's values each time.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            StringBuilder sent = new StringBuilder();
            for (int i = 0; i < request.headers().size(); i++) {
                String name = request.headers().name(i);
                sent.append(name).append(": ")
                        .append(Net.sanitize(request.headers().value(i))).append(" · ");
            }
            result.requestHeaders = sent.toString();
            Response response = chain.proceed(request);
            StringBuilder received = new StringBuilder();
            for (int i = 0; i < response.headers().size(); i++) {
                String name = response.headers().name(i);
                received.append(name).append(": ")
                        .append(Net.sanitize(response.headers().value(i))).append(" · ");
            }
            result.responseHeaders = received.toString();
            // Status and Content-Type are per hop, so after redirects the last hop's values
            // remain.
            result.http = String.valueOf(response.code());
            if (response.header("Content-Type") != null) {
                result.contentType = response.header("Content-Type");
            }
            // The chain starts from the hops saved from earlier redirects, then adds any prior
            // responses this response carries.
            StringBuilder chainText = new StringBuilder(hops).append(
                    Net.sanitize(response.request().url().toString()));
            Response previous = response.priorResponse();
            while (previous != null) {
                chainText.insert(0, Net.sanitize(previous.request().url().toString())
                        + " → [" + previous.code() + "] ");
                previous = previous.priorResponse();
            }
            result.redirects = chainText.toString();
            // Example: url1 answers 302, so redirects is "url1" and hops becomes "url1 → [302] ";
            // url2 then answers 200, so redirects becomes "url1 → [302] url2" and hops is cleared.
            hops = response.isRedirect() ? chainText + " → [" + response.code() + "] " : "";
            return response;
        }
    }
}
