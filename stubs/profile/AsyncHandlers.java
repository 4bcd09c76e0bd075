package profile;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for androidx's Handler compat: an asynchronous handler on the looper. */
public final class AsyncHandlers {
    private AsyncHandlers() {}

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
