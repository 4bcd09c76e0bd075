package matchers;

import android.view.View;

/** Stand-in for the engine's view predicate. */
public interface ViewMatcher {
    boolean matchesView(View view);
}
