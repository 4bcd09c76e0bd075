package w;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Stand-in for androidx's ActivityRecreator lifecycle callbacks around a relaunch. */
public final class a_2 implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;
    public Object token;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Callbacks do nothing; androidx tracks the activity's start, pause and destroy here.
     */
    @Override public void onActivityCreated(Activity a, Bundle state) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
