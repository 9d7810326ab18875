/*
 * Host part of the Robolectric stand-in device, not app code: Robolectric's SurfaceView holder
 * answers getSurface() with null, where a device's holder always has a Surface (not valid until
 * the window shows it). This shadow gives the holder such a Surface, as a device does.
 */
package ro.cymerel.fexdroid.host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceHolder extends ShadowSurfaceView {
    private final Surface surface = new Surface();
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() { return surface; }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() { return holder; }
}
