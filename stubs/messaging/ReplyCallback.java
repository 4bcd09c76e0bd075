package messaging;

/** Stand-in for the Flutter engine's reply callback of a message sent to the UI. */
public interface ReplyCallback {
    void onReply(Object reply);
}
