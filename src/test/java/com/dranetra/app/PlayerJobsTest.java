/*
 * Robolectric tests that open PlayerActivity the way the page does, by calling MainActivity's
 * bridge, against playlists served by Harness's local backend. They then drive the player with key
 * presses sent straight to onKeyDown, clicks on OSD labels, and reads of its private fields and
 * public statics. Each test keeps its MainActivity and PlayerActivity controllers in main and
 * player. open() fills both and waits for confirmed playback, and the key, click and field helpers
 * act on whatever player holds, so it must be set first. tearDown destroys the player unless a
 * test already did, then MainActivity, and waits for previewResourcesAvailable, so the next test
 * never starts while preview resources are held.
 */
package com.dranetra.app;

import static com.dranetra.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the player, started from the page's bridge as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
public class PlayerJobsTest {
    private static final String HLS = "application/vnd.apple.mpegurl";
    private ActivityController<MainActivity> main;
    /**
     * Shared with tearDown; a test that ends the player itself either leaves it destroyed or sets
     * this field to null, and tearDown checks both.
     */
    private ActivityController<PlayerActivity> player;

    @After public void tearDown() {
        // isDestroyed covers tests that tore the player down themselves, such as the track test
        // before it reopens.
        if (player != null && !player.get().isDestroyed()) player.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        // Waits up to 5 s, so preview resources released in the background are free before the
        // next test.
        until(PlayerActivity::previewResourcesAvailable, 5000);
    }

    /** Opens the player from the page as MainActivity does and waits for confirmed playback. */
    private PlayerActivity open(String call, Object... args) {
        // Starts a fresh MainActivity on each call; calling open() twice in one test replaces
        // main, so the earlier pair must already be torn down.
        main = startMain();
        call(bridge(main.get()), call, args);
        player = started(main.get(), PlayerActivity.class);
        // Up to 8 s for the source to load from the backend and the player to report video.
        until(this::confirmed, 8000);
        return player.get();
    }

    /** Playback confirmed: the player's own flag, its overlay hidden and its OSD shown. */
    private boolean confirmed() {
        return (boolean) field(player.get(), "videoVisible") && !shows(player.get(), "BANEADOR TV") && osdShowing();
    }

    private boolean osdShowing() {
        // Reads the first PlayerOsd in the window.
        return find(player.get().getWindow().getDecorView(), PlayerOsd.class).isShowing();
    }

    private void key(int code) {
        // Calls onKeyDown directly, without the view dispatch path; the 50 ms idle lets the
        // resulting work run.
        player.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(50);
    }

    private void click(String label) {
        Harness.click(player.get(), label);
    }

    /** The player's own trace, as its diagnostic text carries it. */
    private static String traceOf(PlayerActivity p) {
        // String.valueOf turns a null trace into the text null instead of throwing.
        return String.valueOf(field(p, "trace"));
    }

    private static String toastText(PlayerActivity p) {
        PlayerOsd osd = find(p.getWindow().getDecorView(), PlayerOsd.class);
        android.widget.TextView last = null;
        for (android.widget.TextView t : texts(osd)) last = t;
        // The OSD's last TextView in walk order is read as its toast line; the result is empty
        // when that view is hidden.
        return last == null || !last.isShown() ? "" : String.valueOf(last.getText());
    }

    private void badgeShown(String text) {
        // Waits up to 5 s, because badges appear through posted work.
        until(() -> shows(player.get(), text), 5000);
    }

    @Test public void playTypedOpensThePlayerAfterThePreviewIsReleased() throws Exception {
        String vod = url("/vod/index.m3u8");
        main = startMain();
        call(bridge(main.get()), "setPreviewMode", "on");
        // A live preview is running before the play call, so the test can check that it is gone
        // once the player has started.
        call(bridge(main.get()), "startPreview", url("/live/index.m3u8"), HLS, "c1", 10, 10, 200, 120);
        idle(100);
        // Three sources typed HLS, blank and video/mp4. The javascript: source is dropped together
        // with its blank type, so the intent carries the first URL in url, the remaining one
        // followed by a line break in sources, and types HLS and video/mp4.
        call(bridge(main.get()), "playTyped", vod + "\njavascript:alert(1)\n" + url("/vod/other.mp4"),
                HLS + "\n\nvideo/mp4", "Película", "movie", "peli-1");
        player = started(main.get(), PlayerActivity.class);
        assertNull("preview removed before the player", find(main.get().getWindow().getDecorView(), SurfaceView.class));
        Intent in = player.getIntent();
        assertEquals(vod, in.getStringExtra("url"));
        assertEquals(url("/vod/other.mp4") + "\n", in.getStringExtra("sources"));
        assertEquals(HLS + "\nvideo/mp4", in.getStringExtra("types"));
        assertEquals("Película", in.getStringExtra("title"));
        assertEquals("movie", in.getStringExtra("media"));
        assertEquals("peli-1", in.getStringExtra("content_id"));
        // No resume point was given, so start_ms is 0; a value of -1 here would mean the extra is
        // missing.
        assertEquals(0L, in.getLongExtra("start_ms", -1));
        until(this::confirmed, 8000);
        assertTrue(shows(player.get(), "Película"));
        // A movie shows no live badge.
        assertFalse(shows(player.get(), "EN VIVO"));
    }

    @Test public void resumesOnDemandContentOnceAndReportsTheResumePoint() throws Exception {
        // The start point goes in as the string 5000, in ms.
        open("playTypedAt", url("/vod/index.m3u8"), HLS, "Serie", "series", "ep-7", "5000");
        idle(600);
        // The first BACK hides the OSD and the second finishes the player, as the leaving test
        // also shows.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.get().isFinishing());
        Object bridge = bridge(main.get());
        long position = Long.parseLong((String) call(bridge, "lastPlaybackPosition"));
        // At or past the 5000 ms start and below 10000, so playback began from the start point,
        // not from zero.
        assertTrue("position " + position, position >= 5000 && position < 10000);
        // The backend's vod list holds six 10 s segments, hence 60000.
        assertEquals("60000", call(bridge, "lastPlaybackDuration"));
        assertEquals("ep-7", call(bridge, "lastPlaybackContentId"));
        // Splitting on the marker gives one piece more than there are markers, so a result of 1
        // means the resume was applied once.
        assertEquals(1, traceOf(player.get()).split("CONTINUAR VIENDO").length - 1);
    }

    @Test public void onDemandControlsPauseSeekAndScrub() throws Exception {
        PlayerActivity p = open("playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "peli-2");
        // ❘❘ is the label shown while playing; ▶ takes its place when paused.
        until(() -> shows(p, "❘❘"), 3000);
        idle(600);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(shows(p, "▶"));
        click("▶");
        assertTrue(shows(p, "❘❘"));
        click("❘❘");
        idle(1000);
        // Hidden first; the expected seek is then measured from cachedPositionMs read after this
        // point.
        find(p.getWindow().getDecorView(), PlayerOsd.class).hideNow();
        long start = (long) field(p, "cachedPositionMs");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A right arrow adds 10000 ms to the cached position, for example 1500 becomes 11500, and
        // the result is recorded in LAST_POSITION_MS.
        assertEquals(start + 10000, PlayerActivity.LAST_POSITION_MS);
        find(p.getWindow().getDecorView(), PlayerOsd.class).hideNow();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        // Left, then rewind, would go below zero, and the position is held at 0.
        assertEquals(0, PlayerActivity.LAST_POSITION_MS);
        for (int i = 0; i < 7; i++) key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Seven fast-forwards stop at 59000, one second short of the 60000 ms end, so forward
        // seeks are capped there.
        assertEquals(59000, PlayerActivity.LAST_POSITION_MS);
        SeekBar bar = find(p.getWindow().getDecorView(), SeekBar.class);
        assertTrue(bar.isEnabled());
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            // These keys go to the SeekBar itself: three left steps from 59000, then CENTER to
            // commit.
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        // 29000 means each bar step moved 10000 ms; until allows for the seek being applied after
        // the commit.
        until(() -> PlayerActivity.LAST_POSITION_MS == 29000, 3000);
    }

    @Test public void liveIgnoresOnDemandControls() throws Exception {
        PlayerActivity p = open("playTyped", url("/live/index.m3u8"), HLS, "Canal", "live", "c1");
        // Live shows no pause control, and its SeekBar is GONE.
        assertNull(withText(p.getWindow().getDecorView(), "❘❘"));
        assertEquals(View.GONE, find(p.getWindow().getDecorView(), SeekBar.class).getVisibility());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Neither key recorded a seek, so LAST_POSITION_MS stays at 0.
        assertEquals(0, PlayerActivity.LAST_POSITION_MS);
    }

    @Test public void zapsThroughThePageInsideTheOpenPlayer() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        // Position 1 of 3 channels; index 2, given later, is the last one, where channel up is
        // refused.
        call(bridge, "setChannelNav", "1", "3");
        call(bridge, "playTyped", url("/live/index.m3u8"), HLS, "Canal 2", "live", "c2");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        badgeShown("EN VIVO");
        WebView page = webView(main.get());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel up asks the page for the next channel through BTV_ZAP(1) rather than switching
        // by itself.
        assertEquals("window.BTV_ZAP && window.BTV_ZAP(1)", shadowOf(page).getLastEvaluatedJavascript());
        // Marker script: if the next key evaluated anything, it would replace this as the last
        // evaluated script.
        page.evaluateJavascript("marca", null);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("pending zap ignored", "marca", shadowOf(page).getLastEvaluatedJavascript());
        // The page answers with the channel at index 2 of 3, played inside the open player, which
        // ends the pending zap.
        call(bridge, "playChannelInPlace", url("/live/index.m3u8"), HLS, "Canal 3", "live", "2", "3");
        until(() -> shows(player.get(), "Canal 3") && confirmed(), 8000);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // At the last index, channel up only shows a badge and leaves the marker untouched.
        badgeShown("Es el último canal de la lista");
        assertEquals("marca", shadowOf(page).getLastEvaluatedJavascript());
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("window.BTV_ZAP && window.BTV_ZAP(-1)", shadowOf(page).getLastEvaluatedJavascript());
        // A failure also clears the pending zap, so the next channel down is sent to the page
        // again.
        call(bridge, "channelChangeFailed");
        badgeShown("No fue posible cambiar de canal");
        page.evaluateJavascript("marca", null);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("asked again", "window.BTV_ZAP && window.BTV_ZAP(-1)", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test public void aspectModesSizeTheSurfaceFromTheVideo() throws Exception {
        PlayerActivity p = open("playTyped", url("/master.m3u8"), HLS, "Película", "movie", "m1");
        SurfaceView surface = find(p.getWindow().getDecorView(), SurfaceView.class);
        View parent = (View) surface.getParent();
        // Waits for the surface's first layout width of 320 before the parent is measured.
        until(() -> surface.getLayoutParams().width == 320, 5000);
        float w = parent.getWidth(), h = parent.getHeight();
        // fit keeps the whole 1920x1080 picture inside the parent and fill covers the parent; for
        // an 800x600 parent, fit is 0.4167 and fill is 0.5556.
        float fit = Math.min(w / 1920f, h / 1080f), fill = Math.max(w / 1920f, h / 1080f);
        // Scales in the order successive ⬚ clicks reach the modes. Original uses min(1, fit), so a
        // parent larger than the video leaves it at 1920x1080.
        float[] scales = {fill, fill * 1.15f, Math.min(1f, fit), fit};
        String[] labels = {"Llenar", "Zoom", "Original", "Ajustar"};
        for (int i = 0; i < 4; i++) {
            click("⬚");
            badgeShown("Aspecto: " + labels[i]);
            // For the 800x600 example: Llenar gives 1067x600, Zoom 1227x690, and Original and
            // Ajustar both 800x450.
            assertEquals(Math.round(1920 * scales[i]), surface.getLayoutParams().width);
            assertEquals(Math.round(1080 * scales[i]), surface.getLayoutParams().height);
        }
    }

    @Test public void volumeAndBrightnessFromTheOsd() throws Exception {
        PlayerActivity p = open("playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "v1");
        click("🔊");
        // The volume toast is the OSD's last text line; only its form is checked, not the level.
        until(() -> toastText(p).matches("Volumen \\d+%"), 3000);
        for (int i = 0; i < 12; i++) click("☀ +");
        // Twelve presses end at 100%.
        badgeShown("Brillo 100%");
        for (int i = 0; i < 25; i++) click("☀ -");
        // Twenty-five presses stop at the lower limit of 5%, not at 0.
        badgeShown("Brillo 5%");
        // The window applies the lower limit as screenBrightness 0.05.
        assertEquals(0.05f, p.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test public void audioAndSubtitleTracksCycleInTheEngine() throws Exception {
        PlayerActivity p = open("playTyped", url("/master.m3u8"), HLS, "Película", "movie", "t1");
        idle(600);
        click("AUDIO");
        // Español is the default rendition, so the first AUDIO press moves to English.
        badgeShown("Audio: English");
        click("SUB");
        badgeShown("Subtítulos: Subtítulos ES");
        // Waits for the diagnostic text to exist and for the trace to record the subtitle as
        // applied.
        until(() -> PlayerActivity.LAST_DIAGNOSTIC.length() > 0 && traceOf(p).contains("SUBTITLE TRACK=Subtítulos ES (aplicado en vlc-poll)"), 3000);
        assertTrue(traceOf(p).contains("AUDIO TRACK=English (aplicado en vlc-poll)"));
        // Both activities are torn down, and preview resources awaited, before open() starts a
        // fresh pair.
        player.pause().stop().destroy();
        main.pause().stop().destroy();
        until(PlayerActivity::previewResourcesAvailable, 5000);
        open("playTyped", url("/vod/index.m3u8"), HLS, "Sin pistas", "movie", "t2");
        idle(600);
        click("AUDIO");
        // The vod list declares no renditions, so both presses report that there is nothing to
        // cycle.
        badgeShown("El proveedor no informó pistas de audio");
        click("SUB");
        badgeShown("Este contenido no trae subtítulos");
    }

    @Test public void favouriteIsPostedAndInheritedByTheNextChannel() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        com.dranetra.stubs.ProviderBackend backend = backend();
        // Favourite URL for channel c5 on the backend over HTTPS, starting as not favourite.
        call(bridge, "setFavorite", backend.httpsUrl("/favorites?channel=c5"), false);
        call(bridge, "setChannelNav", "0", "2");
        call(bridge, "playTyped", url("/live/index.m3u8"), HLS, "Canal 5", "live", "c5");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        click("☆");
        // backend.favorite reads what the backend has recorded for the channel; each star press
        // posts the toggled state.
        until(() -> Boolean.TRUE.equals(backend.favorite("c5")), 5000);
        click("★");
        until(() -> Boolean.FALSE.equals(backend.favorite("c5")), 5000);
        // Marked as favourite again just before the switch.
        click("☆");
        call(bridge, "playChannelInPlace", url("/live/index.m3u8"), HLS, "Canal 6", "live", "1", "2");
        until(() -> shows(player.get(), "Canal 6") && confirmed(), 8000);
        assertTrue(shows(player.get(), "★"));
    }

    @Test public void failingSourcesEndOnTheFailureScreen() throws Exception {
        main = startMain();
        // The repeated source is skipped with its type, so the second source keeps its own type.
        call(bridge(main.get()), "playTyped", url("/missing.m3u8") + "\n" + url("/missing.m3u8") + "\n" + url("/page.html"),
                HLS + "\n\n" + HLS, "Canal roto", "live", "x1");
        player = started(main.get(), PlayerActivity.class);
        PlayerActivity p = player.get();
        // Up to 30 s, while the sources fail in turn before the failure screen appears.
        until(() -> shows(p, "REINTENTAR"), 30000);
        assertTrue(shows(p, "El contenido no está disponible en este momento"));
        assertTrue(shows(p, "Código de referencia P-1300-L2 · comparte este código con soporte si el problema continúa."));
        // No other-source button is offered once every source has failed.
        assertFalse(shows(p, "OTRA FUENTE"));
        // page.html is answered with 200 but as HTML, and the diagnostic reports it as such.
        until(() -> PlayerActivity.LAST_DIAGNOSTIC.contains("Respuesta: HTML/XML"), 10000);
        assertTrue(PlayerActivity.LAST_DIAGNOSTIC.contains("HTTP status: 200"));
        click("PROBAR EN REPRODUCTOR EXTERNO");
        assertTrue(shows(p, "Prueba externa deshabilitada por seguridad."));
        String trace = traceOf(p);
        assertTrue(trace.contains("TRAZA 1→2: NEW PLAYER → SOURCE2"));
        assertTrue(trace.contains("FALLBACK · media3 recibe la MISMA URL original de la fuente 2/2"));
        assertTrue(trace.contains("Prueba A/B externa bloqueada"));
        // The last source keeps its declared HLS type, so it is not classified by its .html
        // extension.
        assertFalse(trace.contains("origen de clasificación=extensión"));
    }

    @Test public void liveDropIsRetriedTwiceOnTheSameUrlThenFails() throws Exception {
        // One 1 s segment and no end tag, so the list is live and gets reloaded; the segment path
        // points into the live directory.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n../live/seg0.ts\n";
        write("drop/index.m3u8", playlist);
        PlayerActivity p = open("playTyped", url("/drop/index.m3u8"), HLS, "Canal", "live", "d1");
        for (int retry = 1; retry <= 2; retry++) {
            // A rise in playerSession shows that a new player was built for the retry.
            int session = (int) field(p, "playerSession");
            // Removing the list breaks the next reload, which starts recovery number retry.
            delete("drop/index.m3u8");
            String note = "EN VIVO · recuperación " + retry + "/2 sobre la MISMA URL";
            until(() -> traceOf(p).contains(note), 8000);
            // Restored, so the recovery can succeed.
            write("drop/index.m3u8", playlist);
            until(() -> (int) field(p, "playerSession") > session && confirmed(), 8000);
        }
        // A third drop, after two recoveries, is not retried.
        delete("drop/index.m3u8");
        until(() -> shows(p, "REINTENTAR"), 8000);
        assertTrue(traceOf(p).contains("EN VIVO · reintentos agotados (2)"));
        assertTrue(shows(p, "No fue posible iniciar la reproducción"));
    }

    @Test public void diagnosticPanelOpensOnlyWithTheAdminCode() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        // The HTTPS base is taken; the HTTP one that follows is refused, so API_BASE keeps the
        // HTTPS value.
        call(bridge, "setApiBase", backend().httpsUrl(""));
        call(bridge, "setApiBase", url(""));
        assertEquals(backend().httpsUrl(""), PlayerActivity.API_BASE);
        call(bridge, "playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "d1");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        PlayerActivity p = player.get();
        // A too-short code, a wrong code, then the admin code; each one is paired with the toast
        // it should bring, and the right code brings none.
        String[] codes = {"ab", "WRONG-1", ADMIN_CODE};
        String[] toasts = {"No fue posible validar el código.", "Código incorrecto.", null};
        for (int i = 0; i < codes.length; i++) {
            // INFO opens the code dialog; getLatestDialog picks the one just shown.
            key(KeyEvent.KEYCODE_INFO);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(codes[i]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (toasts[i] != null) {
                String expected = toasts[i];
                until(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000);
            }
        }
        // Up to 8 s for the panel's text to appear.
        until(() -> panelText(p).startsWith("BANEADOR TV · DIAGNÓSTICO DE REPRODUCCIÓN"), 8000);
    }

    private static String panelText(PlayerActivity p) {
        View root = p.getWindow().getDecorView();
        android.widget.ScrollView scroll = find(root, android.widget.ScrollView.class);
        if (scroll == null || !scroll.isShown()) return "";
        // Empty when there is no shown ScrollView; otherwise its first child is read as a
        // TextView.
        return String.valueOf(((android.widget.TextView) scroll.getChildAt(0)).getText());
    }

    @Test public void reportsAreReadBackAfterPlaying() throws Exception {
        main = startMain();
        Object bridge = bridge(main.get());
        // Status URL on the backend, from which the connection counts are read after playback.
        call(bridge, "setStatusUrl", url("/status"));
        call(bridge, "playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "r1");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        // Waits until the after-playback connection line has been filled in.
        until(() -> ((String) call(bridge, "lastConnectionsAfter")).startsWith("active_cons="), 5000);
        // Zero active connections after leaving, next to the limit the backend was built with.
        assertEquals("active_cons=0 · max_connections=" + MAX_CONNECTIONS, call(bridge, "lastConnectionsAfter"));
        String report = (String) call(bridge, "lastPlaybackReport");
        assertTrue(report, report.startsWith("{\"status\":\"ok\",\"title\":\"Película\""));
        // The report carries no plain HTTP address.
        assertFalse(report.contains("http://"));
        String diagnostic = (String) call(bridge, "lastPlaybackDiagnostic");
        for (String section : new String[]{"CONTENIDO", "MOTORES", "RED", "MEDIA3", "EVENTOS DE CARGA", "RESULTADO", "EVENTOS"}) {
            assertTrue(section, diagnostic.contains("\n" + section + "\n"));
        }
        // Time to the first frame, in 1 to 5 digits of ms measured from prepare().
        assertTrue(diagnostic.matches("(?s).*Primer frame renderizado: sí \\(\\d{1,5} ms desde prepare\\(\\)\\).*"));
    }

    @Test public void leavingUnwindsPanelThenOsdThenPlayer() throws Exception {
        PlayerActivity p = open("playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "l1");
        // The first BACK only closes the OSD.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(osdShowing());
        assertFalse(p.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(p.isFinishing());
        until(PlayerActivity::previewResourcesAvailable, 5000);
        // Destroyed here and cleared, so tearDown leaves it alone.
        player.pause().stop().destroy();
        player = null;

        call(bridge(main.get()), "playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "l2");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        // Stopping the player without BACK also finishes it.
        player.pause().stop();
        assertTrue(player.get().isFinishing());
        player.destroy();
        player = null;

        call(bridge(main.get()), "playTyped", url("/vod/index.m3u8"), HLS, "Película", "movie", "l3");
        player = started(main.get(), PlayerActivity.class);
        until(this::confirmed, 8000);
        // The page ending playback through the bridge finishes the player.
        call(bridge(main.get()), "stopPlayback");
        idle(50);
        assertTrue(player.get().isFinishing());
    }
}
