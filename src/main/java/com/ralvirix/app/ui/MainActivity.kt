package com.ralvirix.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import com.ralvirix.app.R
import com.ralvirix.app.core.CcamCrypto
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.ConnectivityChecker
import com.ralvirix.app.core.DiskSpaceChecker
import com.ralvirix.app.core.FileIdGenerator
import com.ralvirix.app.core.GeoLocationManager
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.PhotoOrientationUtils
import com.ralvirix.app.core.StorageManager
import com.ralvirix.app.crypto.PhotoUploadHandler
import com.ralvirix.app.crypto.PhotoUploadResult
import com.ralvirix.app.db.CcamDatabase
import com.ralvirix.app.db.PhotoRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * The hub a registered device opens on: the device UUID, the last photo, free space and the
 * app's jobs (take a photo, history, verify a file, secure chat, time sync, settings).
 */
class MainActivity : AppCompatActivity() {

    lateinit var logger: Logger
    lateinit var photoUploadHandler: PhotoUploadHandler

    private val timeProvider = NtpTimeProvider()
    private val fileIdGenerator = FileIdGenerator(timeProvider)

    private lateinit var tvUuidValue: TextView
    private lateinit var tvLastPhoto: TextView
    private lateinit var tvLocation: TextView
    private lateinit var tvDiskSpace: TextView

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            logger.warn("MainActivity", "camera permission refused: $granted")
            Toast.makeText(this, "❌ Нет разрешения на камеру", Toast.LENGTH_LONG).show()
        }
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null && data.getBooleanExtra(CameraActivity.PHOTO_SAVED, false)) {
            onPhotoTaken(Uri.parse(data.getStringExtra(CameraActivity.PHOTO_URI)), data.getStringExtra(CameraActivity.CONTAINER_NAME).orEmpty())
        }
    }

    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { verifyPickedFile(this@MainActivity, uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        logger = Logger.getInstance()
        photoUploadHandler = PhotoUploadHandler(this)

        tvUuidValue = findViewById(R.id.tvUuidValue)
        tvLastPhoto = findViewById(R.id.tvLastPhoto)
        tvLocation = findViewById(R.id.tvLocation)
        tvDiskSpace = findViewById(R.id.tvDiskSpace)

        findViewById<Button>(R.id.btnTakePhoto).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<Button>(R.id.btnVerifyFile).setOnClickListener { pickerLauncher.launch(arrayOf("*/*")) }
        findViewById<Button>(R.id.btnSecureChat).setOnClickListener {
            startActivity(SecureChatHubActivity.intent(this))
        }
        findViewById<Button>(R.id.btnSync).setOnClickListener { syncTime() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }

        tvUuidValue.text = CcamPreferences(this).getDeviceUuid() ?: "—"
    }

    override fun onResume() {
        super.onResume()
        val freeMb = DiskSpaceChecker(this).getFreeBytes() / (1024 * 1024)
        tvDiskSpace.text = "Свободно: $freeMb МБ"
        showLastPhoto()
    }

    private fun showLastPhoto() {
        lifecycleScope.launch {
            val last = CcamDatabase.getInstance(this@MainActivity).photoRecordDao().getLastPhotoRecord()
            tvLastPhoto.text = if (last == null) "Фото ещё нет" else "Последнее фото: ${last.containerName}\n${last.date} ${last.time}"
        }
    }

    private fun takePhoto() {
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startCamera() else permissionLauncher.launch(missing.toTypedArray())
    }

    /** Checks location and internet, takes the position and the time, then opens the camera. */
    private fun startCamera() {
        val checker = ConnectivityChecker(this)
        val problem = checker.getLocationErrorMessage() ?: checker.getInternetErrorMessage()
        if (problem != null) {
            tvLocation.text = problem
            Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            val geo = GeoLocationManager(this@MainActivity)
            val location = geo.getCurrentLocation()
            val lat = location.coordinates.latitude
            val lon = location.coordinates.longitude
            tvLocation.text = "📍 ${geo.formatCoordinates(lat, lon)}"
            cameraLauncher.launch(
                Intent(this@MainActivity, CameraActivity::class.java)
                    .putExtra(CameraActivity.EXTRA_LAT, lat)
                    .putExtra(CameraActivity.EXTRA_LON, lon)
                    .putExtra(CameraActivity.EXTRA_TIME_MS, timeProvider.getCurrentTimeMillis())
            )
        }
    }

    /** Stores the record and the downsample thumbnail of a saved photo, then uploads it. */
    private fun onPhotoTaken(photoUri: Uri, containerName: String) {
        lifecycleScope.launch {
            try {
                val record = withContext(Dispatchers.IO) {
                    val bytes = contentResolver.openInputStream(photoUri)!!.use { it.readBytes() }
                    writeThumbnail(bytes, containerName)
                    PhotoRecord(
                        containerName = containerName,
                        date = fileIdGenerator.extractDateFromContainerName(containerName),
                        time = fileIdGenerator.extractTimeFromContainerName(containerName),
                        geoCoordinates = fileIdGenerator.extractCoordinatesFromContainerName(containerName),
                        photoUri = photoUri.toString(),
                        fileSize = bytes.size.toLong(),
                        sha256Hash = CcamCrypto.sha256(bytes),
                        exifCameraModel = ExifInterface(bytes.inputStream()).getAttribute(ExifInterface.TAG_MODEL) ?: "undefined",
                        createdAt = timeProvider.getCurrentTimeMillis(),
                        lastSuccessfulNtpSync = timeProvider.lastSyncTime
                    ).also { CcamDatabase.getInstance(this@MainActivity).photoRecordDao().insertPhotoRecord(it) }
                }
                logger.info("MainActivity", "PhotoRecord stored: ${record.containerName}")
                showLastPhoto()

                val message = when (val result = photoUploadHandler.uploadPhoto(photoUri, containerName)) {
                    is PhotoUploadResult.Success -> "✅ Фото зарегистрировано\nphotoUuid: ${result.photoUuid}\n${result.message}"
                    is PhotoUploadResult.Error -> "❌ Ошибка загрузки: ${result.message}"
                }
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Upload result")
                    .setMessage(message)
                    .setPositiveButton("OK") { d, _ -> d.dismiss() }
                    .show()
            } catch (e: Exception) {
                logger.error("MainActivity", "photo handling failed: ${e.message}", e)
                Toast.makeText(this@MainActivity, "❌ Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** The small upright copy that the history grid shows. */
    private fun writeThumbnail(jpegBytes: ByteArray, containerName: String) {
        val tmp = File.createTempFile("ccam", ".jpg", cacheDir)
        try {
            tmp.writeBytes(jpegBytes)
            val options = BitmapFactory.Options().apply { inSampleSize = 8 }
            val bitmap = BitmapFactory.decodeFile(tmp.absolutePath, options) ?: return
            val upright = PhotoOrientationUtils.rotateBitmapByExif(bitmap, tmp.absolutePath)
            val out = File(StorageManager(this).thumbsDir, fileIdGenerator.generateDownsampleName(containerName))
            FileOutputStream(out).use { upright.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } finally {
            tmp.delete()
        }
    }

    private fun syncTime() {
        lifecycleScope.launch {
            val ok = timeProvider.syncTime()
            val text = if (ok) "⏱ Время синхронизировано" else "⏱ Синхронизация времени не удалась"
            Toast.makeText(this@MainActivity, text, Toast.LENGTH_LONG).show()
        }
    }
}
