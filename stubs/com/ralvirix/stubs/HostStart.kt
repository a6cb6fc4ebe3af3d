// Host stand-in: launches the app as Android would, here inside Robolectric (the app's host),
// with the backend and NTP stand-ins on 127.0.0.1, and prints each screen the app shows. It does
// the host's part and no more (the device's camera, position and network, permission answers,
// activity results, services); it is not a test. Run it with the README's start command.
package com.ralvirix.stubs

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Starts the stand-ins before the app's Application is made, and points the app at them. */
class HostRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    companion object {
        val backend = BackendStandIn().apply { start() }
        val ntp = NtpStandIn(offsetMs = java.lang.Long.getLong("ccam.ntp.offsetMs", 0L)).apply { start() }

        init {
            System.setProperty("ccam.backend.url", backend.url)
            System.setProperty("ccam.ntp.servers", "127.0.0.1")
            System.setProperty("ccam.ntp.port", ntp.port.toString())
            if (java.lang.Boolean.getBoolean("ccam.backend.down")) backend.shutdown()
        }
    }
}

/** The device the host plays: a back camera, a GPS fix at [latitude], [longitude], a network with internet. */
fun playDevice(app: Application, latitude: Double = 55.7558, longitude: Double = 37.6173) {
    CameraStandIn.install(app)
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
    })
    val network = app.getSystemService(ConnectivityManager::class.java)
    val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
}

@RunWith(HostRunner::class)
class HostStart {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The ids of the buttons to tap, in order, each when its screen shows it (-Dccam.taps=a,b). */
    private val taps = System.getProperty("ccam.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()

    private var shownToast: Toast? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        playDevice(app)
        repeat(Integer.getInteger("ccam.launches", 1)) {
            println("=== launch ${it + 1}")
            follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        }
    }

    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs one activity until it finishes or nothing more is to be done on it. */
    private fun follow(start: Intent) {
        var activity = launch(start)
        while (true) {
            val next = settle(activity)
            when {
                next == null -> if (activity.isFinishing || !tap(activity)) return
                next.requestCode >= 0 -> answer(activity, next.intent)
                next.intent.component?.packageName == app.packageName -> activity = launch(next.intent)
                else -> println("--- leaves the app: ${next.intent}")
            }
        }
    }

    /** Taps the next button of -Dccam.taps if this screen, or its dialog, shows it. */
    private fun tap(activity: Activity): Boolean {
        val id = activity.resources.getIdentifier(taps.firstOrNull() ?: return false, "id", app.packageName)
        val view = activity.findViewById<View>(id)
            ?: dialogOf(activity)?.window?.decorView?.findViewById(id)
        if (view == null || !view.isShown) return false
        println("--- tap ${taps.removeAt(0)}")
        view.performClick()
        return true
    }

    /** Answers a request for a result: permissions, a picked document, or one of the app's screens. */
    private fun answer(parent: Activity, request: Intent) {
        when {
            request.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
                println("--- permissions granted: ${names.joinToString()}")
                shadowOf(app).grantPermissions(*names)
                shadowOf(parent).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
            }
            request.action == Intent.ACTION_OPEN_DOCUMENT -> {
                val picked = System.getProperty("ccam.pick")?.let { Uri.fromFile(File(it)) }
                println("--- document picked: ${picked ?: "none"}")
                shadowOf(parent).receiveResult(request, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(picked))
            }
            request.component?.packageName == app.packageName -> {
                val child = launch(request)
                followChild(child)
                val child2 = shadowOf(child)
                println("--- ${child.javaClass.simpleName} returns ${child2.resultCode}")
                shadowOf(parent).receiveResult(request, child2.resultCode, child2.resultIntent)
            }
            else -> shadowOf(parent).receiveResult(request, Activity.RESULT_CANCELED, null)
        }
    }

    private fun followChild(child: Activity) {
        while (!child.isFinishing) {
            val next = settle(child)
            if (next != null && next.requestCode >= 0) answer(child, next.intent) else if (!tap(child)) return
        }
    }

    /**
     * Runs the main looper while background work goes on; prints the screen once it is quiet, or
     * when it starts another (the start, with its request code: -1 for a plain start).
     */
    private fun settle(activity: Activity): ShadowActivity.IntentForResult? {
        var last = ""
        var quietSince = System.currentTimeMillis()
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            val screen = screen(activity)
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next != null) {
                shadowOf(activity).nextStartedActivity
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

    /** Creates each service the app starts and hands its binder to the connections bound to it. */
    private fun startServices() {
        val intent = shadowOf(app).nextStartedService ?: return
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
            .create().startCommand(0, 1).get()
        val binder = service.onBind(intent)
        println("--- service started: ${service.javaClass.simpleName}")
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service.javaClass), binder)
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(ComponentName(app, service.javaClass), binder) }
    }

    private fun screen(activity: Activity): String = buildString {
        append("[${activity.javaClass.simpleName}]\n")
        texts(activity.window.decorView, this)
        dialogOf(activity)?.let { d -> append("  (dialog)\n"); texts(d.window!!.decorView, this) }
        ShadowToast.getLatestToast()?.takeIf { it !== shownToast }?.let { append("  (toast) ${ShadowToast.getTextOfLatestToast()}\n") }
    }

    /** The dialog this screen shows, if any. */
    private fun dialogOf(activity: Activity): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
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
