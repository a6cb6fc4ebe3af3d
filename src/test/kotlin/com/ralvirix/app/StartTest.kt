/*
 * Checks where the splash screen leads. With an empty keystore it goes to registration and makes
 * the key pair on the way; with a key pair and a saved UUID it goes to the main screen. Two
 * further tests check that preferences reset after losing their first master key keep working
 * across instances, and that destroying the splash screen midway shows no toast.
 */
package com.ralvirix.app

import android.content.Intent
import android.os.Looper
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
import org.robolectric.shadows.ShadowToast
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = freshKeystore()

    /**
     * Returns null when nothing starts within waitUntil's 20-second default; the wait's result is
     * ignored, so the callers' assertions catch that case.
     */
    private fun nextScreenFromSplash(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return next
    }

    @Test
    fun firstRunLeadsToRegistration() {
        val next = nextScreenFromSplash()
        assertEquals(DeviceRegistrationActivity::class.java.name, next?.component?.className)
        assertTrue("the key pair is made on the way", CcamKeyManager().hasKeyPair())
    }

    @Test
    fun registeredDeviceLeadsToMain() {
        assertTrue(CcamKeyManager().generateKeyPair())
        CcamPreferences(RuntimeEnvironment.getApplication()).saveDeviceUuid("uuid-1")
        val next = nextScreenFromSplash()
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun aResetCryptoStateHoldsOnTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        CcamPreferences(app).saveDeviceUuid("uuid-1")
        // The preferences' first master key is lost: they are reset once and move to the second key
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ccam_master_key_v1")
        CcamPreferences(app).saveDeviceUuid("uuid-2")
        // Read through yet another instance, so the value must come from stored state, not from
        // the writer's memory.
        assertEquals("uuid-2", CcamPreferences(app).getDeviceUuid())
    }

    @Test
    fun leavingTheSplashMidwayShowsNoError() {
        // Only create() is called, not setup(), so the test controls when the looper runs and when
        // the activity is destroyed.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create()
        shadowOf(Looper.getMainLooper()).idle() // its start runs into the storage step
        splash.destroy()
        // The looper keeps running for two seconds, so any late callback that would show a toast
        // after the destroy has the time to do it.
        waitUntil(2_000) { false }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
