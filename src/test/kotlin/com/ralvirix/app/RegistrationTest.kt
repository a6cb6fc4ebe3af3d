/*
 * Checks device registration against the one shared backend. A click on the register button must
 * store the device UUID and the server's public key PEM and then open the main screen, which shows
 * that UUID. A forged payload signature must leave an error status, an enabled button and nothing
 * stored. Preferences that can no longer be decrypted must be cleared, so that the splash screen
 * leads to registration. Each test starts from an empty keystore and does no registration
 * beforehand.
 */
package com.ralvirix.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.ui.DeviceRegistrationActivity
import com.ralvirix.app.ui.MainActivity
import com.ralvirix.app.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * TestBackend is an object, so this is the same server every test class in the run uses, and
     * the flags set on it here reach it too.
     */
    private val backend = TestBackend.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshKeystore()

    @Test
    fun registrationStoresUuidAndServerKeyThenOpensMain() {
        val screen = Robolectric.buildActivity(DeviceRegistrationActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btnRegister).performClick()
        var next: Intent? = null
        // The next screen is captured inside the wait, since nextStartedActivity removes it from
        // Robolectric's queue.
        assertTrue(waitUntil { shadowOf(screen).nextStartedActivity?.also { next = it } != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        val prefs = CcamPreferences(app)
        val uuid = prefs.getDeviceUuid()!!
        // The key PEM must be stored exactly as the backend published it.
        assertEquals(backend.serverPublicKeyPem, prefs.getServerPublicKeyPem())
        // The main screen is built from the intent the registration screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(uuid, main.findViewById<TextView>(R.id.tvUuidValue).text.toString())
    }

    @Test
    fun answerWithForgedPayloadSignatureIsRefusedAndNothingStored() {
        // This is set before the screen is built, so the altered signature lands on this test's
        // registration answer.
        backend.tamperNextPayloadSignature = true
        val screen = Robolectric.buildActivity(DeviceRegistrationActivity::class.java).setup().get()
        val button = screen.findViewById<Button>(R.id.btnRegister)
        button.performClick()
        val status = screen.findViewById<TextView>(R.id.tvStatus)
        assertTrue(waitUntil { status.text.contains("ОШИБКА") })
        // The button must be usable again after the error, so a new attempt can be made.
        assertTrue(button.isEnabled)
        assertNull(CcamPreferences(app).getDeviceUuid())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun undecryptablePreferencesAreClearedAndLeadToRegistration() {
        // With a key pair and a saved UUID the splash screen leads to main, as StartTest checks;
        // deleting the master key entry below is what must turn it to registration here.
        assertTrue(CcamKeyManager().generateKeyPair())
        CcamPreferences(app).saveDeviceUuid("uuid-before")
        // The master key is lost, so the stored preferences can no longer be decrypted.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ccam_master_key_v1")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        assertTrue(waitUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null })
        assertEquals(DeviceRegistrationActivity::class.java.name, next!!.component!!.className)
        // Read through a new instance: the UUID must really be gone, not just unreadable.
        assertNull(CcamPreferences(app).getDeviceUuid())
    }
}
