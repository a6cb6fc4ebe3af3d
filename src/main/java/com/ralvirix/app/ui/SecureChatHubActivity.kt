/*
 * Lists the peers this device has chats with and opens a chat with one of them. The list comes
 * from a database flow of peer UUIDs, and tapping a row opens InternalChatActivity. Two buttons
 * also start a chat: one asks the user to type a UUID, the other asks PhotoUploadHandler for the
 * developer's device UUID. Both paths trim the UUID and refuse a blank one or one equal to this
 * device's own UUID before opening the chat.
 */
package com.ralvirix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirix.app.R
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.crypto.PhotoUploadHandler
import com.ralvirix.app.crypto.PhotoUploadResult
import com.ralvirix.app.db.CcamDatabase
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SecureChatHubActivity : AppCompatActivity() {

  companion object {
    /**
     * Builds the intent that starts this hub, so callers do not need to name the class.
     */
    fun intent(context: Context): Intent = Intent(context, SecureChatHubActivity::class.java)
  }

  private lateinit var prefs: CcamPreferences
  private lateinit var db: CcamDatabase

  private lateinit var btnNewDialog: Button
  private lateinit var btnDevDialog: Button
  private lateinit var rvDialogs: RecyclerView

  private lateinit var adapter: DialogsAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_secure_chat_hub)

    prefs = CcamPreferences(applicationContext)
    db = CcamDatabase.getInstance(applicationContext)

    btnNewDialog = findViewById(R.id.btnNewDialog)
    btnDevDialog = findViewById(R.id.btnDevDialog)
    rvDialogs = findViewById(R.id.rvDialogs)

    // The adapter hands back the peer UUID of the tapped row, and that UUID becomes the chat
    // target.
    adapter = DialogsAdapter { peerUuid ->
      startActivity(InternalChatActivity.intent(this, peerUuid))
    }

    rvDialogs.layoutManager = LinearLayoutManager(this)
    rvDialogs.adapter = adapter

    btnNewDialog.setOnClickListener { promptPeerUuidAndOpenChat() }
    btnDevDialog.setOnClickListener {
      // lifecycleScope cancels the lookup if the activity is destroyed, so no toast or navigation
      // happens after that.
      lifecycleScope.launch {
        when (val r = PhotoUploadHandler(applicationContext).getDeveloperDeviceUuid()) {
          is PhotoUploadResult.Success -> {
            // Trimming first means a reply made only of whitespace is caught by the blank check
            // below.
            val devUuid = r.photoUuid.trim()
            val myUuid = prefs.getDeviceUuid() ?: ""
            if (devUuid.isBlank()) {
              Toast.makeText(this@SecureChatHubActivity, "Пустой UUID разработчика", Toast.LENGTH_SHORT).show()
              return@launch
            }
            // The comparison ignores case, so "ABC" is treated as the same device as "abc" and
            // rejected.
            if (devUuid.equals(myUuid, ignoreCase = true)) {
              Toast.makeText(
                this@SecureChatHubActivity,
                "Нельзя создать диалог с самим собой",
                Toast.LENGTH_SHORT,
              ).show()
              return@launch
            }
            startActivity(InternalChatActivity.intent(this@SecureChatHubActivity, devUuid))
          }
          is PhotoUploadResult.Error -> {
            Toast.makeText(this@SecureChatHubActivity, r.message, Toast.LENGTH_LONG).show()
          }
        }
      }
    }

    lifecycleScope.launch {
      // Every change to the stored peers emits a new list and is submitted to the adapter.
      // collectLatest drops handling of an older list once a newer one arrives.
      db.chatDao().peerUuidsFlow().collectLatest { peers ->
        adapter.submit(peers)
      }
    }
  }

  private fun promptPeerUuidAndOpenChat() {
    val edit = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_TEXT
      hint = "peerUuid"
    }

    AlertDialog.Builder(this)
      .setTitle("Введите UUID адресата")
      .setView(edit)
      .setPositiveButton("OK") { _, _ ->
        val peerUuid = edit.text?.toString().orEmpty().trim()
        // A blank entry closes the dialog without a message or a chat.
        if (peerUuid.isBlank()) return@setPositiveButton
        val myUuid = prefs.getDeviceUuid() ?: ""
        if (peerUuid.equals(myUuid, ignoreCase = true)) {
          Toast.makeText(this, "Нельзя создать диалог с самим собой", Toast.LENGTH_SHORT).show()
          return@setPositiveButton
        }
        startActivity(InternalChatActivity.intent(this, peerUuid))
      }
      .setNegativeButton("Отмена", null)
      .show()
  }
}
