package P0;

import android.content.Intent;

/** Stand-in for the Flutter engine's ActivityResultListener; true when the result was consumed. */
public interface r_2 {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
