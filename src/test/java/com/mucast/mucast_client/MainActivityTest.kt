/*
 * Drives MainActivity under Robolectric through its buttons, the method channels on its messenger
 * and the drag listener on its content view. Most tests launch through launchApp and call methods
 * with the support call helper. That helper returns a Reply holding whatever the channel handler
 * answered. The drag test reads what the app sent to the UI back from the messenger's received
 * list.
 */
package com.mucast.mucast_client

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.DragEvent
import android.view.View
import android.widget.Button
import app.ui.DragDropHost
import device.SystemStandIns
import discovery.MulticastLockPlugin
import messaging.ReplyCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import support.call
import support.launchApp
import support.plugin
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test fun startsAsTheFlutterActivityWithItsPluginsAndThreeButtons() {
        val activity = launchApp()
        // MainActivity must extend the activity class that owns the messenger and the plugin
        // registry, since every other test reaches both through it.
        assertTrue(activity is E0.d_2)
        val texts = listOf(R.id.guide_button, R.id.copy_link_button, R.id.quit_button)
            .map { activity.requireViewById<Button>(it) }
            .onEach { assertEquals(View.VISIBLE, it.visibility) }
            .map { it.text.toString() }
        assertEquals(listOf("使用指南", "复制链接", "退出"), texts)
        // A method the discovery handler does not know answers not implemented, unlike
        // acquireMulticastLock. getStats is handled on the mirror channel but, with no mirror
        // session running, succeeds with null.
        assertEquals(true, activity.messenger.call("com.mucast.client/discovery", "acquireMulticastLock").value)
        assertTrue(activity.messenger.call("com.mucast.client/discovery", "nope").notImplemented)
        val stats = activity.messenger.call("com.mucast.client/mirror", "getStats")
        assertFalse(stats.notImplemented)
        assertNull(stats.value)
        assertTrue(activity.messenger.call("com.mucast.client/mirror", "nope").notImplemented)
    }

    @Test fun guideButtonOpensTheLinkOrCopiesIt() {
        val activity = launchApp()
        activity.requireViewById<Button>(R.id.guide_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://docs.example/guide", opened.dataString)

        // With activity checking on, startActivity throws when no activity resolves the intent, so
        // this second click runs the fallback that copies the link and shows a toast.
        shadowOf(app).checkActivities(true)
        activity.requireViewById<Button>(R.id.guide_button).performClick()
        assertEquals("https://docs.example/guide", clipboardText())
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast())
    }

    @Test fun copyButtonCopiesTheLink() {
        launchApp().requireViewById<Button>(R.id.copy_link_button).performClick()
        assertEquals("https://docs.example/guide", clipboardText())
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast())
    }

    private class ExitCalled(val status: Int) : SecurityException()

    @Suppress("DEPRECATION")
    @Test fun quitButtonFinishesTheTaskAndExitsWithZero() {
        val activity = launchApp()
        // System.exit would end the test run: a security manager turns it into an exception.
        System.setSecurityManager(object : SecurityManager() {
            // Permits every other check, including the later setSecurityManager(null); only exit
            // is turned into an exception.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        val exit = try {
            activity.requireViewById<Button>(R.id.quit_button).performClick()
            null
        } catch (e: ExitCalled) {
            e
        } finally {
            System.setSecurityManager(null)
        }
        /**
         * exit stays null if the click never called exit, and then this line fails; isFinishing
         * shows the task was finished before the exit.
         */
        assertEquals(0, exit!!.status)
        assertTrue(activity.isFinishing)
    }

    @Test fun multicastLockIsHeldWhileCountedAndReleasedOnDetach() {
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().messenger
        val plugin = controller.get().plugin<MulticastLockPlugin>()
        fun call(method: String) = messenger.call("com.mucast.client/discovery", method).value
        assertEquals(true, call("acquireMulticastLock"))
        assertEquals(true, call("acquireMulticastLock"))
        val lock: WifiManager.MulticastLock = plugin.multicastLock!!
        // Two acquires leave a count of two, so the first release keeps the same lock held and
        // only the second releases it.
        assertEquals(true, call("releaseMulticastLock"))
        assertTrue(lock.isHeld)
        assertEquals(true, call("releaseMulticastLock"))
        assertFalse(lock.isHeld)
        // A release with the count already at zero still answers true and leaves the count at zero
        // rather than going below it.
        assertEquals(true, call("releaseMulticastLock"))
        assertEquals(0, plugin.lockCount)

        call("acquireMulticastLock")
        val held = plugin.multicastLock!!
        // The activity's onDestroy detaches each plugin from the engine, which must release a held
        // lock and drop the reference even with the count at one.
        controller.pause().stop().destroy()
        assertFalse(held.isHeld)
        assertNull(plugin.multicastLock)
    }

    @Test fun dragEventsReachTheUi() {
        val activity = launchApp()
        val view = activity.requireViewById<View>(android.R.id.content)
        val sent = activity.messenger.received
        val clip = ClipData.newRawUri("a", android.net.Uri.parse("content://media/1")).apply { addItem(ClipData.Item("plain")) }
        // the listener the system's drag dispatch calls on this view
        val listener: View.OnDragListener = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(view, "mListenerInfo"), "mOnDragListener")
        val grantCalls = mutableListOf<String>()
        // Every event is at x 10, y 20 and carries the same clip, a raw content URI item plus a
        // plain-text item. Only a drop built with grant set carries the object from
        // SystemStandIns.dropGrant, which logs into grantCalls.
        fun drag(action: Int, grant: Boolean = false) = listener.onDrag(view,
            DragEvent.obtain(action, 10f, 20f, 0f, 0f, 0, null, null, clip, null, if (grant) SystemStandIns.dropGrant(grantCalls) else null, false))
        drag(DragEvent.ACTION_DRAG_ENTERED)
        drag(DragEvent.ACTION_DRAG_LOCATION)
        // This drop has no grant and sends nothing to the UI, since the expected list below holds
        // a single performOperation.
        drag(DragEvent.ACTION_DROP)
        drag(DragEvent.ACTION_DROP, grant = true)
        assertEquals("the grant holds while the UI reads the URIs", listOf("take"), grantCalls)
        (sent.last()[3] as ReplyCallback).onReply(null)
        assertEquals(listOf("take", "release"), grantCalls)
        drag(DragEvent.ACTION_DRAG_EXITED)
        assertEquals(
            listOf("entered" to listOf(10f, 20f), "updated" to listOf(10f, 20f),
                "performOperation" to listOf("content://media/1"), "exited" to null),
            sent.map { it[1] to it[2] })
        assertTrue(sent.all { it[0] == "com.mucast.client/dragdrop" })

        activity.plugin<DragDropHost>().onDetachedFromEngine(null)
        assertFalse(drag(DragEvent.ACTION_DRAG_LOCATION))
    }
}
