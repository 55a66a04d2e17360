/*
 * Stand-in for libVLC's IMedia (org.videolan.libvlc.interfaces): the video track that the
 * stand-in MediaPlayer reads from an HLS master playlist.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public String codec;
    }
}
