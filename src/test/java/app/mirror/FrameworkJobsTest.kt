/*
 * Robolectric tests that drive single kinds of MirrorRunnable, MirrorTask and MultiHandler and
 * check their effect on the target they wrap. The jobs covered include a serial slot on a thread
 * pool, SerialQueue after a throwing task, and event and reply delivery to the UI. Others are font
 * prefetch, loading and applying, lifecycle dispatch, a one-shot runnable, activity recreation,
 * and back-dispatcher hookup. The rest are view matching, key replies, committed input content,
 * and the platform API wrappers. Each test builds its own target, runs the job synchronously with
 * run() unless a pool is needed, and asserts on the target's state.
 */
package app.mirror

import android.app.Activity
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Insets
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.B_2
import androidx.lifecycle.Lifecycle
import backnav.BackDispatcher
import com.mucast.mucast_client.mirror.MirrorService
import embedding.ContentInfoWrapper
import embedding.HostView
import exec.SerialQueue
import inputcontent.InputContentSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.ResultForwarder
import support.Reply
import support.await
import views.ContentView
import widget.TypefaceTarget
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FrameworkJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun serialSlotRunsQueuedTasksOneAtATimeInOrder() {
        val executor = Executors.newFixedThreadPool(3)
        // The slot wraps a three-thread pool, so drains submitted for it can run on different
        // threads at the same moment.
        val slot = G0.h_2(executor)
        val order = CopyOnWriteArrayList<Int>()
        val running = AtomicInteger()
        var overlapped = false
        // Each enqueue adds a task to slot.b and submits one kind 4 run of the slot. Up to three
        // drains can be live at once, and the test checks they still run tasks one at a time.
        fun enqueue(task: Int) {
            slot.b.add(Runnable {
                // A second task entering while one is running marks an overlap.
                if (running.incrementAndGet() > 1) overlapped = true
                // The sleep widens the window in which an overlap could show.
                Thread.sleep(5)
                order.add(task)
                // Task 3 is queued from inside task 0, after 1 and 2 were queued, so it must run
                // last.
                if (task == 0) enqueue(3) // queued while another runs
                running.decrementAndGet()
            })
            executor.execute(MirrorRunnable(4, slot))
        }
        (0..2).forEach(::enqueue)
        // await polls until all four tasks, including the nested one, have run.
        await("tasks") { order.size == 4 }
        executor.shutdown()
        assertEquals(listOf(0, 1, 2, 3), order)
        assertFalse(overlapped)
    }

    @Test fun serialQueueGoesOnAfterATaskThrows() {
        val pending = ArrayDeque<Runnable>()
        // The executor only collects runnables, so the test steps the queue by hand.
        val queue = SerialQueue { pending.add(it) }
        val ran = mutableListOf<String>()
        queue.execute { throw IllegalStateException("boom") }
        queue.execute { ran.add("b") }
        queue.execute { ran.add("c") }
        // Three tasks are queued, but only one runnable has reached the executor.
        assertEquals(1, pending.size)
        // The first task's exception escapes run().
        assertThrows(IllegalStateException::class.java) { pending.removeFirst().run() }
        // Draining on still runs b and then c, so one throw does not stall the queue.
        while (pending.isNotEmpty()) pending.removeFirst().run()
        assertEquals(listOf("b", "c"), ran)
    }

    @Test fun eventsAndRepliesReachTheUi() {
        val events = mutableListOf<Any?>()
        MirrorRunnable(3, hashMapOf("type" to "state")).run() // no sink: nothing
        // With lastState set, kind 3 hands the event map to that sink unchanged.
        MirrorService.lastState = P0.g_2 { events.add(it) }
        MirrorRunnable(3, hashMapOf("type" to "state")).run()
        // The static sink is cleared so it does not carry over into other tests.
        MirrorService.lastState = null
        assertEquals(listOf(mapOf("type" to "state")), events)
        val reply = Reply()
        // Kind 12 on O0.l_2 wrapping the reply answers notImplemented.
        MirrorRunnable(12, O0.l_2(reply)).run()
        assertTrue(reply.notImplemented)
        // MirrorTask kind 4 passes "done" through two nested ResultForwarders to the reply.
        MirrorTask(ResultForwarder(ResultForwarder(reply)), 4, "done").run()
        assertEquals("done", reply.value)
    }

    /**
     * This records which callback fired: w with the loaded repo, or v with the error.
     */
    private class Loaded : Q.q_2.Callback {
        var repo: M.m_2? = null
        var error: Throwable? = null
        override fun w(repo: M.m_2) { this.repo = repo }
        override fun v(error: Throwable) { this.error = error }
    }

    /**
     * The helper builds a loader for the file and result code, runs kind 6 synchronously, and
     * expects loader.k to be null afterwards in every case.
     */
    private fun loadFont(file: File, result: Int = 0) = Loaded().also { callback ->
        val loader = Q.q_2(context, Q.q_2.FontInfo(Uri.fromFile(file), result), callback)
        MirrorRunnable(6, loader).run()
        assertNull(loader.k)
    }

    @Test fun fontsArePrefetchedLoadedAndApplied() {
        val engine = J0.b_2()
        // Kind 5 triggers exactly one font-manager prefetch on the engine.
        MirrorRunnable(5, engine).run()
        assertEquals(1, engine.b.f.fontManagerPrefetches)

        // Writes the bytes 0..63 to a temp file removed at JVM exit; the checks below are on the
        // byte count only.
        val font = File.createTempFile("emoji", ".ttf").apply { writeBytes(ByteArray(64) { it.toByte() }); deleteOnExit() }
        val loaded = loadFont(font)
        // The loaded buffer holds all 64 bytes.
        assertEquals(64, loaded.repo!!.b.remaining())
        // A result code of 1 fails, and the error message includes the code.
        assertEquals("fetchFonts result is not OK. (1)", loadFont(font, result = 1).error!!.message)
        // A missing file fails with the fixed "Unable to open file." message.
        assertEquals("Unable to open file.", loadFont(File(font.path + ".missing")).error!!.message)
        val gone = Q.q_2(context, Q.q_2.FontInfo(Uri.fromFile(font), 0), null)
        MirrorRunnable(6, gone).run() // the callback is gone: nothing to deliver

        val text = TextView(context)
        // MirrorTask kind 7 sets the given typeface on the wrapped TextView.
        MirrorTask(TypefaceTarget(text), 7, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, text.typeface)
    }

    @Test fun lifecycleHelpersDispatchRunAndRecreate() {
        val idle = B_2().apply { e = 0; d = 0; i.currentState = Lifecycle.State.RESUMED }
        // With e and d both 0, kind 7 dispatches ON_PAUSE and then ON_STOP, taking RESUMED down to
        // CREATED.
        MirrorRunnable(7, idle).run()
        assertEquals(Lifecycle.State.CREATED, idle.i.currentState) // ON_PAUSE, then ON_STOP
        val started = B_2().apply { e = 0; d = 1; f = false; i.currentState = Lifecycle.State.RESUMED }
        // With d at 1 and f false, kind 7 stops after ON_PAUSE.
        MirrorRunnable(7, started).run()
        assertEquals(Lifecycle.State.STARTED, started.i.currentState) // ON_PAUSE only

        var runs = 0
        val owner = c.k_2().apply { e = Runnable { runs++ } }
        // Kind 8 runs the stored runnable once and clears e, so the second run finds nothing.
        repeat(2) { MirrorRunnable(8, owner).run() }
        assertEquals(1, runs)
        assertNull(owner.e)
        val target = i.i_2()
        // Kind 9 makes exactly one call on the target.
        MirrorRunnable(9, target).run()
        assertEquals(1, target.calls)
        val controller = io.flutter.plugin.platform.t_2()
        // Kind 10 leaves the controller's flag false.
        MirrorRunnable(10, controller).run()
        assertEquals(false, controller.flag)

        val activities = Robolectric.buildActivity(Activity::class.java).setup()
        val first = activities.get()
        // Kind 11 recreates a live activity once the main looper runs.
        MirrorRunnable(11, first).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, activities.get())
        val finishing = activities.get().apply { finish() }
        // A finishing activity is not recreated.
        MirrorRunnable(11, finishing).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(finishing, activities.get())

        val backActivity = Robolectric.buildActivity(androidx.fragment.app.j::class.java).setup().get()
        val dispatcher = BackDispatcher()
        // MirrorTask kind 2 hands the activity's onBackInvokedDispatcher to the BackDispatcher.
        MirrorTask(backActivity, 2, dispatcher).run()
        assertSame(backActivity.onBackInvokedDispatcher, dispatcher.invoker)
    }

    @Test fun viewMatchingKeyRepliesAndCommittedContent() {
        // Kind 0 with a class array matches views that are instances of any listed class, so
        // Button passes as a TextView subclass; an empty array matches nothing.
        val textViews = MultiHandler(0, arrayOf<Class<*>>(TextView::class.java))
        assertTrue(textViews.matchesView(Button(context)))
        assertFalse(textViews.matchesView(View(context)))
        assertFalse(MultiHandler(0, arrayOf<Class<*>>()).matchesView(TextView(context)))

        val handled = mutableListOf<Boolean>()
        // Kind 0 wrapping kind 0 wrapping the response passes on "handled": true, and counts a
        // null reply or a missing key as false.
        val keys = MultiHandler(0, MultiHandler(0, embedding.KeyEventResponse { handled.add(it) }))
        keys.onReply(JSONObject("""{"handled":true}"""))
        keys.onReply(null)
        keys.onReply(JSONObject("{}"))
        assertEquals(listOf(true, false, false), handled)

        var permissionRequests = 0
        fun source(fails: Boolean) = object : InputContentSource {
            // This counts permission requests. The failing source throws SecurityException from
            // requestPermission.
            override fun requestPermission() { permissionRequests++; if (fails) throw SecurityException("denied") }
            override fun unwrap(): Any = Uri.parse("content://ime/info")
            override fun getDescription() = ClipDescription("gif", arrayOf("image/gif"))
            override fun getContentUri(): Uri = Uri.parse("content://ime/1.gif")
            override fun getLinkUri(): Uri = Uri.parse("https://link")
        }
        val view = ContentView(context)
        // Flag 1 asks for permission, and the view receives the clip uri, the link uri and the
        // unwrapped info under the INPUT_CONTENT_INFO extra.
        assertTrue(MultiHandler(0, view).commitContent(ContentInfoWrapper(source(false)), 1, Bundle()))
        val payload = view.received.single()
        // The payload reports source 2, and exactly one permission request was made.
        assertEquals(listOf(Uri.parse("content://ime/1.gif"), 2, Uri.parse("https://link"), 1),
            listOf(payload.clip.getItemAt(0).uri, payload.source, payload.linkUri, permissionRequests))
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://ime/info"), payload.extras.get("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        // Flags 0 skips the permission request, and a null Bundle is accepted.
        assertTrue(MultiHandler(0, view).commitContent(ContentInfoWrapper(source(false)), 0, null))
        assertEquals(1, permissionRequests)
        // A failing permission request makes commitContent return false and delivers nothing, so
        // the count stays at 2.
        assertFalse(MultiHandler(0, view).commitContent(ContentInfoWrapper(source(true)), 1, null))
        assertEquals(2, view.received.size)
        val refusing = object : ContentView(context) { override fun onReceiveContent(payload: compat.ContentPayload) = payload }
        // A view whose onReceiveContent hands the payload back, leaving it unconsumed, makes
        // commitContent return false.
        assertFalse(MultiHandler(0, refusing).commitContent(ContentInfoWrapper(source(false)), 0, null))
    }

    @Test fun apiWrappersMakeTheirPlatformCalls() {
        val data = Intent("consent")
        // getResultData returns the result_data extra itself.
        assertSame(data, ApiCompatHelper.getResultData(Intent().putExtra("result_data", data)))
        assertEquals(0L, ApiCompatHelper.resolveInfoFlagsAll().value)
        val reader = ApiCompatHelper.newImageReaderBuilder(64, 32).also {
            ApiCompatHelper.setLargeMaxImages(it)
            ApiCompatHelper.setReaderUsage(it)
        }.build()
        // A 64x32 builder ends with maxImages 7 after setLargeMaxImages.
        assertEquals(listOf(64, 32, 7), listOf(reader.width, reader.height, reader.maxImages))
        // The three DisplayApiHelper readers differ in maxImages: 3, 7 and 4.
        assertEquals(listOf(3, 7, 4), listOf(DisplayApiHelper.createImageReader(8, 8), DisplayApiHelper.createPrivateImageReader(8, 8),
            DisplayApiHelper.createSmallPrivateImageReader(8, 8)).map { it.maxImages })
        assertEquals(listOf(data), ApiCompatHelper.getSelectedItems(Bundle().apply { putParcelableArrayList("selectedItems", arrayListOf(data)) }))
        val view = View(context).also { ApiCompatHelper.disableAutoHandwriting(it) }
        assertFalse(view.isAutoHandwritingEnabled)

        // bottomInsets puts the value on the bottom edge only.
        assertEquals(Insets.of(0, 0, 0, 5), DisplayApiHelper.bottomInsets(5))
        val insets = DisplayApiHelper.newWindowInsetsBuilder().also { DisplayApiHelper.setSystemInsets(it, Insets.of(1, 2, 3, 4)) }.build()
        // A builder started from existing insets keeps their system insets.
        @Suppress("DEPRECATION")
        assertEquals(Insets.of(1, 2, 3, 4), DisplayApiHelper.newWindowInsetsBuilderFrom(insets).build().systemWindowInsets)

        val channel = SystemApiHelper.createNotificationChannel()
        // The channel has the id mucast-mirror and low importance.
        assertEquals(listOf("mucast-mirror", android.app.NotificationManager.IMPORTANCE_LOW), listOf(channel.id, channel.importance))
        assertTrue(SystemApiHelper.getSrgbColorSpace().isSrgb)
        // The language range comes back lower-cased.
        assertEquals("zh-cn", SystemApiHelper.createLanguageRange("zh-CN").range)
        val host = HostView(context).also { SystemApiHelper.setImportantForAutofill(it) }
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, host.importantForAutofill)
        val configuration = Configuration().also { SystemApiHelper.setColorMode(it, Configuration.COLOR_MODE_HDR_YES) }
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
    }
}
