/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.libvlc): the real engine needs Android native
 * libraries that do not load on this JVM. play() opens the media's http(s) address on a thread of
 * its own and sends the events from there: HLS playlists are read (master renditions, variant,
 * on-demand length, live refresh, first segment), anything else is read as progressive bytes. The
 * clock advances with real time while playing. Nothing is decoded or drawn.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Runs each play() as one generation on a daemon worker thread, and events reach the listener from
 * that thread. A later stop(), setMedia() or release() bumps the generation, so the old run stops
 * sending. The clock fields (playing, baseMs, resumedAt) are guarded by the clock lock and read by
 * getTime(), pause() and the worker.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;

        public int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final LibVLC lib;
    private final Object clock = new Object();
    private volatile EventListener listener;
    private volatile Media media;
    private volatile int generation;
    private volatile boolean released;
    private volatile boolean started;
    private volatile HttpURLConnection connection;
    private Thread worker;
    private boolean playing;
    private long baseMs;
    private long resumedAt;
    private volatile long lengthMs;
    private volatile boolean seekable;
    private volatile IMedia.VideoTrack videoTrack;
    private volatile TrackDescription[] audioTracks;
    private volatile TrackDescription[] spuTracks;
    private volatile int audioTrack = -1;
    private volatile int spuTrack = -1;
    private volatile int volume = 100;
    private final Vout vout = new Vout();

    public MediaPlayer(LibVLC lib) {
        this.lib = lib;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (released || media == null) return;
        synchronized (clock) {
            if (started && worker != null && worker.isAlive()) {
                if (!playing) {
                    playing = true;
                    resumedAt = now();
                }
                return;
            }
        }
        stop();
        final int gen = generation;
        final String url = String.valueOf(media.uri);
        worker = new Thread(new Runnable() {
            @Override public void run() {
                open(gen, url);
            }
        }, "libvlc-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    public void pause() {
        synchronized (clock) {
            if (!playing) return;
            baseMs = timeLocked();
            playing = false;
        }
    }

    public void stop() {
        generation++;
        synchronized (clock) {
            playing = false;
            started = false;
            baseMs = 0;
        }
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) c.disconnect();
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) t.interrupt();
        worker = null;
    }

    public void release() {
        listener = null;
        released = true;
        stop();
    }

    public boolean isPlaying() {
        synchronized (clock) {
            return playing;
        }
    }

    public long getTime() {
        synchronized (clock) {
            return timeLocked();
        }
    }

    public long setTime(long time) {
        synchronized (clock) {
            if (!seekable) return -1;
            baseMs = Math.max(0, Math.min(time, lengthMs));
            resumedAt = now();
            return baseMs;
        }
    }

    public long getLength() {
        return lengthMs;
    }

    public boolean isSeekable() {
        return seekable;
    }

    /**
     * Counts one video track once playback has begun, whatever the stream holds, while libVLC
     * counts the video tracks the media actually has.
     */
    public int getVideoTracksCount() {
        return started ? 1 : 0;
    }

    public int getAudioTracksCount() {
        TrackDescription[] tracks = audioTracks;
        return tracks == null ? 0 : tracks.length;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    /**
     * Only records the chosen id and the sound does not change, whereas libVLC switches the audio
     * stream being played.
     */
    public boolean setAudioTrack(int id) {
        return select(audioTracks, id, true);
    }

    /**
     * Only records the chosen id and nothing is shown, whereas libVLC switches the subtitle track
     * being displayed.
     */
    public boolean setSpuTrack(int id) {
        return select(spuTracks, id, false);
    }

    /**
     * Stores the level clamped to 0–200 and always returns 0, but no sound is produced to apply it
     * to, unlike libVLC, which sets the audio output's volume.
     */
    public int setVolume(int volume) {
        this.volume = Math.max(0, Math.min(200, volume));
        return 0;
    }

    /**
     * Ignored in this stub, while libVLC changes the aspect ratio the video is displayed with.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * Ignored in this stub, while libVLC changes how the video is scaled on its surface.
     */
    public void setScale(float scale) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private boolean select(TrackDescription[] tracks, int id, boolean audio) {
        if (tracks == null) return false;
        for (TrackDescription track : tracks) {
            if (track.id != id) continue;
            if (audio) audioTrack = id; else spuTrack = id;
            return true;
        }
        return false;
    }

    private long timeLocked() {
        long time = playing ? baseMs + (now() - resumedAt) : baseMs;
        return lengthMs > 0 ? Math.min(time, lengthMs) : time;
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    private void send(int gen, int type, float buffering, int vouts) {
        EventListener l = listener;
        if (l == null || released || gen != generation) return;
        l.onEvent(new Event(type, buffering, vouts));
    }

    private void open(int gen, String url) {
        lengthMs = 0;
        seekable = false;
        videoTrack = null;
        audioTracks = null;
        spuTracks = null;
        send(gen, Event.Opening, 0, 0);
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw new IOException("no http(s) address");
            }
            HttpURLConnection c = connect(gen, url);
            InputStream in = c.getInputStream();
            byte[] head = new byte[8192];
            int n = readSome(in, head);
            if (n <= 0) throw new IOException("empty body");
            String text = new String(head, 0, n, StandardCharsets.UTF_8).trim();
            if (isHtml(c.getContentType(), text)) throw new IOException("HTML answer");
            if (text.startsWith("#EXTM3U")) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(head, 0, n);
                copy(in, all);
                c.disconnect();
                playHls(gen, url, all.toString("UTF-8"));
            } else {
                begin(gen);
                byte[] buffer = new byte[16384];
                while (gen == generation && in.read(buffer) >= 0) {
                    // progressive media: read until its body ends
                }
                c.disconnect();
                if (gen != generation) return;
                synchronized (clock) {
                    baseMs = timeLocked();
                    playing = false;
                }
                send(gen, Event.EndReached, 0, 0);
            }
        } catch (IOException | RuntimeException e) {
            if (gen != generation) return;
            synchronized (clock) {
                playing = false;
            }
            send(gen, Event.EncounteredError, 0, 0);
        }
    }

    private void playHls(int gen, String url, String playlist) throws IOException {
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            String variant = null;
            List<TrackDescription> audio = new ArrayList<>();
            List<TrackDescription> subtitles = new ArrayList<>();
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> a = attributes(line);
                    List<TrackDescription> list = "AUDIO".equals(a.get("TYPE")) ? audio
                            : "SUBTITLES".equals(a.get("TYPE")) ? subtitles : null;
                    if (list != null) {
                        String name = a.containsKey("NAME") ? a.get("NAME") : "Pista " + (list.size() + 1);
                        list.add(new TrackDescription(list.size() + 1, name));
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:") && variant == null) {
                    Map<String, String> a = attributes(line);
                    IMedia.VideoTrack track = new IMedia.VideoTrack();
                    String[] size = String.valueOf(a.get("RESOLUTION")).split("x");
                    if (size.length == 2) {
                        track.width = Integer.parseInt(size[0].trim());
                        track.height = Integer.parseInt(size[1].trim());
                    }
                    track.sarNum = 1;
                    track.sarDen = 1;
                    track.codec = a.containsKey("CODECS") ? a.get("CODECS").split(",")[0].trim() : null;
                    if (track.width > 0 && track.height > 0) videoTrack = track;
                    for (int j = i + 1; j < lines.length && variant == null; j++) {
                        String next = lines[j].trim();
                        if (!next.isEmpty() && !next.startsWith("#")) variant = next;
                    }
                }
            }
            audioTracks = audio.isEmpty() ? null : audio.toArray(new TrackDescription[0]);
            spuTracks = subtitles.isEmpty() ? null : subtitles.toArray(new TrackDescription[0]);
            if (variant == null) throw new IOException("master playlist without variants");
            url = new URL(new URL(url), variant).toString();
            playlist = fetchText(gen, url);
        }
        boolean endList = playlist.contains("#EXT-X-ENDLIST");
        double seconds = 0;
        long target = 6;
        String firstSegment = null;
        for (String raw : playlist.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                target = Math.max(1, Long.parseLong(line.substring(22).trim()));
            } else if (!line.isEmpty() && !line.startsWith("#") && firstSegment == null) {
                firstSegment = line;
            }
        }
        if (firstSegment == null) throw new IOException("playlist without segments");
        HttpURLConnection c = connect(gen, new URL(new URL(url), firstSegment).toString());
        copy(c.getInputStream(), new ByteArrayOutputStream());
        c.disconnect();
        if (endList) {
            lengthMs = Math.round(seconds * 1000);
            seekable = true;
        }
        begin(gen);
        long nextRefresh = now() + target * 1000;
        while (gen == generation) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            if (gen != generation) return;
            if (endList) {
                boolean ended;
                synchronized (clock) {
                    ended = playing && timeLocked() >= lengthMs;
                    if (ended) {
                        baseMs = lengthMs;
                        playing = false;
                    }
                }
                if (ended) {
                    send(gen, Event.EndReached, 0, 0);
                    return;
                }
            } else if (now() >= nextRefresh) {
                nextRefresh = now() + target * 1000;
                if (isPlaying()) fetchText(gen, url);
            }
        }
    }

    private void begin(int gen) {
        if (gen != generation) return;
        synchronized (clock) {
            started = true;
            playing = true;
            resumedAt = now();
        }
        send(gen, Event.Buffering, 100f, 0);
        send(gen, Event.Playing, 0, 0);
        send(gen, Event.ESAdded, 0, 0);
        send(gen, Event.Vout, 0, 1);
    }

    private HttpURLConnection connect(int gen, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "LibVLC/3.0 stand-in");
        if (gen != generation) throw new IOException("stopped");
        connection = c;
        int status = c.getResponseCode();
        if (status >= 400) {
            c.disconnect();
            throw new IOException("HTTP " + status);
        }
        return c;
    }

    private String fetchText(int gen, String url) throws IOException {
        HttpURLConnection c = connect(gen, url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(c.getInputStream(), out);
        c.disconnect();
        String text = out.toString("UTF-8").trim();
        if (isHtml(c.getContentType(), text) || !text.startsWith("#EXTM3U")) {
            throw new IOException("not a playlist");
        }
        return text;
    }

    private static boolean isHtml(String contentType, String text) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        String start = text.length() > 64 ? text.substring(0, 64) : text;
        start = start.toLowerCase(Locale.US);
        return type.contains("text/html") || start.startsWith("<!doctype html") || start.startsWith("<html");
    }

    private static int readSome(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
        in.close();
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            if (value.startsWith("\"")) value = value.substring(1, value.length() - 1);
            map.put(m.group(1), value);
        }
        return map;
    }

    private static final class Vout implements IVLCVout {
        private volatile SurfaceView view;
        private volatile boolean attached;

        @Override public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        /**
         * Ignored in this stub, while libVLC uses the window size to fit its video output.
         */
        @Override public void setWindowSize(int width, int height) {
        }

        /**
         * Only notes whether a view was set, and nothing is drawn to it, whereas libVLC attaches
         * its video output to the surface.
         */
        @Override public void attachViews() {
            attached = view != null;
        }

        @Override public void detachViews() {
            attached = false;
        }
    }
}
