/*
 * Acts on the fixed action code on each click. 0 opens the guide link in a viewer app, 1 copies
 * the link to the clipboard, and any other value shuts the app down.
 */
package app.listeners

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.mucast.mucast_client.MainActivity
import kotlin.system.exitProcess

class ActionClickListener(@JvmField val activity: MainActivity, @JvmField val action: Int) : View.OnClickListener {
    override fun onClick(v: View)
    {
        with(activity)
        {
            if (action==0)
            {
                // runCatching turns a failed startActivity, such as when no app handles the link,
                // into false, so the clipboard fallback runs instead of the click crashing.
                val opened = runCatching { startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://docs.example/guide"))); true }.getOrDefault(false)
                if (opened) return@with
                // No app could open the link, so copy it to the clipboard instead
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("mucast","https://docs.example/guide"))
                Toast.makeText(this, "已复制链接", Toast.LENGTH_SHORT).show()
            }
            else if (action==1)
            {
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("mucast","https://docs.example/guide"))
                Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show()
            } else {
                // Closes every activity of this task before exitProcess(0) ends the process.
                finishAffinity()
                exitProcess(0)
            }
        }
    }
}
