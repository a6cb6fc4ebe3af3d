package com.ralvirix.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.db.CcamDatabase
import com.ralvirix.app.receiver.BootReceiver
import com.ralvirix.app.service.WsService
import com.ralvirix.app.ui.*
import com.ralvirix.stubs.PeerClient
import com.ralvirix.stubs.str
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val backend = TestBackend.server
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<WsService>? = null
    private var peer: PeerClient? = null

    @Before fun setUp() { freshKeystore(); backend.developerDeviceUuid = null }
    @After fun tearDown() { service?.destroy(); peer?.close() }

    /** waitUntil that also moves the main looper's clock, so the chat screen's 500 ms polling runs. */
    private fun ticking(timeoutMs: Long = 20_000, done: () -> Boolean) =
        waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun waitTicking(done: () -> Boolean) = assertTrue(ticking(done = done))

    private fun events() = runBlocking { CcamDatabase.getInstance(app).chatDao().getLastEvents(500) }

    private fun nextActivity(a: Activity): Intent {
        var next: Intent? = null
        assertTrue(waitUntil { shadowOf(a).nextStartedActivity?.also { next = it } != null })
        return next!!
    }

    private fun assertChatWith(peerUuid: String, i: Intent) =
        assertEquals(listOf(InternalChatActivity::class.java.name, peerUuid), listOf(i.component!!.className, i.getStringExtra("peerUuid")))

    private fun registerA(): String {
        val screen = Robolectric.buildActivity(DeviceRegistrationActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btnRegister).performClick()
        nextActivity(screen)
        return CcamPreferences(app).getDeviceUuid()!!
    }

    private fun newPeer() = PeerClient(backend.url).also { peer = it }

    /** WsService started and bound as the host would; A's chat screen open on B until the session is ready. */
    private fun openChat(b: PeerClient): InternalChatActivity {
        val intent = Intent(app, WsService::class.java)
        val svc = Robolectric.buildService(WsService::class.java, intent).create().startCommand(0, 0).also { service = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WsService::class.java), svc.onBind(intent))
        val chat = Robolectric.buildActivity(InternalChatActivity::class.java, InternalChatActivity.intent(app, b.uuid)).setup().get()
        waitTicking { chat.findViewById<Button>(R.id.btnSendText).isEnabled && b.sessionId != null }
        return chat
    }

    private fun sendFromA(chat: InternalChatActivity, text: String, b: PeerClient): String {
        chat.findViewById<EditText>(R.id.chatInput).setText(text)
        chat.findViewById<Button>(R.id.btnSendText).performClick()
        waitTicking { b.received.any { it.str("textUtf8") == text } }
        return b.received.first { it.str("textUtf8") == text }.str("requestUuid")!!
    }

    private fun receiptStatus(req: String): String? {
        waitTicking { events().any { it.kind == "SERVERRECEIPT" && it.originalRequestUuid == req } }
        return events().first { it.kind == "SERVERRECEIPT" && it.originalRequestUuid == req }.status
    }

    @Test
    fun handshakeThenTextBothWays() {
        val a = registerA(); val b = newPeer()
        val chat = openChat(b)
        val req = sendFromA(chat, "hello B", b)
        assertEquals("SIGOK", receiptStatus(req))
        waitTicking { events().any { it.kind == "PEERACK" && it.payloadText!!.contains("\"ackRequestUuid\":\"$req\"") } }

        val inReq = b.sendData(a, "TEXT", mapOf("textUtf8" to "hello A"))
        waitTicking { events().any { it.requestUuid == inReq } }
        val ev = events().first { it.requestUuid == inReq }
        assertEquals(listOf("IN", "TEXT", "RECEIVED", b.uuid), listOf(ev.direction, ev.kind, ev.status, ev.peerUuid))
        waitTicking { chat.findViewById<RecyclerView>(R.id.chatRecycler).adapter!!.itemCount == events().count { it.peerUuid == b.uuid } }
        waitTicking { b.acks.any { it.str("ackRequestUuid") == inReq && it.str("status") == "PEERRECEIVEDOK" } }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002) != null)

        val dialogs = Robolectric.buildActivity(SecureChatHubActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvDialogs)
        waitTicking { (dialogs.adapter?.itemCount ?: 0) > 0 }
        val newest = dialogs.adapter!!.createViewHolder(dialogs, 0).also { dialogs.adapter!!.bindViewHolder(it, 0) }
        assertEquals(b.uuid, newest.itemView.findViewById<TextView>(R.id.tvSubtitle).text.toString())
    }

    @Test
    fun receiptWithBadServerSignatureIsStoredAsSigBad() {
        registerA(); val b = newPeer()
        val chat = openChat(b)
        backend.tamperNextReceiptSignature = true
        assertEquals("SIGBAD", receiptStatus(sendFromA(chat, "tampered receipt", b)))
    }

    @Test
    fun fileFromPeerIsAssembledCheckedAndCopiedToDownloads() {
        val a = registerA(); val b = newPeer()
        openChat(b)
        val copy = ByteArrayOutputStream()
        val resolver = shadowOf(service!!.get().contentResolver)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), copy)
        val bytes = Random.nextBytes(2_500_000)
        val (fileId, reqs) = b.sendFile(a, "report.bin", bytes)
        waitTicking { events().any { it.fileId == fileId && it.kind == "FILEEND" } }

        val end = events().first { it.fileId == fileId && it.kind == "FILEEND" }
        assertEquals("RECEIVEDOK", end.status)
        assertTrue(end.payloadFilePath, end.payloadFilePath!!.matches(Regex(".*/ccamchatfiles/report_\\d+\\.bin")))
        assertArrayEquals(bytes, File(end.payloadFilePath!!).readBytes())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Download/CCAM", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("report_\\d+\\.bin")))
        assertArrayEquals(bytes, copy.toByteArray())
        waitTicking { b.acks.count { it.str("ackRequestUuid") in reqs && it.str("status") == "PEERRECEIVEDOK" } == reqs.size }
    }

    @Test
    fun tamperedChunkIsRefusedAndPartialFileDropped() {
        val a = registerA(); val b = newPeer()
        openChat(b)
        val (fileId, reqs) = b.sendFile(a, "bad.bin", Random.nextBytes(1_500_000), tamper = 1)
        waitTicking { b.acks.any { it.str("ackRequestUuid") == reqs.last() } }
        val status = reqs.map { r -> b.acks.first { it.str("ackRequestUuid") == r }.str("status") }
        assertEquals(listOf("PEERRECEIVEDOK", "PEERRECEIVEDOK", "PEERDECRYPTFAIL", "PEERFILEASSEMBLYFAIL"), status)
        assertTrue(File(app.getExternalFilesDir(null), "ccamchatfiles").list()!!.none { it.startsWith("bad") })
        assertTrue(events().none { it.fileId == fileId && it.kind == "FILEEND" })
    }

    @Test
    fun twoFilesOfTheSameNameArriveEachInItsOwnFile() {
        val a = registerA(); val b = newPeer()
        openChat(b)
        val files = List(2) { Random.nextBytes(300_000) }
        val ids = files.map { b.sendFile(a, "same.bin", it).first }
        waitTicking { ids.all { id -> events().any { it.fileId == id && it.kind == "FILEEND" } } }
        val paths = ids.map { id -> events().first { it.fileId == id && it.kind == "FILEEND" }.payloadFilePath!! }
        assertNotEquals(paths[0], paths[1])
        files.zip(paths).forEach { (bytes, path) -> assertArrayEquals(bytes, File(path).readBytes()) }
    }

    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    private fun newDialog(hub: SecureChatHubActivity, input: String): Intent? {
        hub.findViewById<Button>(R.id.btnNewDialog).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.window!!.decorView.editText()!!.setText(input)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(hub).nextStartedActivity
    }

    @Test
    fun hubNewDialogRefusesBlankAndSelfAndOpensOtherPeer() {
        val a = registerA()
        val hub = Robolectric.buildActivity(SecureChatHubActivity::class.java).setup().get()
        val toasts = ShadowToast.shownToastCount()
        assertNull(newDialog(hub, "  "))
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertNull(newDialog(hub, a.uppercase()))
        assertEquals("Нельзя создать диалог с самим собой", ShadowToast.getTextOfLatestToast())
        assertChatWith("peer-1", newDialog(hub, "peer-1")!!)
    }

    @Test
    fun hubDeveloperButtonOpensDeveloperChatOrShowsError() {
        registerA(); val b = newPeer()
        val hub = Robolectric.buildActivity(SecureChatHubActivity::class.java).setup().get()
        hub.findViewById<Button>(R.id.btnDevDialog).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Backend status NOT_SET" })
        assertNull(shadowOf(hub).nextStartedActivity)
        backend.developerDeviceUuid = b.uuid
        hub.findViewById<Button>(R.id.btnDevDialog).performClick()
        assertChatWith(b.uuid, nextActivity(hub))
    }

    @Test
    fun bootStartsWsServiceOnlyWithStoredUuid() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        CcamPreferences(app).saveDeviceUuid("uuid-1")
        BootReceiver().onReceive(app, boot)
        assertEquals(WsService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    /** A connection to the relay as device [uuid]; holds the reason the backend gives when it closes it. */
    private fun connectAs(uuid: String): AtomicReference<String?> {
        val reason = AtomicReference<String?>()
        val opened = CountDownLatch(1)
        OkHttpClient().newWebSocket(Request.Builder().url("${backend.url.replace("http", "ws")}/apiv1/ws?deviceUuid=$uuid").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            override fun onClosing(webSocket: WebSocket, code: Int, why: String) = reason.set(why)
        })
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return reason
    }

    @Test
    fun liveServiceReconnectsAfterTheBackendClosesItsSocketAndADestroyedOneDoesNot() {
        val a = registerA()
        val svc = Robolectric.buildService(WsService::class.java).create().startCommand(0, 0)
        // A newer connection makes the backend close the service's socket; the service's reconnect
        // then replaces it. The first may only meet the service's first connect.
        repeat(2) { val newer = connectAs(a); waitTicking { newer.get() == "replaced by a newer connection" } }
        // Each of those closes reaches the service once, though OkHttp reports it as closing and then closed
        val logged = { tag: String, msg: String -> ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(msg) } }
        assertEquals(logged("WsTransport", "WS closing"), logged("WsService", "WS closed"))
        svc.destroy()
        ticking(1_000) { false } // its socket's close, and a connect it had under way, come in
        val newer = connectAs(a)
        ticking(2_000) { false }
        assertNull(newer.get())
    }
}
