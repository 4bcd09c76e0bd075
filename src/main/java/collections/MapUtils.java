package collections;

import core.SampleRateEntry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {}

    /** A read-only map of the entries, in their order; a later entry replaces an earlier key. */
    public static Map<Integer, Integer> mapOf(SampleRateEntry[] entries) {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        for (SampleRateEntry entry : entries) {
            map.put(entry.sampleRate, entry.index);
        }
        return Collections.unmodifiableMap(map);
    }
}
