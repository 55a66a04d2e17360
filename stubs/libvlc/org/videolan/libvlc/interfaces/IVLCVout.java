/*
 * Stand-in for libVLC's IVLCVout (org.videolan.libvlc.interfaces): where the video would be drawn.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
