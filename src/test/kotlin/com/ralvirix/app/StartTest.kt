package com.ralvirix.app

import android.content.Intent
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.ui.DeviceRegistrationActivity
import com.ralvirix.app.ui.MainActivity
import com.ralvirix.app.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = freshKeystore()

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
}
