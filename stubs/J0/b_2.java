package J0;

/**
 * Stand-in for the Flutter engine's font-prefetch owner: b is the engine's loader, b.f its native
 * side, which counts the prefetches it was asked for.
 */
public final class b_2 {
    public final Loader b = new Loader();

    public static final class Loader {
        public final Native f = new Native();
    }

    public static final class Native {
        public int fontManagerPrefetches;

        public synchronized void prefetchDefaultFontManager() {
            fontManagerPrefetches++;
        }
    }
}
