/*
 * A foreground service that runs one mirroring session. onStartCommand reads the session
 * parameters and the projection consent from the start intent, goes foreground with an ongoing
 * notification, publishes its FrameSink as activeSink and starts the pipeline thread
 * (MirrorRunnable kind 2). The pipeline and startAudio fill the volatile resource fields.
 * releaseResources tears them down in a fixed order, from audio capture to the projection.
 * onDestroy sets stopRequested, which throwIfCancelled turns into a CancellationException for
 * whoever calls it.
 */
package com.mucast.mucast_client.mirror

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import app.mirror.ApiCompatHelper
import app.mirror.AudioCapture
import app.mirror.AudioCodecState
import app.mirror.DisplayApiHelper
import app.mirror.FrameSink
import app.mirror.MirrorArgs
import app.mirror.MirrorRunnable
import app.mirror.MirrorTcpClient
import app.mirror.MultiHandler
import app.mirror.ProjectionSession
import app.mirror.SystemApiHelper
import app.mirror.VideoEncoder

import java.util.concurrent.CancellationException

/**
 * 前台投屏服务：从 MirrorPlugin 放入的 extras 读取参数与屏幕采集授权，在独立线程上运行投屏管线
 * （MirrorRunnable kind 2），销毁时释放全部资源。
 */
class MirrorService : Service() {
    companion object {
        /** The UI's sink on com.mucast.client/mirror/events, set while the UI listens. */
        @JvmField @Volatile var lastState: P0.g_2? = null
        /** The running session's statistics, read by getStats. */
        @JvmField @Volatile var activeSink: FrameSink? = null
        /**
         * MirrorEvents.send posts through this main-looper handler, so events reach the UI sink on
         * the main thread.
         */
        @JvmField val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * This is set in onStartCommand. Reading it before a start, as startAudio does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var args: MirrorArgs
    var resultCode = 0
    var projectionIntent: Intent? = null
    /**
     * These fields are written off the main thread and read by releaseResources from onDestroy, so
     * they are volatile.
     */
    @Volatile var projection: MediaProjection? = null
    val frameSink = FrameSink()
    @JvmField @Volatile var tcpClient: MirrorTcpClient? = null
    @JvmField @Volatile var videoEncoder: VideoEncoder? = null
    @Volatile var videoProjection: ProjectionSession? = null
    @Volatile var audioEncoder: AudioCodecState? = null
    @Volatile var audioCapture: AudioCapture? = null
    /**
     * Only onDestroy sets this; it is polled through throwIfCancelled.
     */
    @Volatile var stopRequested = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without an intent there are no parameters, so nothing starts and the service asks not to
        // be restarted.
        val extras = intent ?: return START_NOT_STICKY
        // Missing extras fall back to port 27183, 1920x1080, 8 Mbit/s, 30 fps, no audio and 44100
        // Hz stereo; missing strings become empty.
        args = MirrorArgs(
            extras.getStringExtra("host") ?: "",
            extras.getIntExtra("port", 27183),
            extras.getIntExtra("width", 1920),
            extras.getIntExtra("height", 1080),
            extras.getIntExtra("bitrate", 8_000_000),
            extras.getIntExtra("fps", 30),
            extras.getBooleanExtra("audio", false),
            extras.getIntExtra("sample_rate", 44100),
            extras.getIntExtra("channels", 2),
            extras.getStringExtra("device_name") ?: "",
        )
        resultCode = extras.getIntExtra("result_code", 0)
        // On API 33 and later this goes through ApiCompatHelper.getResultData, which reads the
        // result_data extra. Older releases use the deprecated untyped getter.
        projectionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompatHelper.getResultData(extras) as Intent?
        } else {
            @Suppress("DEPRECATION") extras.getParcelableExtra("result_data")
        }
        // This runs on every start. Creating a channel whose id already exists does not make a
        // second one.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(SystemApiHelper.createNotificationChannel())
        val notification = SystemApiHelper.createNotificationBuilder(this)
            .setContentTitle("正在投屏")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
        // A projection service must be in the foreground before it asks for the projection.
        DisplayApiHelper.startForegroundCompat(this, notification)
        // activeSink is published before the pipeline starts, so getStats sees this session's
        // counters from the first frame.
        activeSink = frameSink
        Thread(MirrorRunnable(2, this), "mirror-pipeline").start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The flag is set first, so a step that checks throwIfCancelled aborts instead of carrying
        // on while resources are released.
        stopRequested = true
        releaseResources()
        // This clears activeSink only if it still holds this service's sink, so a sink published
        // by a later session stays.
        if (activeSink === frameSink) activeSink = null
        super.onDestroy()
    }

    /** Aborts the pipeline once a stop was requested. */
    fun throwIfCancelled() {
        if (stopRequested) throw CancellationException("投屏已停止")
    }

    /** AAC encoder fed by playback capture; its output loop (MirrorRunnable 0) sends type 2 frames. */
    fun startAudio(projection: MediaProjection) {
        // The state is stored before the codec exists, so releaseResources still reaches it if
        // createEncoderByType, configure or start throws.
        val state = AudioCodecState(args.sampleRate, args.channels, MultiHandler(1, this))
        audioEncoder = state
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", args.sampleRate, args.channels)
        // The encoder is AAC-LC at 128 kbit/s, using the session's sample rate and channel count.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        val codec = MediaCodec.createEncoderByType("audio/mp4a-latm")
        state.codec = codec
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        state.running = true
        // The output thread is a daemon, so it cannot hold the process open. It starts before
        // capture begins feeding the codec.
        state.thread = Thread(MirrorRunnable(0, state), "mirror-aac-out").apply {
            isDaemon = true
            start()
        }
        val capture = AudioCapture(projection, args.sampleRate, args.channels)
        capture.start(MultiHandler(1, state))
        // The capture is stored only after start returns. If start throws, releaseResources never
        // sees it.
        audioCapture = capture
    }

    /** Releases whatever the pipeline set up, each step guarded; safe to repeat. */
    @Synchronized
    fun releaseResources() {
        // Each step is wrapped in runCatching, so one failing release does not skip the rest. Each
        // field is then nulled, so a later call finds nothing to release. The @Synchronized makes
        // concurrent calls run one after another.
        audioCapture?.let { capture ->
            capture.running = false
            // The join waits at most 500 ms; after that the record is stopped even if the capture
            // thread still runs.
            runCatching { capture.thread?.join(500) }
            runCatching { capture.record?.stop() }
            runCatching { capture.record?.release() }
            capture.record = null
        }
        audioCapture = null
        audioEncoder?.let { runCatching { it.stop() } }
        audioEncoder = null
        videoProjection?.let { session ->
            runCatching { session.display?.release() }
            runCatching { session.projection.unregisterCallback(session.callback) }
            session.display = null
        }
        videoProjection = null
        videoEncoder?.let { runCatching { it.stop() } }
        videoEncoder = null
        tcpClient?.let { runCatching { it.disconnect() } }
        tcpClient = null
        // The projection is stopped last, after the audio, the display session and the encoders
        // are released.
        projection?.let { runCatching { it.stop() } }
        projection = null
    }
}
