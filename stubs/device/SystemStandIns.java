package device;

import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import com.android.internal.view.IDragAndDropPermissions;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Stand-ins for what the device's system answers and Robolectric has not: the screen-capture
 * consent, the playback-capture audio policy service, and the grant of a drop's content.
 */
public final class SystemStandIns {
    private SystemStandIns() {}

    /** The consent screen's result data: a projection token under EXTRA_MEDIA_PROJECTION. */
    public static Intent screenCaptureConsent() {
        Binder token = new Binder();
        token.attachInterface(answering(IMediaProjection.class, token, "isValid", "canProjectVideo", "canProjectAudio"),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The audio service accepts playback-capture policies, so AudioPlaybackCaptureConfiguration records. */
    public static void acceptPlaybackCapture() throws ReflectiveOperationException {
        IAudioService service = answering(IAudioService.class, new Binder());
        Field field = AudioManager.class.getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, service);
    }

    /** The system's grant to read a drop's content URIs; the name of each call on it goes to calls. */
    public static IDragAndDropPermissions dropGrant(List<String> calls) {
        IDragAndDropPermissions grant = answering(IDragAndDropPermissions.class, new Binder());
        return (IDragAndDropPermissions) Proxy.newProxyInstance(IDragAndDropPermissions.class.getClassLoader(),
                new Class<?>[] {IDragAndDropPermissions.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(grant, args);
                });
    }

    /**
     * A system service of the given interface: the named boolean methods answer true,
     * registerAudioPolicy answers a registration id, every other method its type's default.
     */
    private static <T> T answering(Class<T> type, Binder binder, String... trueMethods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("asBinder")) return binder;
            if (name.equals("registerAudioPolicy")) return "playback-capture-" + System.identityHashCode(args[0]);
            for (String trueMethod : trueMethods) {
                if (name.equals(trueMethod)) return true;
            }
            Class<?> result = method.getReturnType();
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }
}
