/*
 * Static helpers for display capture and window setup. The ImageReader factories differ in pixel
 * format, buffer count and GPU usage flags. The remaining helpers cover WindowInsets builders and
 * setters, a SurfaceControl hide step, and the media-projection foreground start for
 * MirrorService. None holds state; each call creates or changes only what it is given.
 */
package app.mirror;

import android.app.Notification;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.mucast.mucast_client.mirror.MirrorService;

public abstract class DisplayApiHelper {
    /**
     * Only the bottom edge is set and the other three are zero, so bottomInsets(48) yields (0, 0,
     * 0, 48).
     */
    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader createImageReader(int width, int height) {
        // RGBA_8888 with both GPU usage flags, so buffers can be rendered into and then sampled;
        // at most three images can be held at once.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, /*maxImages=*/3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {return new WindowInsets.Builder(insets);}

    public static void doNothing() {
    }
    
    /**
     * Only queues the change; it takes effect when the caller applies the transaction.
     */
    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    /**
     * Android requires a running foreground service of the media-projection type in order to
     * capture the screen through MediaProjection.
     */
    public static void startForegroundCompat(MirrorService service, Notification notification) {
        // 以媒体投影类型启动前台服务
        service.startForeground(
                31745,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        );
    }

    /**
     * Seven PRIVATE buffers, usable as GPU textures but not readable as CPU planes.
     */
    public static ImageReader createPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height,
                android.graphics.ImageFormat.PRIVATE,
                /*maxImages=*/7,
                /*usage=*/android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    /**
     * Same as createPrivateImageReader but holds four buffers instead of seven.
     */
    public static ImageReader createSmallPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height,
                android.graphics.ImageFormat.PRIVATE,
                /*maxImages=*/4,
                /*usage=*/android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
