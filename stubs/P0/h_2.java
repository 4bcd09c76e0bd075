package P0;

/** Stand-in for the Flutter engine's StreamHandler: the UI listens (a) or cancels (b). */
public interface h_2 {
    void a(g_2 events);

    void b();
}
