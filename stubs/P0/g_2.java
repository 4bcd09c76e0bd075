package P0;

/** Stand-in for the Flutter engine's EventSink: an event to the listening UI. */
public interface g_2 {
    void a(Object event);
}
