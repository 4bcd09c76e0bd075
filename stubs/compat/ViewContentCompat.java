package compat;

import views.ContentView;

/** Stand-in for androidx's ViewCompat.performReceiveContent. */
public final class ViewContentCompat {
    private ViewContentCompat() {}

    /** Offers the payload to the view; returns what the view did not take, or null. */
    public static ContentPayload performReceiveContent(ContentView view, ContentPayload payload) {
        return view.onReceiveContent(payload);
    }
}
