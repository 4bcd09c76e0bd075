package w;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Stand-in for androidx's TypefaceCompatUtil: maps a font file into memory. */
public final class g_2 {
    private g_2() {}

    /** The file's bytes, mapped read-only; null when it cannot be read. */
    public static ByteBuffer i(Context context, Uri uri) {
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            FileChannel channel = in.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }
}
