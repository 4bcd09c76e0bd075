package D0;

/** Stand-in for the Flutter engine's EventChannel on the messenger G0.b_2. */
public final class b_2 {
    public final G0.b_2 messenger;
    public final String name;

    public b_2(G0.b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets (or with null, clears) the handler of the UI's listen and cancel. */
    public void S(P0.h_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** The engine's injector lookup; the stand-in engine has no injected services to set up. */
    public static void K() {
    }
}
