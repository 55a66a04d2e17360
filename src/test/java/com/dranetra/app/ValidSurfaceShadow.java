package com.dranetra.app;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder has a Surface, as on a device, so that Media3 can attach to it. */
@Implements(SurfaceView.class)
public class ValidSurfaceShadow extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override public Surface getSurface() {
            return surface;
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1920, 1080);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
