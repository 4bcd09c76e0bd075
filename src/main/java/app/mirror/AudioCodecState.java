/*
 * Holds the shared state of one audio encoder: the codec that the capture thread feeds, the
 * running flag it checks and the presentation time it advances; stop shuts the encoder down.
 */
package app.mirror;

import util.ErrorLogger;

import android.media.MediaCodec;

/**
 * 音频编码器状态。
 *
 * @param sampleRate 输入 PCM 采样率（Hz）
 * @param channels   声道数
 * @param sink       编码帧出口
 */
public final class AudioCodecState {
    public final int sampleRate;
    public final int channels;
    public final MultiHandler sink;
    public MediaCodec codec;
    public Thread thread;
    public volatile boolean running;
    public final MediaCodec.BufferInfo bufferInfo;
    /** 已喂入编码器的 PCM 累计时长（微秒），作 PTS。 */
    public long timeUs = 0L;

    public AudioCodecState(int sampleRate, int channels, MultiHandler sink) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sink = sink;
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Clears running first, waits up to 500 ms for the thread, then stops and releases the codec,
     * each step in its own try so one failure does not skip the rest.
     */
    public final void stop() {
        running = false;
        try {
            Thread thread = this.thread;
            if (thread != null) {
                thread.join(500L);
            }
        } catch (Throwable t) {
            ErrorLogger.failure(t);
        }
        try {
            MediaCodec codec = this.codec;
            if (codec != null) {
                codec.stop();
            }
        } catch (Throwable t) {
            ErrorLogger.failure(t);
        }
        try {
            MediaCodec codec = this.codec;
            if (codec != null) {
                codec.release();
            }
        } catch (Throwable t) {
            ErrorLogger.failure(t);
        }
        // Clears the field so later readers find null rather than a released codec.
        codec = null;
    }
}
