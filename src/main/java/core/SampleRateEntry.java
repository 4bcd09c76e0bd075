package core;

/** One sample rate (Hz) and its AAC sampling-frequency index. */
public final class SampleRateEntry {
    public final int sampleRate;
    public final int index;

    public SampleRateEntry(int sampleRate, int index) {
        this.sampleRate = sampleRate;
        this.index = index;
    }
}
