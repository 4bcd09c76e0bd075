package compat;

import android.net.Uri;
import android.os.Bundle;

/** Stand-in for androidx's ContentInfoCompat builder. */
public interface ContentBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentPayload build();
}
