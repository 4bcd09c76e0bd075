/*
 * Bridges a Flutter screen-mirroring UI to MirrorService through a method channel and an event
 * channel, both registered on engine attach. startMirror turns loose channel arguments into a
 * MirrorArgs held in pendingConfig, may ask for RECORD_AUDIO, then launches the system capture
 * consent. onActivityResult consumes that config and starts the service with it as extras.
 * getStats samples and resets frame counters on MirrorService.activeSink, while events go back
 * through MirrorEvents and the sink stored in MirrorService.lastState. An activity must be
 * attached before startMirror, because both the permission and the consent requests go through it.
 */
package app.mirror

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build

import com.mucast.mucast_client.mirror.MirrorService

import bridge.MirrorEvents
import n.A1_2

/**
 * 屏幕镜像 Flutter 插件（`com.mucast.client/mirror`）。
 *
 * - startMirror 解析参数并发起系统屏幕采集授权；授权结果回到 [onActivityResult] 后拉起 [MirrorService]。
 * - getStats 按距上次取样的时长计算瞬时编码/发送 FPS。
 */
class MirrorPlugin : L0.c_2, M0.a_2, P0.r_2, P0.s_2, P0.n_2, P0.h_2 {

    /**
     * Application context from the engine binding; it is null after engine detach, and then
     * stopMirror and the consent result do nothing.
     */
    private var context: Context? = null
    private var activity: E0.d_2? = null
    private var activityBinding: M0.b_2? = null
    private var methodChannel: P0.p_2? = null
    private var eventChannel: D0.b_2? = null
    /**
     * Holds the config between startMirror and the consent result; it is cleared when consumed or
     * when the consent intent cannot be launched.
     */
    private var pendingConfig: MirrorArgs? = null

    companion object {
        /**
         * These request codes let the permission and activity result callbacks return false for
         * results meant for other listeners.
         */
        private const val REQ_MEDIA_PROJECTION = 31745
        private const val REQ_RECORD_AUDIO = 31746
    }

    // ---- 引擎绑定 ----

    override fun onAttachedToEngine(binding: L0.b_2) {
        context = binding.a
        val messenger = binding.c
        val channel = P0.p_2(messenger, "com.mucast.client/mirror")
        channel.b(this)
        methodChannel = channel
        val streamChannel = D0.b_2(messenger, "com.mucast.client/mirror/events")
        streamChannel.S(this)
        eventChannel = streamChannel
    }

    override fun onDetachedFromEngine(binding: L0.b_2) {
        methodChannel?.b(null)
        eventChannel?.S(null)
        methodChannel = null
        eventChannel = null
        context = null
    }

    // ---- EventChannel ----

    override fun a(events: P0.g_2?) { MirrorService.lastState = events }
    /**
     * Cancelling the event stream clears the sink that listen stored in MirrorService.lastState.
     */
    override fun b() { MirrorService.lastState = null }

    // ---- MethodChannel ----

    override fun onMethodCall(call: P0.m_2, result: P0.o_2) {
        when (call.a) {
            "startMirror" -> {
                // A missing or non-map argument counts as empty, so every field falls back to its
                // default: port 27183, 1920x1080, 8,000,000 bps, 30 fps, audio off, 44100 Hz, 2
                // channels. Numbers are read as Number and truncated with toInt, so Long or Double
                // values are also accepted.
                val args = call.b as? Map<*, *> ?: emptyMap<String, Any?>()
                // A missing or blank name becomes manufacturer and model joined by a space and
                // trimmed.
                val deviceNameArg = (args["deviceName"] as? String).orEmpty().ifBlank {
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                }
                val cfg = MirrorArgs(
                    args["host"] as? String ?: "",
                    (args["port"] as? Number)?.toInt() ?: 27183,
                    (args["width"] as? Number)?.toInt() ?: 1920,
                    (args["height"] as? Number)?.toInt() ?: 1080,
                    (args["bitrate"] as? Number)?.toInt() ?: 8_000_000,
                    (args["fps"] as? Number)?.toInt() ?: 30,
                    (args["audioEnabled"] as? Boolean) ?: false,
                    (args["sampleRate"] as? Number)?.toInt() ?: 44100,
                    (args["channels"] as? Number)?.toInt() ?: 2,
                    deviceNameArg,
                )
                // Without an attached activity the call fails with NO_ACTIVITY and leaves
                // pendingConfig as it was.
                val act = activity ?: run {
                    result.error("NO_ACTIVITY", "Activity 尚未附加，无法请求屏幕采集", null)
                    return
                }
                pendingConfig = cfg
                // 需要音频且尚未获得 RECORD_AUDIO 运行时权限时先申请权限，否则直接发起屏幕采集授权。
                if (cfg.audioEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO)
                } else {
                    requestProjectionPermission()
                }
                // Success only means the request was started; consent, denial and errors are
                // reported later through MirrorEvents.
                result.success(0)
            }

            "stopMirror" -> {
                val ctx = context
                if (ctx != null) {
                    // Any failure of stopService is swallowed, and the call still answers 0, also
                    // when no context is attached.
                    runCatching { ctx.stopService(Intent(ctx, MirrorService::class.java)) }
                }
                result.success(0)
            }

            "getStats" -> {
                val sink = MirrorService.activeSink
                if (sink == null) {
                    result.success(null)
                    return
                }
                // Locks on the sink so that reading and resetting the counters is one step for any
                // code that also synchronizes on it. Rates are per second since the previous
                // sample: 45 encoded frames over 1500 ms gives 45*1000/1500 = 30. The 1 ms floor
                // avoids dividing by zero on back-to-back calls.
                val stats = synchronized(sink) {
                    val now = System.currentTimeMillis()
                    val elapsedMs = (now - sink.lastSampleTime).coerceAtLeast(1L)
                    val encodeFps = (sink.encodedFrames.get() * 1000L / elapsedMs).toInt()
                    val sendFps = (sink.sentFrames.get() * 1000L / elapsedMs).toInt()
                    // Resetting here makes each call measure only the time since the previous
                    // call; droppedFrames is read without a reset, so it stays cumulative.
                    sink.encodedFrames.set(0)
                    sink.sentFrames.set(0)
                    sink.lastSampleTime = now
                    mapOf(
                        "encodeFps" to encodeFps,
                        "sendFps" to sendFps,
                        "bitrateBps" to sink.bitrateBps,
                        "droppedFrames" to sink.droppedFrames.get(),
                        "latencyMs" to 0,
                        "audioEnabled" to sink.audioEnabled,
                    )
                }
                result.success(stats)
            }

            else -> result.notImplemented()
        }
    }

    // ---- ActivityAware ----

    override fun onAttachedToActivity(binding: M0.b_2) {
        val bindingImpl = binding as A1_2
        activity = bindingImpl.a as E0.d_2
        activityBinding = binding
        // Registers through both a(this) and the c collection; both detach paths undo the two
        // registrations.
        bindingImpl.a(this)
        // 同时登记到绑定对象维护的另一组回调集合，分离时移除。
        bindingImpl.c.add(this)
    }

    override fun onDetachedFromActivity() {
        (activityBinding as A1_2?)?.c(this)
        (activityBinding as A1_2?)?.let { it.c.remove(this) }
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: M0.b_2) {
        val bindingImpl = binding as A1_2
        activity = bindingImpl.a as E0.d_2
        activityBinding = binding
        bindingImpl.a(this)
        bindingImpl.c.add(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        (activityBinding as A1_2?)?.c(this)
        (activityBinding as A1_2?)?.let { it.c.remove(this) }
        activityBinding = null
        activity = null
    }

    // ---- 内部 ----

    /** 发起 MediaProjection 授权请求。 */
    fun requestProjectionPermission() {
        // Returns quietly, with no event, when no activity is attached.
        val act = activity ?: return
        val mpm = act.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // On Android 14 and later the consent intent is built with a config for the default
        // display.
        val captureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mpm.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay(),
            )
        } else {
            mpm.createScreenCaptureIntent()
        }
        try {
            act.startActivityForResult(captureIntent, REQ_MEDIA_PROJECTION)
        } catch (e: Exception) {
            // A launch failure drops the pending config and reports the error as an event, since
            // the method call was already answered.
            pendingConfig = null
            MirrorEvents.send(MirrorEvents.error("无法发起屏幕采集授权: ${e.message}"))
        }
    }

    /** RECORD_AUDIO answered either way: go on to the consent request (audio falls back to video). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Handles only the RECORD_AUDIO request code; grantResults is not read, so the consent
        // request follows either way.
        if (requestCode != REQ_RECORD_AUDIO) return false
        requestProjectionPermission()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_MEDIA_PROJECTION) return false
        val config = pendingConfig
        // Cleared before any check, so a later result never reuses this config.
        pendingConfig = null
        // With the engine detached there is no context to start the service, so the result is
        // consumed silently.
        val ctx = context ?: return true
        if (resultCode != Activity.RESULT_OK || data == null || config == null) {
            MirrorEvents.send(MirrorEvents.error("用户拒绝屏幕采集授权"))
            return true
        }

        // 用户已同意屏幕采集授权：通知 UI 进入 connecting。
        MirrorEvents.send(mapOf("type" to "state", "status" to "connecting"))

        // Carries the whole config plus the consent result code and data Intent as extras under
        // the keys below.
        val intent = Intent(ctx, MirrorService::class.java).apply {
            putExtra("host", config.host)
            putExtra("port", config.port)
            putExtra("width", config.width)
            putExtra("height", config.height)
            putExtra("bitrate", config.bitrate)
            putExtra("fps", config.fps)
            putExtra("audio", config.audioEnabled)
            putExtra("sample_rate", config.sampleRate)
            putExtra("channels", config.channels)
            putExtra("device_name", config.deviceName)
            putExtra("result_code", resultCode)
            putExtra("result_data", data)
        }
        // From Android O a service started this way must go through startForegroundService, which
        // obliges the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
        return true
    }
}
