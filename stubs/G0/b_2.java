package G0;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messaging.ReplyCallback;

/**
 * Stand-in for the Flutter engine's binary messenger (the engine and its Dart UI are not
 * rebuilt). It routes each channel name to the handler that P0.p_2.b or D0.b_2.S set, and it is
 * where the UI's side calls methods, listens to events and receives what the app sends.
 */
public final class b_2 {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    /** What the app sent to the UI: {channel, method, arguments, reply callback} in order. */
    public final List<Object[]> received = new CopyOnWriteArrayList<>();

    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The UI calls a method; a channel with no method handler answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, P0.o_2 reply) {
        Object handler = handlers.get(channel);
        if (handler instanceof P0.n_2) {
            ((P0.n_2) handler).onMethodCall(new P0.m_2(method, arguments), new O0.l_2(reply));
        } else {
            reply.notImplemented();
        }
    }

    /** The UI listens to an event channel. */
    public void listen(String channel, P0.g_2 events) {
        Object handler = handlers.get(channel);
        if (handler instanceof P0.h_2) ((P0.h_2) handler).a(events);
    }

    /** The UI cancels its listening. */
    public void cancel(String channel) {
        Object handler = handlers.get(channel);
        if (handler instanceof P0.h_2) ((P0.h_2) handler).b();
    }

    /** The app invokes a method on the UI's side; the UI here only takes it in, keeping the callback it may answer through. */
    public void receive(String channel, String method, Object arguments, ReplyCallback callback) {
        received.add(new Object[] {channel, method, arguments, callback});
    }
}
