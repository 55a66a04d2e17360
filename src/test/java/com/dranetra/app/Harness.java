/*
 * Test support that runs a local backend, serving playlist, segment and page files from a temp
 * directory over HTTP and HTTPS, starts MainActivity under Robolectric and drives it: it reaches
 * the page's WebView and bridge object, calls bridge methods by reflection, feeds the
 * WebViewClient requests, catches started activities, and reads or clicks views by their text.
 * backend() builds the backend and its media directory once, lazily, and every later call in the
 * JVM shares them. write, url and the tests' URLs all go through backend(), while delete reads
 * media directly and so needs backend() to have run. Waiting is done by until and idle, which
 * advance real time and the main looper's clock together, so background threads and posted
 * main-thread work both get to run.
 */
package com.dranetra.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranetra.stubs.ProviderBackend;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does and drives it as the page and a user would. */
final class Harness {
    /**
     * Passed to the backend when it is built, and typed into the player's code dialog, where it is
     * the entry that opens the diagnostic panel.
     */
    static final String ADMIN_CODE = "ADMIN-4321";
    /**
     * Passed to the backend; the after-playback connection line reports it back as
     * max_connections.
     */
    static final int MAX_CONNECTIONS = 6;
    /**
     * Built once by backend() and shared for the rest of the JVM; null until then.
     */
    private static ProviderBackend backend;
    /**
     * Temp directory the backend serves; every path given to write and delete resolves under it.
     */
    private static File media;

    private Harness() { }

    /** The backend and provider stand-in on 127.0.0.1, with the test media it serves. */
    static synchronized ProviderBackend backend() throws Exception {
        // Later calls reuse the first backend, so a file written by one test stays for the next
        // unless it is deleted.
        if (backend != null) return backend;
        media = Files.createTempDirectory("media").toFile();
        media.deleteOnExit();
        // Assigned before the writes below because write calls backend() again; that nested call
        // returns this field, and synchronized is reentrant, so the same thread gets straight back
        // in.
        backend = new ProviderBackend(media, 0, 0, MAX_CONNECTIONS, ADMIN_CODE);
        // New HttpsURLConnection instances then use the backend's SSL context, so the app's HTTPS
        // requests to it complete the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext().getSocketFactory());
        // Six 10-second segments and an end tag make a 60 s on-demand list; that is where the
        // player tests' duration of 60000 ms comes from.
        write("vod/index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\nseg2.ts\n"
                + "#EXTINF:10.0,\nseg3.ts\n#EXTINF:10.0,\nseg4.ts\n#EXTINF:10.0,\nseg5.ts\n#EXT-X-ENDLIST\n");
        // With no end tag the list reads as live: 2-second segments starting at media sequence 7.
        write("live/index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n");
        // Two variants, both pointing at the on-demand list; the first is 1920x1080 and has two
        // audio renditions (Español the default, then English) and one subtitle rendition, which
        // the track and aspect tests rely on.
        write("master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Español\",DEFAULT=YES,URI=\"live/index.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",URI=\"live/index.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Subtítulos ES\",URI=\"live/index.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=4000000,RESOLUTION=1920x1080,CODECS=\"avc1.640028,mp4a.40.2\","
                + "AUDIO=\"aud\",SUBTITLES=\"sub\"\nvod/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nvod/index.m3u8\n");
        // Served with status 200 but as HTML, for the tests that expect an HTML answer where media
        // was asked for.
        write("page.html", "<!DOCTYPE html><html><body>Servicio no disponible</body></html>");
        // Four 188-byte packets, each starting with byte 0x47, so every segment file holds 752
        // bytes; that is the byte count the source inspection report checks.
        byte[] packet = new byte[188 * 4];
        for (int i = 0; i < packet.length; i += 188) packet[i] = 0x47;
        for (String dir : new String[]{"vod", "live"}) {
            // Writes seg0 to seg5 in both vod and live, which covers every name either list refers
            // to.
            for (int i = 0; i < 6; i++) Files.write(new File(media, dir + "/seg" + i + ".ts").toPath(), packet);
        }
        return backend;
    }

    /** Writes a file that the stand-in serves at "/" + path. */
    static void write(String path, String text) throws Exception {
        // backend() is called for its side effect of creating media on first use; it never returns
        // null, so the file always lands under media.
        File file = new File(backend() == null ? null : media, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Relies on backend() having set media; removing a playlist breaks the player's next reload of
     * it, as the live-drop test uses.
     */
    static void delete(String path) {
        new File(media, path).delete();
    }

    /**
     * Plain HTTP URL on the backend, starting the backend if needed.
     */
    static String url(String path) throws Exception {
        return backend().httpUrl(path);
    }

    static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch would.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(Activity activity) {
        // Takes the first WebView in the depth-first walk of the window; the test fails when there
        // is none.
        WebView view = find(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("WebView", view);
        return view;
    }

    /** The object that MainActivity registered for the page as window.DraneTraNative. */
    static Object bridge(Activity main) {
        // Robolectric's shadow keeps the object passed to addJavascriptInterface under this name.
        Object bridge = shadowOf(webView(main)).getJavascriptInterface("DraneTraNative");
        assertNotNull("DraneTraNative", bridge);
        return bridge;
    }

    /** Calls a bridge method as the page's JavaScript would. */
    static Object call(Object bridge, String name, Object... args) {
        // Methods match only by name and argument count among the class's own declared methods,
        // and the first hit is taken; argument types are not compared, so primitives go in boxed.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            } catch (ReflectiveOperationException e) {
                // Unwraps the exception the bridge method threw, so the failure shows the app's
                // own error.
                throw new AssertionError(name, e.getCause() == null ? e : e.getCause());
            }
        }
        throw new AssertionError("no bridge call " + name + "/" + args.length);
    }

    /** A request for the page's WebViewClient, as the WebView makes it. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET with no headers, no redirect and no gesture; only the URL and the main-frame
        // flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Builds the activity that MainActivity asked the host to start. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // One-slot array, so the lambda can hand back the intent it finds.
        Intent[] found = new Intent[1];
        until(() -> {
            // Each call takes the next intent off the shadow's queue, so intents for other classes
            // are consumed and dropped while waiting.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        }, 5000);
        // Built with the caught intent, so the new activity sees every extra MainActivity put in
        // it; until fails the test after 5 s if no intent matched.
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Runs the main looper, in real and in looper time, until the condition holds. */
    static void until(BooleanSupplier condition, long ms) {
        // Wall-clock deadline. The condition is tested before each 20 ms step, so a condition that
        // already holds costs no wait.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in " + ms + " ms");
            idle(20);
        }
    }

    /** Lets background threads post and advances the main looper by the same time. */
    static void idle(long ms) {
        try {
            // The real sleep lets background threads run and post; the looper is then advanced by
            // the same span, so delayed main-thread messages due in it also run.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the looper step below still runs.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every view of this type below root, root first, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Pre-order walk: root first, then each child's subtree by child index.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        }
        return out;
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = views(root, type);
        // null when nothing matches, otherwise the first view of the walk.
        return found.isEmpty() ? null : found.get(0);
    }

    static List<TextView> texts(View root) {
        return views(root, TextView.class);
    }

    /** A private field of the app's object, read as the tests need it. */
    static Object field(Object target, String name) {
        try {
            // Looks only at fields declared on the object's runtime class, not its superclasses; a
            // missing name fails the test through AssertionError.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            // Same lookup rules as field: runtime class only, and a failure becomes an
            // AssertionError.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view whose text is exactly this, or null. */
    static TextView withText(View root, String text) {
        // Exact match on the text as a string, whether the view is visible or not; when several
        // match, the first in walk order wins.
        return texts(root).stream().filter(t -> text.equals(String.valueOf(t.getText()))).findFirst().orElse(null);
    }

    /** Clicks the view of the activity that shows this label, as the remote's OK would. */
    static void click(Activity activity, String label) {
        TextView button = withText(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        // A 50 ms idle follows, so the work the click posts has run before the test looks again.
        button.performClick();
        idle(50);
    }

    /** True when a shown view holds this text. */
    static boolean shows(Activity activity, String text) {
        TextView view = withText(activity.getWindow().getDecorView(), text);
        // isShown needs the view and all its ancestors to be visible and attached.
        return view != null && view.isShown();
    }
}
