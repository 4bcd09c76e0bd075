package bridge;

import app.mirror.MirrorRunnable;

import com.mucast.mucast_client.mirror.MirrorService;

import java.util.HashMap;
import java.util.Map;

/** Sends events to the UI on com.mucast.client/mirror/events, from any thread. */
public final class MirrorEvents {
    private MirrorEvents() {}

    /** The error event {type: error, message: text}. */
    public static Map<String, Object> error(String text) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", "error");
        event.put("message", text);
        return event;
    }

    /** Posts the event to the main thread, where MirrorRunnable kind 3 hands it to the UI's sink. */
    public static void send(Map<String, ?> event) {
        MirrorService.mainHandler.post(new MirrorRunnable(3, event));
    }
}
