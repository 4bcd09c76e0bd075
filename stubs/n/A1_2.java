package n;

import android.app.Activity;

import java.util.HashSet;

/**
 * Stand-in for the Flutter engine's activity plugin binding: the activity (a), its activity-result
 * listeners (b, P0.r_2) and its permission-result listeners (c, P0.s_2), both called by E0.d_2.
 */
public final class A1_2 implements M0.b_2 {
    public final Activity a;
    public final HashSet<Object> b = new HashSet<>();
    public final HashSet<Object> c = new HashSet<>();

    public A1_2(Activity a) {
        this.a = a;
    }

    public void a(P0.r_2 listener) {
        b.add(listener);
    }

    public void c(P0.r_2 listener) {
        b.remove(listener);
    }
}
