package embedding;

/** Stand-in for the Flutter engine's key-event responder callback: whether the UI handled it. */
public interface KeyEventResponse {
    void complete(boolean handled);
}
