package a;

import java.nio.ByteBuffer;

/** Stand-in for androidx helpers: trace section names (T) and the font's metadata reader (K). */
public final class a_2 {
    private a_2() {}

    /** Trace section names are limited to 127 characters. */
    public static String T(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /** The font's emoji metadata; the stand-in keeps the whole font buffer, read-only. */
    public static ByteBuffer K(ByteBuffer font) {
        ByteBuffer metadata = font.asReadOnlyBuffer();
        metadata.rewind();
        return metadata;
    }
}
