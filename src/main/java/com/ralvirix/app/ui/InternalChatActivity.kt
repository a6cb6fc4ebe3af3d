/*
 * Shows a chat with one peer, whose id comes from the launching intent, and hands text and picked
 * files to a bound WsService for sending. Messages come from the local database as a flow of
 * events for that peer and are pushed into ChatEventsAdapter. In onStart the service is started
 * and bound, and on connect it is asked to connect and start a handshake. A loop polls the service
 * twice a second to keep the send and file buttons matched to whether the peer's session is ready.
 * The peer id is fixed for the life of one screen, so changing it opens a new instance.
 */
package com.ralvirix.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirix.app.R
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.Logger
import com.ralvirix.app.db.CcamDatabase
import com.ralvirix.app.service.WsService
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class InternalChatActivity : AppCompatActivity() {

    /**
     * Set to true only after the views are found in onCreate, so the service callbacks never touch
     * buttons that are not yet initialized.
     */
    private val logger: Logger = Logger.getInstance()

    private lateinit var prefs: CcamPreferences
    private lateinit var db: CcamDatabase

    private lateinit var titleText: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var input: EditText
    private lateinit var btnHandshake: Button
    private lateinit var btnSend: Button
    private lateinit var btnPickFile: Button
    private lateinit var btnSetPeer: Button
    private lateinit var btnOpenFolder: Button

    private lateinit var adapter: ChatEventsAdapter

    private var wsService: WsService? = null
    private var bound = false
    private var uiReady = false

    private lateinit var peerUuid: String

    /**
     * Any failure to keep the read permission is ignored and the file is still sent. If the
     * service is not bound, the picked file is dropped without notice.
     */
    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
            wsService?.sendFile(peerUuid, uri)
        }
    }

    /**
     * Only keeps read and write access to the chosen tree; the returned Uri is not stored or used
     * further.
     */
    private val openFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri: Uri? ->
        if (treeUri != null) {
            try {
                contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) { }
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type leaves the activity unbound. The buttons are disabled
            // until the polling loop sees a ready session for the new handshake.
            val binder = service as? WsService.LocalBinder ?: return
            wsService = binder.getService()
            bound = true
            if (uiReady) updateSendButtonsEnabled(false)
            wsService?.ensureConnected()
            wsService?.startHandshake(peerUuid)
        }

        // The buttons stay disabled until a service is bound again, because the polling loop reads
        // wsService as null and reports not ready.
        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
            wsService = null
            if (uiReady) updateSendButtonsEnabled(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internal_chat)

        prefs = CcamPreferences(applicationContext)
        db = CcamDatabase.getInstance(applicationContext)

        // A missing or blank extra closes the screen before any view or flow is set up, which is
        // why uiReady stays false in that case.
        peerUuid = intent.getStringExtra(EXTRA_PEER_UUID) ?: ""
        if (peerUuid.isBlank()) {
            finish()
            return
        }

        titleText = findViewById(R.id.chatTitle)
        recycler = findViewById(R.id.chatRecycler)
        input = findViewById(R.id.chatInput)
        btnHandshake = findViewById(R.id.btnHandshake)
        btnSend = findViewById(R.id.btnSendText)
        btnPickFile = findViewById(R.id.btnPickFile)
        btnSetPeer = findViewById(R.id.btnSetPeer)
        btnOpenFolder = findViewById(R.id.btnOpenFolder)

        uiReady = true
        // Sending starts disabled; only the polling loop or a ready session enables it.
        updateSendButtonsEnabled(false)

        // The title shows "unknown" for this device when no device id is stored.
        val myUuid = prefs.getDeviceUuid() ?: "unknown"
        titleText.text = "Chat: $myUuid → $peerUuid"

        adapter = ChatEventsAdapter(this) { absPath ->
            FileOpenHelper.openAbsolutePathViaFileProvider(this, absPath)
        }
        // stackFromEnd keeps the newest events at the bottom, next to the input.
        recycler.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = true
        }
        recycler.adapter = adapter

        logger.info("DBG", "InternalChatActivity peerUuid from intent = $peerUuid")

        lifecycleScope.launch {
            // Reads the last 20 events of any peer only to log their count and peer ids; nothing
            // is shown from it.
            val last = db.chatDao().getLastEvents(20)
            logger.info("DBG", "lastEvents=${last.size} peers=${last.map { it.peerUuid }.distinct()}")
        }

        btnHandshake.setOnClickListener {
            updateSendButtonsEnabled(false)
            wsService?.startHandshake(peerUuid)
        }

        btnSend.setOnClickListener {
            // A tap before the service binds does nothing. A tap without a ready session only
            // disables the buttons and asks for a session, so the text stays in the input for the
            // next try.
            val svc = wsService ?: return@setOnClickListener
            if (!svc.isSessionReady(peerUuid)) {
                updateSendButtonsEnabled(false)
                svc.ensureSession(peerUuid)
                return@setOnClickListener
            }

            // Surrounding spaces are trimmed and blank input is ignored. The field is cleared only
            // after sendText is called.
            val txt = input.text?.toString()?.trim() ?: ""
            if (txt.isBlank()) return@setOnClickListener
            svc.sendText(peerUuid, txt)
            input.setText("")
        }

        btnPickFile.setOnClickListener {
            val svc = wsService ?: return@setOnClickListener
            if (!svc.isSessionReady(peerUuid)) {
                updateSendButtonsEnabled(false)
                svc.ensureSession(peerUuid)
                return@setOnClickListener
            }
            pickFileLauncher.launch(arrayOf("*/*"))
        }

        btnSetPeer.setOnClickListener { askPeerUuidAndRestart() }

        btnOpenFolder.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Incoming files folder")
                .setMessage(
                    "Оригиналы тут:\n/storage/emulated/0/Android/data/com.ralvirix.app/files/ccamchatfiles/\n\n" +
                    "Для вашего удобства копии полученных файлов в папке /Download/CCAM"
                )
                .setPositiveButton("Open") { _, _ ->
                    openFolderLauncher.launch(null)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        lifecycleScope.launch {
            val dao = db.chatDao()
            // collectLatest drops work on an older list when a newer one arrives. With 5 events
            // the view scrolls to position 4, and an empty list skips the scroll.
            dao.eventsByPeerFlow(peerUuid).collectLatest { list ->
                adapter.submit(list)
                if (list.isNotEmpty()) {
                    recycler.scrollToPosition(list.size - 1)
                }
                logger.info("DBG", "eventsByPeerFlow($peerUuid) size=${list.size} lastId=${list.lastOrNull()?.id}")
            }
        }

        // Poll the session state, re-request the session while it is not ready and sync the send buttons
        lifecycleScope.launch {
            while (isActive) {
                // Read once per pass, so a disconnect between steps cannot swap the service
                // mid-check. A null service counts as not ready.
                val svc = wsService
                val ready = svc?.isSessionReady(peerUuid) == true
                if (!ready) {
                    svc?.ensureSession(peerUuid)
                }
                updateSendButtonsEnabled(ready)
                delay(500)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val i = Intent(this, WsService::class.java)
        startService(i)
        // The binding stands from here, before its connection callback comes
        bound = bindService(i, conn, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Unbinds only when the bind in onStart succeeded, and clears the flag so a later stop
        // does not unbind twice.
        if (bound) {
            unbindService(conn)
            bound = false
        }
        super.onStop()
    }

    private fun askPeerUuidAndRestart() {
        val edit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = "peerUuid"
            setText(peerUuid)
        }
        AlertDialog.Builder(this)
            .setTitle("Set peerUuid")
            .setView(edit)
            .setPositiveButton("OK") { _, _ ->
                val v = edit.text?.toString()?.trim() ?: ""
                // A blank entry changes nothing. Otherwise a new screen is started for the new
                // peer and this one finishes, because the flows and callbacks here keep the old
                // peer id.
                if (v.isNotBlank()) {
                    startActivity(Companion.intent(this, v))
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Changes only the text and file buttons; the handshake, peer and folder buttons stay enabled.
     */
    private fun updateSendButtonsEnabled(established: Boolean) {
        btnSend.isEnabled = established
        btnPickFile.isEnabled = established
    }

    companion object {
        private const val EXTRA_PEER_UUID = "peerUuid"

        /**
         * Builds the only intent form that onCreate accepts, with the peer id stored under the
         * extra key read there.
         */
        fun intent(context: Context, peerUuid: String): Intent =
            Intent(context, InternalChatActivity::class.java).putExtra(EXTRA_PEER_UUID, peerUuid)
    }
}
