package backnav;

import android.window.OnBackInvokedDispatcher;

/** Stand-in for androidx's OnBackPressedDispatcher: the platform dispatcher it is tied to. */
public final class BackDispatcher {
    public OnBackInvokedDispatcher invoker;

    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker) {
        this.invoker = invoker;
    }
}
