/*
 * Holds a MediaProjection together with a main-looper Handler and a ProjectionCallback tied to
 * this session, so a projection stop leads to onError.
 */
package app.mirror;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public final class ProjectionSession {
    public final ProjectionCallback callback;
    public VirtualDisplay display;
    public final Handler handler;
    public final ResendConfigAction onError;
    public final MediaProjection projection;

    public ProjectionSession(MediaProjection mediaProjection, int width, int height, int densityDpi,
                             Surface surface, ResendConfigAction onError) {
        this.projection = mediaProjection;
        this.onError = onError;
        this.handler = new Handler(Looper.getMainLooper());
        // The callback reaches onError through this session.
        this.callback = new ProjectionCallback(this);
    }
}
