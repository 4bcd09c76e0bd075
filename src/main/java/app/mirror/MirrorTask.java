/*
 * One Runnable type that runs several unrelated jobs. taskId picks the job, and target and
 * argument are cast to the types that job expects, so a mismatched id makes run throw
 * ClassCastException. Id 0 is the audio pump started by AudioCapture. Ids 1 to 4 and any other id
 * run the profile, back-navigation, serial-queue, result-forwarding and typeface jobs.
 */
package app.mirror;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import backnav.BackDispatcher;
import backnav.BackHandlingActivity;

import exec.SerialQueue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import plugin.ResultForwarder;

import profile.DelayedTask;

import widget.TypefaceTarget;

public final class MirrorTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object argument;

    public MirrorTask(Object target, int taskId, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.taskId;
        Object argument = this.argument;
        Object target = this.target;
        switch (id) {
            case 0:
                AudioCapture audioCapture = (AudioCapture) target;
                MultiHandler multiHandler = (MultiHandler) argument;
                AudioRecord audioRecord = audioCapture.record;
                if (audioRecord != null) {
                    // The 2048-byte buffer is reused across reads: a full read is passed on as is,
                    // and a short read is copied to its exact length.
                    byte[] buffer = new byte[2048];
                    while (audioCapture.running) {
                        int read = audioRecord.read(buffer, 0, 2048);
                        // A read of zero or a negative error code is skipped, and the loop reads
                        // again while running stays true.
                        if (read > 0) {
                            byte[] chunk = read == 2048 ? buffer : Arrays.copyOf(buffer, read);
                            AudioCodecState audioCodecState = (AudioCodecState) multiHandler.target;
                            if (audioCodecState.running) {
                                MediaCodec mediaCodec = audioCodecState.codec;
                                if (mediaCodec != null) {
                                    // Waits at most 5000 µs for an input buffer; if none is free,
                                    // this chunk is dropped and not retried.
                                    int inputIndex = mediaCodec.dequeueInputBuffer(5000L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                                        if (inputBuffer != null) {
                                            inputBuffer.clear();
                                            // A chunk larger than the input buffer is cut to its
                                            // capacity, and only the bytes actually queued count
                                            // toward the timestamp.
                                            int size = Math.min(chunk.length, inputBuffer.capacity());
                                            inputBuffer.put(chunk, 0, size);
                                            mediaCodec.queueInputBuffer(inputIndex, 0, size, audioCodecState.timeUs, 0);
                                            int frameBytes = audioCodecState.channels * 2;
                                            // A PCM frame takes channels times two bytes at 16
                                            // bits per sample; the floor of 1 keeps zero channels
                                            // from dividing by zero.
                                            int bytesPerFrame = frameBytes < 1 ? 1 : frameBytes;
                                            int frames = size / bytesPerFrame;
                                            long previousTimeUs = audioCodecState.timeUs;
                                            // Advances the timestamp by the duration just queued;
                                            // for example, 2048 stereo bytes are 512 frames, which
                                            // at 48000 Hz add 10666 µs after integer division.
                                            audioCodecState.timeUs = frames * 1000000L / audioCodecState.sampleRate + previousTimeUs;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) target;
                Context context = (Context) argument;
                profileInstallerInitializer.getClass();
                // From Android P on, the handler posts asynchronous messages, which
                // synchronization barriers do not hold back.
                Handler delayHandler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Runs DelayedTask on the main thread between 5000 and 5999 ms later.
                delayHandler.postDelayed(new DelayedTask(context, 0), (new Random().nextInt(1000) + 5000));
                break;
            case 2:
                BackHandlingActivity._access$addObserverForBackInvoker((androidx.fragment.app.j) target, (BackDispatcher) argument);
                break;
            case 3:
                Runnable runnable = (Runnable) argument;
                SerialQueue queue = (SerialQueue) target;
                // getClass() throws NullPointerException here if queue is null, before the
                // runnable runs.
                queue.getClass();
                try {
                    runnable.run();
                    break;
                } finally {
                    // The finally advances the queue even when the runnable throws, so one failing
                    // job does not stall the jobs behind it.
                    queue.scheduleNext();
                }
            case 4:
                ((ResultForwarder) ((ResultForwarder) target).delegate).success(argument);
                break;
            default:
                ((TypefaceTarget) target).applyTypeface((Typeface) argument);
                break;
        }
    }
}
