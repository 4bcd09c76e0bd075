/*
 * Tests MirrorPlugin's startMirror up to the point where the service is asked to start. The call
 * answers 0 at once, then sends a capture consent request with code 31745. Answering that request
 * through answerConsent starts MirrorService with the arguments as intent extras. With audio on, a
 * RECORD_AUDIO request comes first, and its result, granted or denied, leads on to consent. The
 * service is never run here, so at most the connecting state is seen.
 */
package com.mucast.mucast_client.mirror

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import app.mirror.MirrorPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.MirrorSession
import support.await
import support.plugin

@RunWith(RobolectricTestRunner::class)
class MirrorStartTest {
    @Test fun startMirrorAsksConsentAndStartsTheServiceWithEveryExtra() = MirrorSession().use { session ->
        val reply = session.startMirror(session.args("audioEnabled" to false, "sampleRate" to 48000, "channels" to 1))
        assertEquals(0, reply.value)
        session.answerConsent(true)
        await("events") { session.events.isNotEmpty() }
        assertEquals(listOf(mapOf("type" to "state", "status" to "connecting")), session.events)
        val intent = shadowOf(session.app).nextStartedService
        assertEquals(MirrorService::class.java.name, intent.component!!.className)
        val extras = intent.extras!!
        // Arguments map to extras under other keys, with deviceName becoming device_name, and
        // result_code carries RESULT_OK, which is -1.
        assertEquals(listOf("127.0.0.1", session.receiver.server.localPort, 640, 360, 2_000_000, 30, false, 48000, 1, "Test Phone", -1),
            listOf("host", "port", "width", "height", "bitrate", "fps", "audio", "sample_rate", "channels", "device_name", "result_code").map { extras.get(it) })
        assertTrue(extras.containsKey("result_data"))
    }

    @Test fun missingArgumentsTakeTheirDefaults() = MirrorSession().use { session ->
        assertEquals(0, session.startMirror(mapOf("host" to "127.0.0.1")).value)
        session.answerConsent(true)
        val extras = shadowOf(session.app).nextStartedService.extras!!
        // With only a host given, every other extra takes a fixed default, and device_name is
        // built from the device's manufacturer and model.
        assertEquals(listOf(27183, 1920, 1080, 8_000_000, 30, false, 44100, 2, "${Build.MANUFACTURER} ${Build.MODEL}".trim()),
            listOf("port", "width", "height", "bitrate", "fps", "audio", "sample_rate", "channels", "device_name").map { extras.get(it) })
    }

    @Test fun audioAsksRecordAudioFirstAndItsResultLeadsToConsent() = MirrorSession().use { session ->
        assertEquals(0, session.startMirror(session.args("audioEnabled" to true)).value)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(session.activity).lastRequestedPermission.requestedPermissions.single())
        // The permission request is the first started-for-result entry, with code 31746. Polling
        // again finds nothing, so consent waits for the permission result.
        assertEquals(31746, shadowOf(session.activity).nextStartedActivityForResult.requestCode)
        assertNull("no consent request before the permission result", shadowOf(session.activity).nextStartedActivityForResult)
        val request = shadowOf(session.activity).lastRequestedPermission
        // Even a denied result goes on to consent, and the audio extra stays true.
        session.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        session.answerConsent(true)
        assertTrue(shadowOf(session.app).nextStartedService.getBooleanExtra("audio", false))
    }

    @Test fun afterAConfigChangeTheRecordAudioResultStillLeadsToConsent() = MirrorSession().use { session ->
        val plugin = session.activity.plugin<MirrorPlugin>()
        // Detaching and reattaching for a configuration change must leave the permission result
        // listener registered on the binding.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(session.activity.activityBinding)
        session.startMirror(session.args("audioEnabled" to true))
        // Discards the permission request entry so the next poll returns the consent request.
        shadowOf(session.activity).nextStartedActivityForResult
        val request = shadowOf(session.activity).lastRequestedPermission
        session.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(31745, shadowOf(session.activity).nextStartedActivityForResult?.requestCode)
    }

    @Test fun deniedConsentSendsTheErrorAndStartsNothing() = MirrorSession().use { session ->
        session.startMirror(session.args())
        session.answerConsent(false)
        await("events") { session.events.isNotEmpty() }
        assertEquals(listOf("用户拒绝屏幕采集授权"), session.errors())
        // A refused consent leaves no started service.
        assertNull(shadowOf(session.app).nextStartedService)
    }

    @Test fun withoutAnActivityStartMirrorFails() = MirrorSession().use { session ->
        session.activity.plugin<MirrorPlugin>().onDetachedFromActivity()
        assertEquals("NO_ACTIVITY", session.startMirror(session.args()).errorCode)
    }
}
