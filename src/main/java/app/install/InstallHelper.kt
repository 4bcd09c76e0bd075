/*
 * Groups several unrelated helpers behind one class, and an integer mode fixed at construction
 * picks how the shared entry points behave. The static deletion helper works on an Editable around
 * a collapsed cursor and widens the range to whole v_2 spans. The instance side turns
 * ProfileInstaller result codes into log lines, round-trips lists through Base64 text, reads
 * package signatures and fills preference summaries. The messenger constructor sets mode 7 and
 * registers the instance on the flutter/deferredcomponent channel; modes 16, 19 and 21 change list
 * error handling, preference type and log suppression.
 */
package app.install

import G.w_2

import P0.m_2
import P0.o_2
import P0.n_2

import Q.v_2

import S.b_2

import V0.N

import a0.d_2

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.profileinstaller.ProfileInstaller.RESULT_ALREADY_INSTALLED
import androidx.profileinstaller.ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
import androidx.profileinstaller.ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS
import androidx.profileinstaller.ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED
import androidx.profileinstaller.ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS
import androidx.profileinstaller.ProfileInstaller.RESULT_INSTALL_SUCCESS
import androidx.profileinstaller.ProfileInstaller.RESULT_IO_EXCEPTION
import androidx.profileinstaller.ProfileInstaller.RESULT_NOT_WRITABLE
import androidx.profileinstaller.ProfileInstaller.RESULT_PARSE_EXCEPTION
import androidx.profileinstaller.ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION

import com.mucast.mucast_client.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable

/** 工具集：安装诊断日志、按 code point 删除输入文本、Preference summary、列表序列化与签名读取。 */
class InstallHelper : w_2, n_2, d_2 {
    companion object {
        @JvmField var instance: InstallHelper? = null
        @JvmField var secondaryInstance: InstallHelper? = null
        @JvmField var tertiaryInstance: InstallHelper? = null

        /** 按 code point（正确处理 surrogate 对）删除光标两侧文本；仅当范围内存在 span 时才删除。 */
        @JvmStatic fun deleteSurroundingTextInCodePoints(
            connection: b_2, editable: Editable?,
            beforeLength: Int, afterLength: Int, inCodePoints: Boolean,
        ): Boolean {
            // Negative lengths or a missing Editable reject the call before any text is read or
            // changed.
            if (editable == null || beforeLength < 0 || afterLength < 0) return false

            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled: a missing selection (-1) or a selected range
            // returns false without deleting anything.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) return false

            val deleteStart: Int; val deleteEnd: Int
            if (inCodePoints) {
                // Counts whole code points so a surrogate pair is not split; either scan returns
                // -1 on a broken pair, and that aborts the whole delete.
                deleteStart = scanBefore(editable, selectionStart, beforeLength.coerceAtLeast(0))
                deleteEnd = scanAfter(editable, selectionEnd, afterLength.coerceAtLeast(0))
                if (deleteStart == -1 || deleteEnd == -1) return false
            } else {
                // Char-unit mode only clamps to the text bounds, e.g. cursor 3 with beforeLength 5
                // starts at 0, and it does not look at surrogates.
                deleteStart = (selectionStart - beforeLength).coerceAtLeast(0)
                deleteEnd = (selectionEnd + afterLength).coerceAtMost(editable.length)
            }

            var start = deleteStart; var end = deleteEnd
            // Deletion happens only when at least one v_2 span overlaps the range, and the range
            // then grows to cover each such span whole, so a span at 2..6 with a range of 4..5
            // deletes 2..6.
            val spans = editable.getSpans(start, end, v_2::class.java)
            if (spans == null || spans.isEmpty()) return false
            for (span in spans) {
                start = minOf(editable.getSpanStart(span), start)
                end = maxOf(editable.getSpanEnd(span), end)
            }
            start = start.coerceAtLeast(0)
            end = end.coerceAtMost(editable.length)

            connection.beginBatchEdit()
            editable.delete(start, end)
            connection.endBatchEdit()
            return true
        }

        /** 从光标位置向前逐 codepoint 扫描，正确跳过 surrogate pair；失败返回 -1。 */
        private fun scanBefore(editable: Editable, start: Int, maxBefore: Int): Int {
            // Walks left one char at a time, and a low surrogate is counted only once its high
            // partner is found. With a, 😀, b at units 0..3, cursor 4 and maxBefore 2, it counts b,
            // pairs units 2 and 1, and returns 1.
            if (start < 0 || editable.length < start || maxBefore < 0) return -1
            var p = start; var n = 0; var surrogatePairStart = -1
            while (n < maxBefore) {
                // Running off the start returns 0 even if fewer code points were found than asked,
                // unless the walk stops in the middle of a pair, which fails.
                if (--p < 0) { if (surrogatePairStart != -1) return -1; return 0 }
                val c = editable[p]
                if (surrogatePairStart != -1) {
                    if (Character.isHighSurrogate(c)) { n++; surrogatePairStart = -1 } else return -1
                } else if (Character.isSurrogate(c)) {
                    // A high surrogate met first has no low partner to its right, so the text is
                    // malformed there and the scan fails.
                    if (Character.isHighSurrogate(c)) return -1
                    surrogatePairStart = p
                } else { n++ }
            }
            return p
        }

        /** 从光标位置向后逐 codepoint 扫描，返回删除终点；失败返回 -1。 */
        private fun scanAfter(editable: Editable, start: Int, maxAfter: Int): Int {
            val len = editable.length
            if (start < 0 || len < start || maxAfter < 0) return -1
            // Mirrors scanBefore going right, where a high surrogate must be followed by a low
            // one. With the same text, cursor 0 and maxAfter 2, it steps over a and then the pair
            // and returns 3.
            var p = start; var n = 0; var surrogatePairStart = -1
            while (n < maxAfter) {
                // Reaching the end returns len even if short of maxAfter, except when a high
                // surrogate is still waiting for its partner.
                if (p >= len) { if (surrogatePairStart != -1) return -1; return len }
                val c = editable[p]
                if (surrogatePairStart != -1) {
                    if (Character.isLowSurrogate(c)) { p++; n++; surrogatePairStart = -1 } else return -1
                } else if (Character.isSurrogate(c)) {
                    // A low surrogate at the start of a step has no high partner before it, so the
                    // scan fails.
                    if (Character.isLowSurrogate(c)) return -1
                    surrogatePairStart = p; p++
                } else { p++; n++ }
            }
            return p
        }
    }

    /**
     * Set once per instance and compared against 6, 16, 19 and 21 below; all other values take the
     * default branches.
     */
    private val mode: Int

    /** 注册 flutter/deferredcomponent 方法通道。 */
    constructor(messenger: G0.b_2) : this(7) {
        val handler = O0.b_2(0, this)
        P0.p_2(messenger, "flutter/deferredcomponent", P0.u_2.a).b(handler)
        D0.b_2.K()
    }

    constructor(mode: Int) { this.mode = mode }

    /**
     * Every call is answered with success(null), whatever the mode or method name.
     */
    override fun onMethodCall(call: m_2, result: o_2) {
        when (mode) {
            6 -> { result.success(null) }
            else -> { result.success(null) }
        }
    }

    override fun a(resourceId: Int, type: Int, step: Int, realTime: Boolean) {}
    override fun b(id: Int, count: Int, progress: Int, stage: Int) {}

    private fun notifyLegacyResult(result: Int, data: Serializable?) {}

    private fun clearCallbacks() {}

    /**
     * Reverses encodeList: it Base64-decodes the text, hands it to N, and casts the readObject
     * result to a list. Mode 16 returns that list as is, null allowed, and rethrows IOException
     * and ClassNotFoundException as RuntimeException. Other modes require a non-null list and keep
     * only its String elements, so ["a", 1] comes back as ["a"].
     */
    fun decodeList(listString: String): List<*>? {
        return when (mode) {
            16 -> try {
                    N(ByteArrayInputStream(Base64.decode(listString, Base64.DEFAULT))).readObject() as List<*>?
                } catch (e: IOException) { throw RuntimeException(e) }
                catch (e: ClassNotFoundException) { throw RuntimeException(e) }
            else -> {
                val bytes = Base64.decode(listString, Base64.DEFAULT)
                (N(ByteArrayInputStream(bytes)).readObject() as List<*>).filterIsInstance<String>()
            }
        }
    }

    /** 诊断日志映射：结果码到可读字符串。 */
    override fun d(stage: Int, data: Serializable?) {
        // Mode 21 drops all ProfileInstaller diagnostics; the same check guards i().
        if (mode == 21) return
        // Unknown codes map to an empty message but are still logged at debug level.
        val msg = when (stage) {
            RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // These three stages log data as the error cause, so data must be a Throwable or null.
        if (stage == RESULT_BASELINE_PROFILE_NOT_FOUND || stage == RESULT_IO_EXCEPTION || stage == RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", msg, data as Throwable?)
        } else Log.d("ProfileInstaller", msg)
    }

    /**
     * Writes the whole list with Java serialization and Base64 DEFAULT flags (so line breaks may
     * appear), which is the format decodeList reads back. Elements that are not Serializable raise
     * an IOException. Both branches yield the same text: mode 16 wraps that IOException in
     * RuntimeException, while other modes let it propagate as declared.
     */
    @Throws(IOException::class) fun encodeList(list: List<*>): String {
        return when (mode) {
            16 -> try {
                    val mem = ByteArrayOutputStream()
                    val out = ObjectOutputStream(mem)
                    out.writeObject(list)
                    out.flush()
                    Base64.encodeToString(mem.toByteArray(), Base64.DEFAULT)
                } catch (e: IOException) { throw RuntimeException(e) }
            else -> {
                val mem = ByteArrayOutputStream()
                val out = ObjectOutputStream(mem)
                out.writeObject(list)
                out.flush()
                Base64.encodeToString(mem.toByteArray(), Base64.DEFAULT)
            }
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // Throws NameNotFoundException when the package is not installed; signatures are read
        // through the GET_SIGNATURES flag.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    fun isBlankSequence(s: CharSequence?): Boolean {
        return false
    }

    override fun i() {
        if (mode == 21) return
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /** Preference summary：空值时回退到字符串资源。 */
    fun resolveSummary(preference: Preference): CharSequence? {
        // Mode 19 treats the preference as an EditTextPreference and uses its text; any other mode
        // treats it as a ListPreference and uses the selected entry. A preference of the other
        // kind throws ClassCastException, and a null or empty value shows R.string.not_set.
        return when (mode) {
            19 -> { val p = preference as EditTextPreference
                val summary: CharSequence? = p.text
                if (TextUtils.isEmpty(summary)) p.context.getString(R.string.not_set) else summary }
            else -> { val p = preference as ListPreference
                val summary: CharSequence? = p.entry
                if (TextUtils.isEmpty(summary)) p.context.getString(R.string.not_set) else summary }
        }
    }
}
