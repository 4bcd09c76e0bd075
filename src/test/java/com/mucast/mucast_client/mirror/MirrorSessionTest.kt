/*
 * Runs MirrorService end to end against a TvReceiver on loopback, where stream starts the mirror,
 * grants consent, starts the service and waits for a streaming or error event. The receiver's
 * frames are filtered by type number: 6 is the JSON hello, 3 the codec config, 1 video, 2 audio
 * and 4 heartbeats. The receiver itself sends 5 to ask for a keyframe and 8 to report an error.
 * Video exists only after encodeConfigKeyAndDelta queues three buffers on the encoder.
 */
package com.mucast.mucast_client.mirror

import android.Manifest
import android.os.Looper
import device.SystemStandIns
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import support.MIRROR
import support.call
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.DELTA
import support.KEY
import support.MirrorSession
import support.SPS_PPS
import support.await
import support.encodeConfigKeyAndDelta

@RunWith(RobolectricTestRunner::class)
class MirrorSessionTest {
    @Test fun sessionSendsHelloThenConfigVideoAndHeartbeats() = MirrorSession().use { session ->
        val service = session.stream()
        assertEquals(listOf(mapOf("type" to "state", "status" to "connecting"), mapOf("type" to "state", "status" to "streaming")), session.events)
        val hello = JSONObject(String(session.receiver.frames()[0].payload))
        assertEquals(6, session.receiver.frames()[0].type)
        assertEquals(listOf(640, 360, 30, 2_000_000, false, "Test Phone"),
            listOf(hello["width"], hello["height"], hello["fps"], hello["bitrate"], hello["audio"], hello["device_name"]))

        service.encodeConfigKeyAndDelta()
        await("video") { session.framesOf(1).size == 2 }
        // The config goes out alone as type 3 and again in front of the key frame's video payload,
        // while the delta frame carries only its own bytes.
        assertArrayEquals(SPS_PPS, session.framesOf(3).single().payload)
        assertArrayEquals(SPS_PPS + KEY, session.framesOf(1)[0].payload)
        assertArrayEquals(DELTA, session.framesOf(1)[1].payload)
        await("heartbeat") { session.framesOf(4).isNotEmpty() }
        assertEquals(0, session.framesOf(4)[0].payload.size)
    }

    /**
     * Every resource field must be null once the session has failed or the service has been
     * destroyed.
     */
    private fun assertReleased(service: MirrorService) {
        assertEquals(listOf(null, null, null, null, null, null),
            listOf(service.tcpClient, service.videoEncoder, service.videoProjection, service.projection, service.audioEncoder, service.audioCapture))
    }

    @Test fun audioAt48kStereoSendsAacWithAValidAdtsHeader() = MirrorSession().use { session ->
        shadowOf(session.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SystemStandIns.acceptPlaybackCapture()
        val service = session.stream("audioEnabled" to true, "sampleRate" to 48000, "channels" to 2)
        assertEquals(emptyList<Any>(), session.errors())
        await("audio") { session.framesOf(2).isNotEmpty() }
        val frame = session.framesOf(2)[0].payload
        // Packs the 7-byte ADTS header big-endian into the low 56 bits of a long, so each field is
        // read by shifting down from bit 55. For example, the 16 bits above bit 40 hold the sync
        // word plus the version, layer and no-CRC bits.
        val bits = frame.take(7).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        assertEquals(0xFFF1, (bits shr 40).toInt()) // sync word, MPEG-4, no CRC
        assertEquals(1, (bits shr 38 and 3).toInt()) // AAC LC
        assertEquals(3, (bits shr 34 and 15).toInt()) // 48000 Hz
        assertEquals(2, (bits shr 30 and 7).toInt()) // stereo
        // The 13-bit frame length counts header and data, so matching the payload size means each
        // type 2 frame holds exactly one ADTS frame with its header.
        assertEquals(frame.size, (bits shr 13 and 0x1fff).toInt())
        assertEquals(true, session.activity.messenger.call(MIRROR, "getStats").map()["audioEnabled"])
        assertNotNull(service.audioCapture)
    }

    /**
     * Unlike the test above, playback capture is never accepted. Audio then fails quietly with no
     * error event, getStats reports audio off, and video still streams.
     */
    @Test fun audioThatFailsToStartLeavesVideoGoingOn() = MirrorSession().use { session ->
        shadowOf(session.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = session.stream("audioEnabled" to true, "sampleRate" to 44100, "channels" to 2)
        assertEquals(emptyList<Any>(), session.errors())
        assertEquals(false, session.activity.messenger.call(MIRROR, "getStats").map()["audioEnabled"])
        service.encodeConfigKeyAndDelta()
        await("video") { session.framesOf(1).size == 2 }
        assertNull(service.audioEncoder)
    }

    @Test fun refusedHandshakeOrClosedPortFailsAndStopsTheService() {
        MirrorSession(refusal = "busy").use { session ->
            val service = session.stream()
            assertEquals(listOf("投屏失败: TV 拒绝握手: busy"), session.errors())
            assertTrue(session.stoppedBySelf())
            assertReleased(service)
        }
        MirrorSession().use { session ->
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val service = session.stream("port" to port)
            assertTrue(session.errors().single().toString().startsWith("投屏失败: "))
            assertTrue(session.stoppedBySelf())
            assertReleased(service)
        }
    }

    @Test fun keyframeRequestResendsTheConfig() = MirrorSession().use { session ->
        val service = session.stream()
        service.encodeConfigKeyAndDelta()
        await("video") { session.framesOf(1).size == 2 }
        // A type 5 frame from the receiver makes the service send the config again, as a second
        // type 3 frame with the same bytes.
        session.receiver.send(5, ByteArray(0))
        await("config again") { session.framesOf(3).size == 2 }
        assertArrayEquals(SPS_PPS, session.framesOf(3)[1].payload)
    }

    @Test fun receiverErrorOrClosingStopsAndReleasesTheSession() {
        MirrorSession().use { session ->
            val service = session.stream()
            session.receiver.send(8, """{"message":"overheat"}""".toByteArray())
            await("error") { session.errors().isNotEmpty() }
            assertEquals(listOf("TV 报错: overheat"), session.errors())
            assertTrue(session.stoppedBySelf())
            session.service!!.destroy()
            assertReleased(service)
            await("socket closed") { session.receiver.sessionsEnded == 1 }
        }
        MirrorSession().use { session ->
            session.stream()
            session.receiver.dropClient()
            await("error") { session.errors().isNotEmpty() }
            assertTrue(session.errors().single().toString().startsWith("连接断开: "))
            assertTrue(session.stoppedBySelf())
        }
    }

    @Test fun captureStoppedBySystemEndsTheSession() = MirrorSession().use { session ->
        val service = session.stream()
        service.videoProjection!!.callback.onStop()
        await("error") { session.errors().isNotEmpty() }
        assertEquals(listOf("屏幕采集已被系统中断"), session.errors())
        assertTrue(session.stoppedBySelf())
    }

    @Test fun stopMirrorStopsTheServiceWithoutAnError() = MirrorSession().use { session ->
        val service = session.stream()
        // stopMirror answers 0 and stops the service through the system rather than by itself.
        // Idling the looper after the socket closes shows that a requested stop reports no error,
        // and getStats goes back to null.
        assertEquals(0, session.activity.messenger.call(MIRROR, "stopMirror").value)
        assertEquals(MirrorService::class.java.name, shadowOf(session.app).nextStoppedService.component!!.className)
        session.service!!.destroy()
        assertReleased(service)
        assertTrue(service.stopRequested)
        await("socket closed") { session.receiver.sessionsEnded == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), session.errors())
        assertNull(session.activity.messenger.call(MIRROR, "getStats").value)
    }

    @Test fun statsCoverTheTimeSinceTheLastCall() = MirrorSession().use { session ->
        val service = session.stream()
        fun stats() = session.activity.messenger.call(MIRROR, "getStats").map()
        // This first call starts a fresh sampling window, so the rates below cover only the two
        // frames sent after it.
        stats()
        service.encodeConfigKeyAndDelta()
        await("sent") { session.framesOf(1).size == 2 }
        // two frames over the last 400 ms: 5 fps, less by as much time as the call itself takes
        val before = System.currentTimeMillis()
        // Moving the window start back by 400 ms gives 2 frames over 0.4 s, which is 5 fps. If the
        // call itself takes 100 ms, the window is 500 ms and the rate is 4, which slowest computes
        // as 2000 / 500.
        MirrorService.activeSink!!.lastSampleTime = before - 400
        val sample = stats()
        val slowest = (2000 / (System.currentTimeMillis() - before + 400)).toInt()
        assertTrue(sample["encodeFps"] in slowest..5 && sample["sendFps"] in slowest..5)
        assertEquals(mapOf("bitrateBps" to 2_000_000, "droppedFrames" to 0, "latencyMs" to 0, "audioEnabled" to false),
            sample - setOf("encodeFps", "sendFps"))
        // No frames were sent in this new window, so the encode rate falls to 0.
        MirrorService.activeSink!!.lastSampleTime = System.currentTimeMillis() - 400
        assertEquals(0, stats()["encodeFps"])
    }
}
