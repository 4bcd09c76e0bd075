package M;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

/** Stand-in for androidx.emoji2's MetadataRepo: the emoji typeface (a) and its metadata (b). */
public final class m_2 {
    public final Typeface a;
    public final ByteBuffer b;

    public m_2(Typeface a, ByteBuffer b) {
        this.a = a;
        this.b = b;
    }
}
