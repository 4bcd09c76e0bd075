package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;

/** Stand-in for androidx's InputContentInfoCompat implementation: content an IME offers. */
public interface InputContentSource {
    void requestPermission();

    Object unwrap();

    ClipDescription getDescription();

    Uri getContentUri();

    Uri getLinkUri();
}
