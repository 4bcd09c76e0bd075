package D;

import android.app.Application;

/**
 * Stand-in for androidx's ActivityRecreator runnables: kind 2 hands the token to the callbacks,
 * kind 3 unregisters the callbacks from the application.
 */
public final class a_2 implements Runnable {
    public final Object a;
    public final int kind;
    public final Object b;

    public a_2(Object a, int kind, Object b) {
        this.a = a;
        this.kind = kind;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((w.a_2) a).token = b;
        } else {
            ((Application) a).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) b);
        }
    }
}
