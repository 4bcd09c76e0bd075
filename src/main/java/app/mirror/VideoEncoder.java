/*
 * Sets up a hardware H.264 encoder that takes its frames from an input Surface, and later shuts it
 * down. createInputSurface has to run first: it configures the codec and keeps both the codec and
 * the surface that a caller renders into. sendConfig sends the codec configuration bytes once, as
 * frame type 3, through the sink. stop joins the worker thread and frees the codec and the
 * surface. The volatile fields may be read and written from other threads.
 */
package app.mirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import util.ErrorLogger;

/**
 * H.264 硬编码器（MediaCodec），以 {@link MediaCodec#createInputSurface} 表面为输入。
 *
 * @param width   目标宽
 * @param height  目标高
 * @param bitrate 视频码率（bps）
 * @param fps     帧率
 * @param sink    编码帧出口
 * @param stats   发送侧统计
 */
public final class VideoEncoder {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int fps;
    public final MultiHandler sink;
    public final FrameSink stats;
    public final MediaCodec.BufferInfo bufferInfo;
    public MediaCodec codec;
    public Surface surface;
    public Thread thread;

    /** 已发送的 CONFIG 帧内容。 */
    public volatile byte[] codecConfig;

    /** 是否已发送过 CONFIG 帧。 */
    public volatile boolean configSent;

    public volatile boolean keyFrameRequested;

    public volatile boolean running;
    public volatile byte[] sps;
    public volatile byte[] pps;

    public VideoEncoder(int width, int height, int bitrate, int fps, MultiHandler sink, FrameSink stats) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.sink = sink;
        this.stats = stats;
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    public final Surface createInputSurface() {
        MediaCodec c = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // 每 2 秒一个关键帧
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            // 可变码率（VBR）
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            // 0 = 实时优先
            format.setInteger("priority", 0);
            c = MediaCodec.createEncoderByType("video/avc");
            // The input surface can only be requested after configure and before the codec starts,
            // so this order is required.
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface s = c.createInputSurface();
            this.codec = c;
            this.surface = s;
            return s;
        } catch (Throwable t) {
            // A codec that failed to configure is released here, since it was never stored.
            if (c != null) c.release();
            // Rethrows the original throwable, checked ones included, without wrapping it.
            throw sneakyThrow(t);
        }
    }

    public final void sendConfig(String reason, byte[] config) {
        // Only the first call sends; later calls return without sending or changing codecConfig.
        if (this.configSent) return;
        this.configSent = true;
        this.codecConfig = config;
        Log.i("MuCastMirror", "sending CONFIG (" + reason + "): " + config.length + "B");
        this.sink.sendFrame(3, config, true);
    }

    public final void stop() {
        // Clears running first so a worker loop that checks it can finish within the 500 ms join.
        // Codec stop, codec release and surface release then each run in their own try, so one
        // failure does not skip the rest.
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
        try {
            Surface surface = this.surface;
            if (surface != null) {
                surface.release();
            }
        } catch (Throwable t) {
            ErrorLogger.failure(t);
        }
        // Clears the fields so no later caller reaches the released codec or surface.
        codec = null;
        surface = null;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the object is not changed and leaves as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) to end a path.
        throw (T) thrown;
    }
}
