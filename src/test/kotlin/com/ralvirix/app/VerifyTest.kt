/*
 * Checks the main screen's file verification through the document picker. A picture uploaded
 * through PhotoUploadHandler must get a verdict starting "ОРИГИНАЛ - НЕ ИЗМЕНЕНО", and a picture
 * with one changed byte that was never uploaded must get the other verdict text exactly. The
 * device is registered before each test, so the backend accepts the upload.
 */
package com.ralvirix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.ralvirix.app.crypto.PhotoUploadHandler
import com.ralvirix.app.crypto.PhotoUploadResult
import com.ralvirix.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VerifyTest {
    @Before
    fun setUp() {
        freshKeystore()
        registerDevice()
    }

    /** Picks [uri] in the document picker that btnVerifyFile opens and returns the verdict shown. */
    private fun verifyThroughPicker(uri: Uri): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btnVerifyFile).performClick()
        // The picker must be started for a result, and its intent must carry ACTION_OPEN_DOCUMENT.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // RESULT_OK with the URI as data plays the user picking that file.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun uploadedPhotoIsAuthentic() {
        val bytes = jpeg()
        val uri = storedPicture(bytes)
        // The upload must succeed first, because the verdict for the same URI depends on it.
        val upload = runBlocking { PhotoUploadHandler(RuntimeEnvironment.getApplication()).uploadPhoto(uri, "c1") }
        assertTrue(upload.toString(), upload is PhotoUploadResult.Success)

        val verdict = verifyThroughPicker(uri)
        assertTrue(verdict, verdict.startsWith("ОРИГИНАЛ - НЕ ИЗМЕНЕНО"))
    }

    @Test
    fun changedFileIsNotAuthentic() {
        // The middle byte is raised by one and wraps through toByte, for example 127 becomes -128.
        val bytes = jpeg().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals("ИЗМЕНЕНО или Создано не в CCam", verifyThroughPicker(storedPicture(bytes)))
    }
}
