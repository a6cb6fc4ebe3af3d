// Host stand-in: launches the app as Android would, here inside Robolectric (the app's host),
// with the backend and NTP stand-ins on 127.0.0.1, and prints each screen the app shows. It does
// the host's part and no more; it is not a test. Run it with the README's start command.
package com.ralvirix.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Starts the stand-ins before the app's Application is made, and points the app at them. */
class HostRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    companion object {
        val backend = BackendStandIn().apply { start() }
        val ntp = NtpStandIn(offsetMs = java.lang.Long.getLong("ccam.ntp.offsetMs", 0L)).apply { start() }

        init {
            System.setProperty("ccam.backend.url", backend.url)
            System.setProperty("ccam.ntp.servers", "127.0.0.1")
            System.setProperty("ccam.ntp.port", ntp.port.toString())
        }
    }
}

@RunWith(HostRunner::class)
class HostStart {
    /** The ids of the buttons to tap, in order, each when its screen shows it (-Dccam.taps=a,b). */
    private var shownToast: android.widget.Toast? = null

    private val taps = System.getProperty("ccam.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        repeat(Integer.getInteger("ccam.launches", 1)) {
            println("=== launch ${it + 1}")
            follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        }
    }

    private fun follow(launch: Intent) {
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        while (true) {
            val next = settle(activity)
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                continue
            }
            val id = taps.firstOrNull() ?: return
            val view = activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName))
            if (view == null || !view.isShown) return
            taps.removeAt(0)
            println("--- tap $id")
            view.performClick()
        }
    }

    /** Runs the main looper while background work goes on; prints the screen once it is quiet. */
    private fun settle(activity: Activity): Intent? {
        var last = ""
        var quietSince = System.currentTimeMillis()
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity
            val screen = screen(activity)
            if (next != null && next.component?.packageName == activity.packageName) {
                println(screen)
                shownToast = ShadowToast.getLatestToast()
                return next
            }
            if (screen != last) { last = screen; quietSince = System.currentTimeMillis() }
            if (System.currentTimeMillis() - quietSince > 3_000) break
            Thread.sleep(20)
        }
        println(last)
        shownToast = ShadowToast.getLatestToast()
        return null
    }

    private fun screen(activity: Activity): String = buildString {
        append("[${activity.javaClass.simpleName}]\n")
        texts(activity.window.decorView, this)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> append("  (dialog)\n"); texts(d.window!!.decorView, this) }
        ShadowToast.getLatestToast()?.takeIf { it !== shownToast }?.let { append("  (toast) ${ShadowToast.getTextOfLatestToast()}\n") }
    }

    private fun texts(view: View, out: StringBuilder) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            out.append("  $name: ${view.text}\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }
}
