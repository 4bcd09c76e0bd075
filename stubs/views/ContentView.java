package views;

import android.content.Context;
import android.view.View;

import compat.ContentPayload;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the engine's text-input view that receives content committed by an IME. */
public class ContentView extends View {
    public final List<ContentPayload> received = new ArrayList<>();

    public ContentView(Context context) {
        super(context);
    }

    /** Takes the whole payload and returns the part it left, none here. */
    public ContentPayload onReceiveContent(ContentPayload payload) {
        received.add(payload);
        return null;
    }
}
