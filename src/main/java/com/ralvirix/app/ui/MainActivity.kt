package com.ralvirix.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralvirix.app.R
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.DiskSpaceChecker
import com.ralvirix.app.core.Logger
import com.ralvirix.app.crypto.PhotoUploadHandler

/**
 * The hub a registered device opens on: the device UUID, free space and the app's jobs.
 */
class MainActivity : AppCompatActivity() {

    lateinit var logger: Logger
    lateinit var photoUploadHandler: PhotoUploadHandler

    private lateinit var tvUuidValue: TextView
    private lateinit var tvDiskSpace: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        logger = Logger.getInstance()
        photoUploadHandler = PhotoUploadHandler(this)

        tvUuidValue = findViewById(R.id.tvUuidValue)
        tvDiskSpace = findViewById(R.id.tvDiskSpace)

        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<Button>(R.id.btnSecureChat).setOnClickListener {
            startActivity(SecureChatHubActivity.intent(this))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }

        tvUuidValue.text = CcamPreferences(this).getDeviceUuid() ?: "—"
    }

    override fun onResume() {
        super.onResume()
        val freeMb = DiskSpaceChecker(this).getFreeBytes() / (1024 * 1024)
        tvDiskSpace.text = "Свободно: $freeMb МБ"
    }
}
