/*
 * Drives the photo flow end to end under Robolectric. A click on the main screen's take-photo
 * button must start the camera screen for a result. The camera screen reads its picture from the
 * file named in the ccam.camera property, and its result is handed back to the main screen, which
 * must then show a dialog, store a database row, write a thumbnail and update the last-photo
 * label. Other tests cover a refused camera permission, an upload whose acknowledgement signature
 * the backend alters, and the history grid opening the detail screen.
 */
package com.ralvirix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.ralvirix.app.core.CcamCrypto
import com.ralvirix.app.core.FileIdGenerator
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.StorageManager
import com.ralvirix.app.crypto.PhotoUploadHandler
import com.ralvirix.app.crypto.PhotoUploadResult
import com.ralvirix.app.db.CcamDatabase
import com.ralvirix.app.db.PhotoRecord
import com.ralvirix.app.ui.CameraActivity
import com.ralvirix.app.ui.HistoryActivity
import com.ralvirix.app.ui.MainActivity
import com.ralvirix.app.ui.PhotoDetailActivity
import com.ralvirix.stubs.playDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    /**
     * A getter, so every use asks Robolectric for the application of the test now running instead
     * of keeping one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Order matters here: registerDevice only makes a key pair when the keystore has none, so
        // clearing first gives every test new keys and a new registration.
        freshKeystore()
        registerDevice()
    }

    @Test
    fun photoIsRecordedThumbnailedAndUploaded() {
        // With camera and both location permissions granted up front, the click is expected to go
        // straight to the camera screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The first number, 55.75, is what the camera request must carry as EXTRA_LAT and what the
        // stored record's coordinates must contain.
        playDevice(app, 55.75, 37.61)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btnTakePhoto).performClick()
        var request: Intent? = null
        // The latest toast is the failure message, so a failed wait shows what the main screen
        // reported. The intent is captured inside the polled lambda because
        // nextStartedActivityForResult takes it off Robolectric's queue.
        assertTrue(ShadowToast.getTextOfLatestToast() ?: "", waitUntil { shadowOf(main).nextStartedActivityForResult?.intent?.also { request = it } != null })
        assertEquals(55.75, request!!.getDoubleExtra(CameraActivity.EXTRA_LAT, 0.0), 1e-9)

        // The model tag is written into the file before its bytes are read, so the hash expected
        // at the end covers the EXIF change too.
        val seen = File.createTempFile("seen", ".jpg").apply { writeBytes(jpeg()) }
        ExifInterface(seen).apply { setAttribute(ExifInterface.TAG_MODEL, "CC-Test 7"); saveAttributes() }
        val bytes = seen.readBytes()
        // The property is cleared in finally even when an assertion throws, so it cannot reach
        // later tests in the same process.
        System.setProperty("ccam.camera", seen.path)
        val camera = try {
            Robolectric.buildActivity(CameraActivity::class.java, request).setup().get().also { camera ->
                assertTrue(waitUntil { ShadowLog.getLogsForTag("CameraActivity").any { it.msg == "Preview started" } })
                repeat(2) { camera.findViewById<Button>(R.id.btnCapture).performClick() } // a quick second tap
                assertTrue(waitUntil { camera.isFinishing })
            }
        } finally { System.clearProperty("ccam.camera") }
        val container = shadowOf(camera).resultIntent.getStringExtra(CameraActivity.CONTAINER_NAME)!!
        // Robolectric does not pass the camera's result back by itself; receiveResult hands its
        // code and intent to the main screen.
        shadowOf(main).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The dialog text is its own failure message.
        assertTrue(message, message.contains("photoUuid"))
        val record = runBlocking { CcamDatabase.getInstance(app).photoRecordDao().getPhotoRecordByContainerName(container) }!!
        // The stored hash must match the exact bytes the camera screen was given, EXIF included.
        assertEquals(CcamCrypto.sha256(bytes), record.sha256Hash)
        assertEquals("CC-Test 7", record.exifCameraModel)
        assertTrue(record.geoCoordinates, record.geoCoordinates.contains("55.75"))
        // The thumbnail name comes from the container name through generateDownsampleName and sits
        // in thumbsDir.
        assertTrue(File(StorageManager(app).thumbsDir, FileIdGenerator(NtpTimeProvider()).generateDownsampleName(container)).exists())
        assertTrue(main.findViewById<TextView>(R.id.tvLastPhoto).text.contains(container))
        assertEquals("one photo saved", 1, ShadowLog.getLogsForTag("CameraActivity").count { it.msg.startsWith("Saved uri") })
    }

    @Test
    fun refusedCameraPermissionStartsNoCamera() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The denial is set after the main screen is built, so it only affects the click.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        main.findViewById<TextView>(R.id.btnTakePhoto).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Whatever the click started for a result is answered with RESULT_CANCELED and no data, as
        // when the user turns the request down.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // A condition that never holds makes waitUntil just run the looper for one second, giving
        // late work the chance to start the camera.
        waitUntil(1_000) { false }
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("камер"))
    }

    @Test
    fun uploadWhoseAckSignatureDoesNotVerifyIsAnError() {
        val uri = storedPicture(jpeg())
        // The backend is told to alter the next acknowledgement signature, and the upload must
        // then end as PhotoUploadResult.Error.
        TestBackend.server.tamperNextAckSignature = true
        val outcome = runBlocking { PhotoUploadHandler(app).uploadPhoto(uri, "c1") }
        assertTrue(outcome.toString(), outcome is PhotoUploadResult.Error)
    }

    @Test
    fun historyOpensDetailWithThePhotosFields() {
        val uri = storedPicture(jpeg()).toString()
        runBlocking {
            // The row is inserted directly, without the camera. fileSize 2048 is expected to show
            // as "2.00 KB", and the date 20250101 as the header "Январь 2025".
            CcamDatabase.getInstance(app).photoRecordDao().insertPhotoRecord(PhotoRecord(
                containerName = "c1", date = "20250101", time = "234644", geoCoordinates = "55.9691, 37.6170",
                photoUri = uri, fileSize = 2048, sha256Hash = "00", exifCameraModel = "Pixel 8"))
        }
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val grid = history.findViewById<GridView>(R.id.gvHistory)
        // The grid is filled in the background, so the test waits for the adapter to hold at least
        // one item.
        assertTrue(waitUntil { (grid.adapter?.count ?: 0) > 0 })
        assertEquals("Январь 2025", history.findViewById<TextView>(R.id.tvMonthYear).text.toString())
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        // The detail screen is built from the intent the history screen started, so it gets
        // whatever extras the click put there.
        val detail = Robolectric.buildActivity(PhotoDetailActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val info = detail.findViewById<TextView>(R.id.tvInfo).text.toString()
        listOf("20250101", "234644", "55.9691, 37.6170", "Pixel 8", "2.00 KB").forEach { assertTrue(info, info.contains(it)) }
        // The image is loaded from the photoUri of the stored picture.
        assertNotNull("the photo shows", detail.findViewById<ImageView>(R.id.ivPhoto).drawable)
    }
}
