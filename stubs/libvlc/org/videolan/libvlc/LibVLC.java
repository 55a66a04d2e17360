/*
 * Stand-in for libVLC (org.videolan.libvlc): the real engine needs Android native libraries that
 * do not load on this JVM. It keeps the options it was created with; MediaPlayer does the work.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
