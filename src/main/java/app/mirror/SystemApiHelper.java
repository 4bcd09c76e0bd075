/*
 * Static helpers for notifications, color space, locale ranges, autofill and the configuration
 * color mode; each is a single platform call with no shared state.
 */
package app.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.ColorSpace;
import android.view.View;

import com.mucast.mucast_client.mirror.MirrorService;

import java.util.Locale;

import embedding.HostView;

public abstract class SystemApiHelper {
    /**
     * The channel id matches createNotificationChannel. On API 26 and later, that channel must be
     * registered with NotificationManager before notifications built here can be shown.
     */
    public static Notification.Builder createNotificationBuilder(MirrorService sv) {
        return new Notification.Builder(sv, "mucast-mirror");
    }

    public static NotificationChannel createNotificationChannel() {
        // IMPORTANCE_LOW channels post their notifications without sound.
        return new NotificationChannel("mucast-mirror", "屏幕镜像", NotificationManager.IMPORTANCE_LOW);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void doNothing() {
    }

    public static void setImportantForAutofill(HostView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Writes the field directly, with no check on the value.
     */
    public static void setColorMode(Configuration configuration, int newColorMode) {
        configuration.colorMode = newColorMode;
    }
}
