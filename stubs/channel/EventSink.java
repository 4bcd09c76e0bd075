package channel;

import messaging.ReplyCallback;

/** Stand-in for the Flutter engine's channel to the UI: invokes a method on the UI's side. */
public interface EventSink {
    void send(String method, Object arguments, ReplyCallback callback);
}
