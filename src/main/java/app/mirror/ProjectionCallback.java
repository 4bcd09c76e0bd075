package app.mirror;

import android.media.projection.MediaProjection;

/**
 * Forwards the system's projection stop to the session's action.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final ProjectionSession session;

    public ProjectionCallback(ProjectionSession session) {
        this.session = session;
    }

    @Override
    public final void onStop() {
        // For a non-zero kind this reports an error event to the UI and stops the service.
        this.session.onError.call();
    }
}
