/*
 * Joins two byte arrays into a new one.
 */
package collections;

import java.util.Arrays;

public final class ByteArrayUtils {
    private ByteArrayUtils() {}

    /** A new array holding first, then second. */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        // copyOf has placed first and left a zeroed tail, which this fills with second.
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
