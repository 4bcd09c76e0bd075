package app.mirror;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The running session's statistics: frame counters since the last getStats sample, and the
 * session's bitrate and audio state.
 */
public final class FrameSink {
    public final AtomicInteger encodedFrames = new AtomicInteger();
    public final AtomicInteger sentFrames = new AtomicInteger();
    public final AtomicInteger droppedFrames = new AtomicInteger();
    public volatile long lastSampleTime = System.currentTimeMillis();
    public volatile int bitrateBps;
    public volatile boolean audioEnabled;
}
