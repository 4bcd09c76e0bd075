package embedding;

import android.content.ClipData;

import compat.LegacyContentBuilder;

/**
 * Stand-in for androidx's content-info compat: wraps an IME's content (impl), or builds a content
 * payload from a clip and its source.
 */
public final class ContentInfoWrapper extends LegacyContentBuilder {
    public final Object impl;

    public ContentInfoWrapper(Object impl) {
        this.impl = impl;
    }

    public ContentInfoWrapper(ClipData clip, int source) {
        this.impl = null;
        this.clip = clip;
        this.source = source;
    }
}
