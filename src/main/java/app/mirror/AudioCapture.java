/*
 * Captures the device's playback audio through a MediaProjection and starts a daemon thread that
 * pumps the raw 16-bit PCM into an audio encoder. start builds and starts an AudioRecord and
 * stores it in record. It then sets running and launches MirrorTask with id 0. That task reads
 * record in a loop while running stays true and hands each chunk to the AudioCodecState held by
 * the given MultiHandler.
 */
package app.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

/**
 * 系统音频采集（{@link AudioPlaybackCaptureConfiguration}，匹配媒体与游戏用途）。
 *
 * @param projection   MediaProjection
 * @param sampleRate   采样率（Hz）
 * @param channelMode  1=单声道，其余为立体声
 */
public final class AudioCapture {
    public final MediaProjection projection;
    public final int sampleRate;
    public final int channelMode;
    public AudioRecord record;
    public Thread thread;
    /**
     * Volatile because the pump thread polls it as its loop condition while another thread may
     * clear it.
     */
    public volatile boolean running;

    public AudioCapture(MediaProjection projection, int sampleRate, int channelMode) {
        this.projection = projection;
        this.sampleRate = sampleRate;
        this.channelMode = channelMode;
    }

    public final void start(MultiHandler target) {
        int channelMask = channelMode == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // getMinBufferSize returns a negative error code for a rate, mask or encoding the device
        // rejects, and the next check turns that into an exception.
        int minBuf = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
        if (minBuf <= 0) {
            throw new IllegalStateException("Unsupported audio config: minBuf=" + minBuf);
        }
        int bufferBytes = minBuf * 2;
        // The buffer is twice the minimum but never below sampleRate bytes; for example, a minimum
        // of 3840 at 48000 Hz gives 7680, so 48000 is used.
        int bufferSize = bufferBytes < sampleRate ? sampleRate : bufferBytes;

        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .build();

        AudioRecord audioRecord = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .setEncoding(encoding)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setAudioPlaybackCaptureConfig(config)
                .build();

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // The failed record is released before throwing because it is never stored in record.
            audioRecord.release();
            throw new IllegalStateException("系统音频采集初始化失败（未授予麦克风权限或设备不支持音频内录）");
        }
        // record and running must be set before the thread starts, or the pump loop would find
        // record null or running false and exit at once.
        record = audioRecord;
        audioRecord.startRecording();
        running = true;
        Thread thread = new Thread(new MirrorTask(this, 0, target), "mirror-audio-in");
        thread.setDaemon(true);
        thread.start();
        this.thread = thread;
    }
}
