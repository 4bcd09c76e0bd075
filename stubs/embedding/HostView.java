package embedding;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter embedding's host view. */
public class HostView extends View {
    public HostView(Context context) {
        super(context);
    }
}
