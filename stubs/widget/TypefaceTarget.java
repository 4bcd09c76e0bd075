package widget;

import android.graphics.Typeface;
import android.widget.TextView;

/** Stand-in for androidx's text helper callback: applies a loaded typeface to its text view. */
public final class TypefaceTarget {
    public final TextView view;

    public TypefaceTarget(TextView view) {
        this.view = view;
    }

    public void applyTypeface(Typeface typeface) {
        view.setTypeface(typeface);
    }
}
