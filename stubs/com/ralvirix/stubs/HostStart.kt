// Host stand-in: launches the app as Android would, here inside Robolectric (the app's host),
// with the backend and NTP stand-ins on 127.0.0.1, and prints each screen the app shows. It does
// the host's part and no more (the device's camera, position and network, permission answers,
// activity results, services); it is not a test. Run it with the README's start command.
package com.ralvirix.stubs

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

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

        /** The second device (-Dccam.peer=true), named by the backend as the developer's device. */
        private val peer = if (!java.lang.Boolean.getBoolean("ccam.peer")) null else
            PeerClient(backend.url, System.getProperty("ccam.peer.say"), System.getProperty("ccam.peer.file")?.let(::File)).also {
                backend.developerDeviceUuid = it.uuid
                println("--- second device registered: ${it.uuid}")
            }
    }
}

/** The device the host plays: a back camera, a GPS fix at [latitude], [longitude], a network with internet. */
fun playDevice(app: Application, latitude: Double = 55.7558, longitude: Double = 37.6173) {
    CameraStandIn.install(app)
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // Only the last known fix is set, so listeners asking for updates get none, whereas a device's
    // GPS keeps sending fixes.
    gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
    })
    val network = app.getSystemService(ConnectivityManager::class.java)
    val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
}

/** The device's screen is a phone's, 411 x 891 dp. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HostStart {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * What to do, in order, each once its screen shows it (-Dccam.taps=a,b): `id` taps that view,
     * `id=text` types into it, `=text` types into the showing dialog's text field and confirms it,
     * `listId#n` taps row n of that list.
     */
    private val taps = System.getProperty("ccam.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()

    private var shownToast: Toast? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        playDevice(app)
        Robolectric.setupContentProvider(DocumentPickerStandIn::class.java, DocumentPickerStandIn.AUTHORITY)
        repeat(Integer.getInteger("ccam.launches", 1)) {
            if (java.lang.Boolean.getBoolean("ccam.boot")) boot()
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
                // The activity left behind is neither paused nor stopped, whereas Android pauses
                // and stops it once the new one covers the screen.
                next.intent.component?.packageName == app.packageName -> activity = launch(next.intent)
                else -> println("--- leaves the app: ${leaving(next.intent)}")
            }
        }
    }

    /** [intent] with its extras; a chooser as its title and the intent inside it. */
    private fun leaving(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: return "$intent ${intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}"
        return "chooser \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\" with ${leaving(inner)}"
    }

    /** The device boots: the services of the run before end, and BOOT_COMPLETED goes to the app's receivers. */
    private fun boot() {
        println("--- boot")
        // Only the services end; the Application, static state and earlier activities live on in
        // this JVM, whereas a real boot starts the app in a new process.
        services.values.forEach { it.destroy() }
        services.clear()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        runLooper()
        startServices()
    }

    /** Does the next entry of -Dccam.taps once this screen, or its dialog, shows its view enabled. */
    private fun tap(activity: Activity): Boolean {
        val entry = taps.firstOrNull() ?: return false
        val end = System.currentTimeMillis() + 15_000
        while (!act(activity, entry)) {
            if (activity.isFinishing || System.currentTimeMillis() > end) return false
            runLooper()
            startServices()
            Thread.sleep(20)
        }
        taps.removeAt(0)
        return true
    }

    private fun act(activity: Activity, entry: String): Boolean {
        val target = entry.substringBefore('=')
        val text = if ('=' in entry) entry.substringAfter('=') else null
        val name = target.substringBefore('#')
        val row = target.substringAfter('#', "").toIntOrNull()
        val dialog = dialogOf(activity)
        val roots = listOfNotNull(dialog?.window?.decorView, activity.window.decorView)
        // An id the app lacks may be one of Android's own, such as a dialog's button1.
        val id = activity.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: activity.resources.getIdentifier(name, "id", "android")
        val match = { v: View -> if (name.isEmpty()) v is EditText else id != 0 && v.id == id }
        val view = roots.firstNotNullOfOrNull { find(it, match) } ?: run {
            // A row's view out of sight: scroll its list to it, as a user would.
            roots.forEach { root -> find(root, { it is RecyclerView })?.let { list ->
                rows(list as RecyclerView).indexOfFirst { find(it, match, shown = false) != null }.takeIf { it >= 0 }?.let(list::scrollToPosition)
            } }
            return false
        }
        when {
            text != null -> {
                (view as EditText).setText(text)
                if (name.isEmpty()) dialog?.window?.decorView?.findViewById<View>(android.R.id.button1)?.performClick()
            }
            row == null -> view.performClick()
            view is AdapterView<*> -> {
                if (row >= (view.adapter?.count ?: 0)) return false
                view.performItemClick(view.getChildAt(row - view.firstVisiblePosition) ?: return false, row, view.adapter.getItemId(row))
            }
            view is RecyclerView -> (view.findViewHolderForAdapterPosition(row) ?: return false).itemView.performClick()
            else -> return false
        }
        println("--- tap $entry")
        return true
    }

    /** The first view under [root] that is shown (or, unless [shown], visible), enabled and matches. */
    private fun find(root: View, match: (View) -> Boolean, shown: Boolean = true): View? = when {
        if (shown) !root.isShown else root.visibility != View.VISIBLE -> null
        match(root) && root.isEnabled -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match, shown) }
        else -> null
    }

    /** Answers a request for a result: permissions, a picked document, or one of the app's screens. */
    private fun answer(parent: Activity, request: Intent) {
        when {
            request.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
                println("--- permissions granted: ${names.joinToString()}")
                shadowOf(app).grantPermissions(*names)
                // Every requested permission is granted, IntArray's zeros being
                // PERMISSION_GRANTED, whereas a device asks the user, who may deny any of them.
                shadowOf(parent).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
            }
            request.action == Intent.ACTION_OPEN_DOCUMENT -> {
                // The request's MIME types and other extras are ignored: a device's picker offers
                // only matching documents, while here the one -Dccam.pick file comes back, or
                // nothing does.
                val picked = DocumentPickerStandIn.picked?.let(DocumentPickerStandIn::uriOf)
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
            else -> {
                // Android would hand this request to an app that handles it; here the app is never
                // left, and the caller gets RESULT_CANCELED with no data.
                println("--- request answered as cancelled: $request")
                shadowOf(parent).receiveResult(request, Activity.RESULT_CANCELED, null)
            }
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
            runLooper()
            startServices()
            val screen = screen(activity)
            val next = shadowOf(activity).nextStartedActivityForResult
            if (next != null) {
                shadowOf(activity).nextStartedActivity
                show(screen)
                return next
            }
            if (screen != last) { last = screen; quietSince = System.currentTimeMillis() }
            if (System.currentTimeMillis() - quietSince > 3_000) break
            Thread.sleep(20)
        }
        show(last)
        return null
    }

    /** Prints [screen]; its toast and notifications are not printed again. */
    private fun show(screen: String) {
        println(screen)
        shownToast = ShadowToast.getLatestToast()
        shownNotifications += notifications()
    }

    private val shownNotifications = mutableSetOf<Notification>()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private var clock = System.currentTimeMillis()

    /** Runs the main looper, its clock moved on by the time that passed since the last run. */
    private fun runLooper() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }

    /** The services running, by class name. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * Creates each service the app starts and hands its binder to the connections bound to it; a
     * service already running gets the start command.
     */
    private fun startServices() {
        val intent = shadowOf(app).nextStartedService ?: return
        val name = intent.component!!.className
        // A running service's start command always has startId 1, whereas Android gives each new
        // start a higher id.
        services[name]?.let { it.withIntent(intent).startCommand(0, 1); return }
        val controller = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
        val service = controller.get()
        services[name] = controller
        // onBind runs once per new service, with the start intent, whether or not anything binds;
        // Android calls it at the first bind, with that bind's intent.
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
        (notifications() - shownNotifications).forEach { n ->
            val opens = n.contentIntent?.let { shadowOf(it).savedIntent.component?.shortClassName }
            append("  (notification) ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}; its tap opens $opens\n")
        }
    }

    /** The dialog this screen shows, if any. */
    private fun dialogOf(activity: Activity): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }

    /** The texts of the visible views under [view]; a RecyclerView shows all its rows, as scrolling through it would. */
    private fun texts(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            out.append("  $name: ${view.text}\n")
        }
        if (view is RecyclerView) rows(view).forEach { texts(it, out) }
        else if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    /** Each row of [list], bound apart from the list. */
    private fun rows(list: RecyclerView): List<View> {
        val adapter = (list.adapter ?: return emptyList()) as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }
}
