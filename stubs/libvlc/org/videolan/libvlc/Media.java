/*
 * Stand-in for libVLC's Media (org.videolan.libvlc): the address that a MediaPlayer opens.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final LibVLC lib;
    final Uri uri;
    boolean hardwareDecoder;

    public Media(LibVLC lib, Uri uri) {
        this.lib = lib;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardwareDecoder = enabled;
    }

    public void release() {
    }
}
