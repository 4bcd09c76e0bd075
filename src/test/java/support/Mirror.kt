package support

import android.app.Activity
import android.app.Application
import android.media.MediaCodec
import android.os.Looper
import app.mirror.MirrorFrame
import com.mucast.mucast_client.MainActivity
import com.mucast.mucast_client.mirror.MirrorService
import device.SystemStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import receiver.TvReceiver
import java.io.Closeable

const val MIRROR = "com.mucast.client/mirror"

/** Waits (real time) for the condition, running what was posted to the main thread meanwhile. */
fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * The app launched with the UI listening to the mirror events, and a TV receiver stand-in on
 * this machine. The test plays the UI and the host: consent, starting and destroying the service.
 */
class MirrorSession(refusal: String? = null) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val receiver = TvReceiver(0, refusal).also { Thread(it, "tv-receiver").start() }
    val activity: MainActivity = launchApp()
    val events = mutableListOf<Map<*, *>>()
    var service: ServiceController<MirrorService>? = null

    init {
        activity.messenger.listen("$MIRROR/events") { events.add(it as Map<*, *>) }
    }

    fun args(vararg extra: Pair<String, Any>) =
        mapOf("host" to "127.0.0.1", "port" to receiver.server.localPort, "width" to 640, "height" to 360,
            "bitrate" to 2_000_000, "fps" to 30, "deviceName" to "Test Phone") + extra

    fun startMirror(arguments: Map<String, Any>) = activity.messenger.call(MIRROR, "startMirror", arguments)

    /** The system's consent screen answers the pending capture request. */
    fun answerConsent(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("capture consent request", 31745, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (granted) SystemStandIns.screenCaptureConsent() else null)
    }

    /** The system starts the service that the plugin asked for. */
    fun startService(): MirrorService {
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(MirrorService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** startMirror through consent to the streaming session. */
    fun stream(vararg extra: Pair<String, Any>): MirrorService {
        startMirror(args(*extra))
        answerConsent(true)
        val started = startService()
        await("streaming") { events.any { it["status"] == "streaming" } || errors().isNotEmpty() }
        return started
    }

    fun errors() = events.filter { it["type"] == "error" }.map { it["message"] }

    fun framesOf(type: Int): List<MirrorFrame> = receiver.frames().filter { it.type == type }

    fun stoppedBySelf() = shadowOf(service!!.get()).isStoppedBySelf

    override fun close() {
        service?.destroy()
        receiver.close()
    }
}

/** The screen's part: a buffer queued on the started encoder, as the surface would feed it. */
fun MirrorService.encode(bytes: ByteArray, flags: Int) {
    val codec = videoEncoder!!.codec!!
    val index = codec.dequeueInputBuffer(1_000_000)
    codec.getInputBuffer(index)!!.put(bytes)
    codec.queueInputBuffer(index, 0, bytes.size, 0, flags)
}

val SPS_PPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c)
val KEY = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3)
val DELTA = byteArrayOf(0, 0, 0, 1, 0x41, 4, 5)

fun MirrorService.encodeConfigKeyAndDelta() {
    encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    encode(KEY, MediaCodec.BUFFER_FLAG_KEY_FRAME)
    encode(DELTA, 0)
}
