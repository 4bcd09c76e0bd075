package Q;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for androidx.emoji2's font-request metadata loader: the font it fetched (b), the
 * callback that gets the metadata repo or an error (k, cleared by a), its lock (g) and context (d).
 */
public final class q_2 {
    public final Object g = new Object();
    public final Context d;
    public Callback k;
    private final FontInfo fetched;

    public q_2(Context d, FontInfo fetched, Callback k) {
        this.d = d;
        this.fetched = fetched;
        this.k = k;
    }

    public FontInfo b() {
        return fetched;
    }

    /** Cleans up after loading: the callback is dropped. */
    public void a() {
        synchronized (g) {
            k = null;
        }
    }

    /** A fetched font: its file (a) and the fetch's result code (f, 0 = OK). */
    public static final class FontInfo {
        public final Uri a;
        public final int f;

        public FontInfo(Uri a, int f) {
            this.a = a;
            this.f = f;
        }
    }

    public interface Callback {
        void w(M.m_2 repo);

        void v(Throwable error);
    }
}
