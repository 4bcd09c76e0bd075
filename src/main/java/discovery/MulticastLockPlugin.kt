/*
 * Method-channel handler that shares one WifiManager multicast lock among callers through a count.
 * The system lock is acquired only when lockCount goes from 0 to 1 and released when a release
 * call brings it back to 0. Detaching drops the count and the lock at once and clears context,
 * after which acquire calls count nothing yet still report true.
 */
package discovery

import L0.b_2
import L0.c_2
import P0.m_2
import P0.n_2
import P0.o_2
import P0.p_2

import android.content.Context
import android.net.wifi.WifiManager

/**
 * 多播锁插件：为发现功能持有 WifiManager.MulticastLock，
 * 按计数获取/释放，并在 detach 时释放。
 */
class MulticastLockPlugin : c_2, n_2 {
    @JvmField var context: Context? = null
    @JvmField var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Number of outstanding acquires; the system lock is only created when this count is zero.
     */
    @JvmField var lockCount = 0

    @Synchronized
    fun acquireLock() {
        if (lockCount == 0) {
            // Without a context the call returns before counting.
            val context = context ?: return
            val lock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createMulticastLock("mucast-discovery")
            // Non-reference-counted, so one release() frees it however many acquires lockCount
            // recorded.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
        }
        lockCount++
    }

    override fun onAttachedToEngine(binding: b_2) {
        context = binding.a
        p_2(binding.c, "com.mucast.client/discovery").b(this)
    }

    override fun onDetachedFromEngine(binding: b_2) {
        synchronized(MulticastLockPlugin::class.java) {
            lockCount = 0
            multicastLock?.release()
            multicastLock = null
        }
        context = null
    }

    override fun onMethodCall(call: m_2, result: o_2) {
        when (call.a) {
            "acquireMulticastLock" -> try {
                acquireLock()
                result.success(true)
            } catch (e: Exception) {
                // Any exception is reported as false rather than as a channel error.
                result.success(false)
            }
            "releaseMulticastLock" -> try {
                synchronized(this) {
                    // Extra releases never drive the count below zero, and a null lock makes the
                    // release a no-op.
                    if (lockCount > 0) lockCount--
                    if (lockCount == 0) {
                        multicastLock?.release()
                        multicastLock = null
                    }
                }
                result.success(true)
            } catch (e: Exception) {
                result.success(false)
            }
            else -> result.notImplemented()
        }
    }
}
