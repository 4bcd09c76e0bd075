package collections;

import java.util.Arrays;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** A fixed-size list over the array, in its order; null elements are kept. */
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
