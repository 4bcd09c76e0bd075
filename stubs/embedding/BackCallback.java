package embedding;

import android.window.OnBackInvokedCallback;

/** Stand-in for the Flutter embedding's back callback. */
public interface BackCallback extends OnBackInvokedCallback {
}
