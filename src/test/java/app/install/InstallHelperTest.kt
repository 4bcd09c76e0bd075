/*
 * Robolectric tests of InstallHelper. They cover code-point-aware deletion around a span, the
 * reply on the deferred component channel, ProfileInstaller log lines, and the delay before the
 * profile write. They also cover list encoding and decoding, signing-signature lookup, and
 * preference summaries. InstallHelper is built with a messenger or an int, and the 0, 16, 19 and
 * 21 cases compare how that int changes each call's behaviour.
 */
package app.install

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Base64
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.profileinstaller.ProfileVerifier
import app.mirror.MirrorTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.call
import java.io.IOException
import java.io.StreamCorruptedException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstallHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** "ab😀cd" with a span over the emoji, the cursor at [cursor]. */
    private fun text(cursor: Int, spanStart: Int = 2, spanEnd: Int = 4) = SpannableStringBuilder("ab\uD83D\uDE00cd").apply {
        // By default the exclusive-exclusive span covers indices 2..4, which are exactly the
        // emoji's two UTF-16 units.
        setSpan(Q.v_2(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(this, cursor)
    }

    /**
     * This fixes the last argument to true. A fresh S.b_2 is used unless the test passes one in to
     * read batchEdits.
     */
    private fun delete(text: SpannableStringBuilder, before: Int, after: Int, connection: S.b_2 = S.b_2()) =
        InstallHelper.deleteSurroundingTextInCodePoints(connection, text, before, after, true)

    @Test fun deletingIntoASpanRemovesTheWholeSpanInOneBatchEdit() {
        val connection = S.b_2()
        val edited = text(5, spanStart = 1, spanEnd = 5)
        // In "a b HS LS c d", span 1..5 covers b, the pair and c, and the cursor at 5 follows c.
        // Deleting one code point before the cursor hits c inside the span, so the whole span
        // goes, leaving "ad" in one batch edit.
        assertTrue(delete(edited, 1, 0, connection))
        assertEquals("ad", edited.toString())
        assertEquals(1, connection.batchEdits)
        // a surrogate pair is one code point: one before the cursor after the emoji takes both units
        val pair = text(4)
        assertTrue(delete(pair, 1, 0))
        assertEquals("abcd", pair.toString())
    }

    @Test fun deletionIsRefusedOnSplitPairsNoSpanSelectionOrNegativeLength() {
        assertFalse(delete(text(3), 1, 0)) // the cursor splits the pair
        // The cursor splits the pair in the same way, but here the deletion runs forward.
        assertFalse(delete(text(3), 0, 1))
        // The text is 'a', a lone low surrogate and 'b', with a span over all three and the cursor
        // right after the surrogate.
        val lone = SpannableStringBuilder("a\uDE00b").apply { setSpan(Q.v_2(), 0, 3, 0); Selection.setSelection(this, 2) }
        assertFalse(delete(lone, 1, 0)) // an unpaired low surrogate
        val noSpan = text(1)
        assertFalse(delete(noSpan, 1, 0)) // no span in range
        // A refused delete leaves the text unchanged.
        assertEquals("ab\uD83D\uDE00cd", noSpan.toString())
        // A ranged selection 3..4, rather than a plain cursor, is refused.
        assertFalse(delete(text(4).apply { Selection.setSelection(this, 3, 4) }, 1, 0))
        assertFalse(delete(text(4), -1, 0))
    }

    @Test fun deferredComponentChannelRepliesNull() {
        val messenger = G0.b_2()
        // Only constructing InstallHelper on the messenger makes the channel answer the call
        // below.
        InstallHelper(messenger)
        // installDeferredComponent for loading unit 2 gets a success reply with a null value, not
        // notImplemented.
        val reply = messenger.call("flutter/deferredcomponent", "installDeferredComponent", mapOf("loadingUnitId" to 2))
        assertFalse(reply.notImplemented)
        assertNull(reply.value)
    }

    @Test fun diagnosticsLogTheNamedResult() {
        val failure = IOException("disk")
        // In mode 0, code 1 logs RESULT_INSTALL_SUCCESS at debug. Code 7 with a throwable logs
        // RESULT_IO_EXCEPTION at error. Code 9 logs an empty message at debug. i() adds no line,
        // since only four lines are expected.
        InstallHelper(0).apply { d(1, null); d(7, failure); d(9, null); i() }
        // In mode 21, the same code 7 logs DIAGNOSTIC_PROFILE_IS_COMPRESSED at debug.
        InstallHelper(21).apply { d(7, failure); i() }
        assertEquals(listOf(Log.DEBUG to "RESULT_INSTALL_SUCCESS", Log.ERROR to "RESULT_IO_EXCEPTION", Log.DEBUG to "", Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            ShadowLog.getLogsForTag("ProfileInstaller").map { it.type to it.msg })
        // The error line carries the failure as its throwable.
        assertEquals(failure, ShadowLog.getLogsForTag("ProfileInstaller")[1].throwable)
    }

    @Test fun profileWriteIsPostedFiveToSixSecondsLater() {
        // MirrorTask kind 1 with the initializer and the context schedules the profile write on
        // the main looper.
        MirrorTask(ProfileInstallerInitializer(), 1, context).run()
        // The delay is measured from now to the paused main looper's next scheduled task; the test
        // accepts any value in 5000..5999 ms.
        val delay = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertTrue("delay $delay", delay in 5000..5999)
        // The status stays pending until the looper is advanced past that delay.
        assertFalse(ProfileVerifier.getCompilationStatusAsync().isDone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay))
        assertTrue(ProfileVerifier.getCompilationStatusAsync().isDone)
    }

    @Test fun listsRoundTripAndNonStringsAreDroppedOutsideMode16() {
        val list = listOf("a", 1, "b")
        // Mode 16 keeps the non-string 1 through the round trip, while mode 0 loses it.
        assertEquals(list, InstallHelper(16).run { decodeList(encodeList(list)) })
        assertEquals(listOf("a", "b"), InstallHelper(0).run { decodeList(encodeList(list)) })
        // This is valid Base64 whose bytes are not a serialized object stream.
        val notSerialized = Base64.encodeToString(byteArrayOf(1, 2, 3, 4), Base64.DEFAULT)
        // Mode 16 wraps the StreamCorruptedException in a RuntimeException; mode 0 lets it through
        // unwrapped.
        val wrapped = assertThrows(RuntimeException::class.java) { InstallHelper(16).decodeList(notSerialized) }
        assertTrue(wrapped.cause is StreamCorruptedException)
        assertThrows(StreamCorruptedException::class.java) { InstallHelper(0).decodeList(notSerialized) }
    }

    @Test fun signingSignaturesOfAKnownPackage() {
        val signature = Signature("0102")
        // Robolectric's package manager gets one package with one signature to look up.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "tv.example"; signatures = arrayOf(signature) })
        assertEquals(listOf(signature), InstallHelper(0).getSigningSignatures(context.packageManager, "tv.example")!!.toList())
        // For an unknown package, NameNotFoundException reaches the caller.
        assertThrows(PackageManager.NameNotFoundException::class.java) { InstallHelper(0).getSigningSignatures(context.packageManager, "tv.missing") }
    }

    @Test fun summaryIsTheValueOrElseTheAppStringWithTheFixedId() {
        // This is the string the fixed id resolves to, pinned by the next line so the cases below
        // compare against it.
        val expected = context.getString(2131623983)
        assertEquals("Not set", expected)
        // Mode 19 reads an EditTextPreference's text. Mode 0 reads a ListPreference and shows the
        // entry label for its value, not the value.
        assertEquals("客厅电视", InstallHelper(19).resolveSummary(EditTextPreference(context).apply { text = "客厅电视" }))
        val quality = ListPreference(context).apply { entries = arrayOf("标清", "高清"); entryValues = arrayOf("sd", "hd") }
        assertEquals(expected, InstallHelper(0).resolveSummary(quality))
        quality.value = "hd"
        assertEquals("高清", InstallHelper(0).resolveSummary(quality))
        // An EditTextPreference with no text falls back to the app string.
        assertEquals(expected, InstallHelper(19).resolveSummary(EditTextPreference(context)))
        // Each mode casts to its own preference type, so giving it the other type throws
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { InstallHelper(19).resolveSummary(ListPreference(context)) }
        assertThrows(ClassCastException::class.java) { InstallHelper(0).resolveSummary(EditTextPreference(context)) }
    }
}
