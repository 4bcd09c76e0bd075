package backnav;

import android.app.Activity;

/** Stand-in for androidx's ComponentActivity, which ties its back dispatcher to the platform's. */
public class BackHandlingActivity extends Activity {
    public static void _access$addObserverForBackInvoker(androidx.fragment.app.j activity, BackDispatcher dispatcher) {
        dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
    }
}
