/*
 * Gives tests the UI's side of the app: call sends a method through the messenger and returns a
 * Reply keeping whatever the handler answered, and plugin picks a registered plugin by type.
 */
package support

import com.mucast.mucast_client.MainActivity
import org.robolectric.Robolectric

/** The UI's reply to one method call. */
class Reply : P0.o_2 {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    fun map() = value as Map<*, *>
    override fun error(code: String, message: String?, details: Any?) { errorCode = code }
    override fun notImplemented() { notImplemented = true }
}

/** The UI's side of a method channel. */
fun G0.b_2.call(channel: String, method: String, arguments: Any? = null) =
    Reply().also { invokeMethod(channel, method, arguments, it) }

fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * single() throws unless exactly one plugin matches.
 */
inline fun <reified T> E0.d_2.plugin(): T = plugins.filterIsInstance<T>().single()
