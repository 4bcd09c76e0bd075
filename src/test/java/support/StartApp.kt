package support

import android.Manifest
import android.os.Looper
import device.SystemStandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): MainActivity under Robolectric mirrors to the TV receiver stand-in on
 * this machine for a few seconds, playing the UI's and the host's part. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun mirrorForFiveSeconds() = MirrorSession().use { session ->
        shadowOf(session.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SystemStandIns.acceptPlaybackCapture()
        val service = session.stream("audioEnabled" to true, "sampleRate" to 48000)
        // the screen's part: Robolectric's encoder has no surface to feed it
        service.encodeConfigKeyAndDelta()
        val end = System.nanoTime() + 5_000_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("UI events: ${session.events}")
        println("TV frames by type: ${session.receiver.counts()}")
        println("getStats: ${session.activity.messenger.call(MIRROR, "getStats").value}")
        println("stopMirror: ${session.activity.messenger.call(MIRROR, "stopMirror").value}")
    }
}
