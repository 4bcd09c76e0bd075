package L0;

import android.content.Context;

/** Stand-in for the Flutter engine's plugin binding: the application context and the messenger. */
public final class b_2 {
    public final Context a;
    public final G0.b_2 c;

    public b_2(Context a, G0.b_2 c) {
        this.a = a;
        this.c = c;
    }
}
