package z;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

import Q.q_2;

/** Stand-in for androidx's TypefaceCompat implementation (a_3): a typeface from fetched fonts. */
public final class e_2 {
    public static final e_2 a_3 = new e_2();

    /** The first font's typeface, or null when it has no readable file. */
    public Typeface c(Context context, q_2.FontInfo[] fonts, int style) {
        File file = new File(fonts[0].a.getPath());
        return file.canRead() ? Typeface.create(Typeface.createFromFile(file), style) : null;
    }
}
