/*
 * Robolectric tests that check PlayerActivity, MainActivity, Net and LivePreview rules directly,
 * reaching private methods through invoke and private fields through Harness.field and setField.
 * Each test builds its own activity, so no state passes between tests. Within a test the order
 * matters: fields are set first, then the method under test reads them.
 */
package com.dranetra.app;

import static com.dranetra.app.Harness.field;
import static com.dranetra.app.Harness.setField;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, where a fault would not already fail a job test. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Matches by name and argument count only and returns the first match, so overloads with the
     * same count are not told apart; getDeclaredMethods sees only the runtime class's own methods,
     * not inherited ones.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // A Class argument selects a static method on that class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Static methods get a null receiver; Method.invoke unboxes the Integer and Long
                // arguments for primitive parameters.
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A player started with no source: it stays IDLE on session 0. */
    private static PlayerActivity idlePlayer() {
        // Only create() runs, so onStart and onResume never run for this player.
        return Robolectric.buildActivity(PlayerActivity.class).create().get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean move(PlayerActivity p, int session, String state) throws Exception {
        // The nested enum is loaded by its binary name; the raw Class lets Enum.valueOf take it,
        // and an unknown state name throws IllegalArgumentException.
        Class states = Class.forName("com.dranetra.app.PlayerActivity$SessionState");
        return (boolean) invoke(p, "transitionState", session, Enum.valueOf(states, state), "prueba");
    }

    @Test public void sessionStateMachineRefusesIllegalAndStaleMoves() throws Exception {
        PlayerActivity p = idlePlayer();
        // From IDLE, reaching PLAYING_CONFIRMED is refused until CONNECTING has come first.
        assertFalse(move(p, 0, "PLAYING_CONFIRMED"));
        assertTrue(move(p, 0, "CONNECTING"));
        assertTrue(move(p, 0, "PLAYING_CONFIRMED"));
        // Marking session 0 as confirmed is what makes the next CONNECTING move refused.
        setField(p, "confirmedSession", 0);
        assertFalse("a confirmed session only fails or exits", move(p, 0, "CONNECTING"));
        // Raising playerSession to 1 makes every later move for session 0 stale.
        setField(p, "playerSession", 1);
        assertFalse("stale session", move(p, 0, "FAILED"));
        assertTrue("a newer session connects", move(p, 1, "CONNECTING"));
        // The expected refusal shows RELEASED is not reachable straight from CONNECTING, while
        // EXITING is.
        assertFalse(move(p, 1, "RELEASED"));
        assertTrue(move(p, 1, "EXITING"));
        // Unlike FAILED, RELEASED is still accepted from stale session 0, and it becomes the
        // stored state.
        assertTrue("RELEASED from a stale session", move(p, 0, "RELEASED"));
        assertEquals("RELEASED", String.valueOf(field(p, "sessionState")));
    }

    /**
     * With both a decoder init failure and invalidResponse set, the decoder code P-2100 wins; bad
     * HTTP status gives P-1300 with invalidResponse and P-1100 without it, and "-" gives P-1200.
     */
    @Test public void errorCodeTakesTheFirstMatchingRule() throws Exception {
        PlayerActivity p = idlePlayer();
        setField(p, "excCodeName", "ERROR_CODE_DECODER_INIT_FAILED");
        setField(p, "invalidResponse", true);
        assertEquals("P-2100-L1", invoke(p, "errorCode"));
        setField(p, "excCodeName", "ERROR_CODE_IO_BAD_HTTP_STATUS");
        assertEquals("P-1300-L1", invoke(p, "errorCode"));
        setField(p, "invalidResponse", false);
        assertEquals("P-1100-L1", invoke(p, "errorCode"));
        setField(p, "excCodeName", "-");
        assertEquals("P-1200-L1", invoke(p, "errorCode"));
        // Once playback has started on a non-live stream at index 2, the expected suffix changes
        // from L1 to V3.
        setField(p, "playingStarted", true);
        setField(p, "live", false);
        setField(p, "index", 2);
        assertEquals("P-1000-V3", invoke(p, "errorCode"));
    }

    @Test public void startPositionIsAppliedOnceAndOnlyFromThreeSeconds() throws Exception {
        PlayerActivity p = idlePlayer();
        setField(p, "live", false);
        setField(p, "startMs", 2500L);
        // 2500 ms is under 3000 ms, so startApplied stays false.
        invoke(p, "applyStartPosition");
        assertFalse((boolean) field(p, "startApplied"));
        setField(p, "startMs", 5000L);
        invoke(p, "applyStartPosition");
        invoke(p, "applyStartPosition");
        // split drops trailing empty strings, so whether two pieces come back depends on what
        // follows the message in the trace; the second call is there to show the seek is not
        // applied again.
        assertEquals(2, String.valueOf(field(p, "trace")).split("CONTINUAR VIENDO · reanudado en 5 s").length);
    }

    @Test public void providerReasonPrefersTheLongerMarkerWithinTheFirst4096Bytes() throws Exception {
        String[][] cases = {{"token expired", "EXPIRED"}, {"user_banned", "USER_BANNED"},
                {"max_connections reached", "MAX_CONNECTIONS"}, {"stream_offline token", "STREAM_OFFLINE"},
                {"todo bien", null}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], invoke(PlayerActivity.class, "providerReason",
                    (Object) c[0].getBytes(StandardCharsets.UTF_8)));
        }
        // 4096 x bytes put BANNED at offsets 4096 to 4101, just past the first 4096 bytes (0 to
        // 4095), so null is expected.
        String late = "x".repeat(4096) + "BANNED";
        assertNull(invoke(PlayerActivity.class, "providerReason", (Object) late.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void sanitizeHidesUrlsAndMasksCredentials() {
        // The whole message is replaced, including the text before the URL.
        assertEquals("[url]", Net.sanitize("fallo al abrir http://u:p@example.org/live/a/b/1.ts"));
        // The two path segments after /live/ are masked and the file name is kept.
        assertEquals("/live/***/***/1.ts", Net.sanitize("/live/usuario/clave/1.ts"));
        // Only the username and password values are masked; other query parameters stay.
        assertEquals("get.php?username=***&password=***&type=m3u",
                Net.sanitize("get.php?username=ana&password=secreta&type=m3u"));
        assertEquals("", Net.sanitize(null));
    }

    @Test public void assetMimeTypesFollowTheExtension() throws Exception {
        String[][] cases = {{"/index.html", "text/html"}, {"/app.JS", "application/javascript"},
                {"/estilo.css", "text/css"}, {"/datos.json", "application/json"}, {"/logo.svg", "image/svg+xml"},
                {"/fuente.woff2", "font/woff2"}, {"/otro.bin", "application/octet-stream"}};
        // "/app.JS" shows the extension match ignores case; an unknown extension falls back to
        // application/octet-stream.
        for (String[] c : cases) assertEquals(c[0], c[1], invoke(MainActivity.class, "mimeOf", c[0]));
    }

    @Test public void previewRefusesTinySizesAndBlankSources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        LivePreview preview = new LivePreview(activity, root);
        // The sizes 70 by 100 and 100 by 50 are refused, and so are sources that are null or
        // blank.
        assertFalse(preview.start(new String[]{"http://127.0.0.1:9/a.m3u8"}, "c", 0, 0, 70, 100));
        assertFalse(preview.start(new String[]{"http://127.0.0.1:9/a.m3u8"}, "c", 0, 0, 100, 50));
        assertFalse(preview.start(new String[]{null, " "}, "c", 0, 0, 160, 90));
        // A refused start adds no view to the root.
        assertEquals(0, root.getChildCount());
        // Surrounding whitespace in the URL and a negative position do not stop it, and 80 by 60
        // is accepted.
        assertTrue(preview.start(new String[]{" http://127.0.0.1:9/a.m3u8 "}, "c", -5, -5, 80, 60));
        assertEquals(1, root.getChildCount());
        preview.destroy();
    }
}
