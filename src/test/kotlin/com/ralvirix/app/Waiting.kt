package com.ralvirix.app

import android.os.Looper
import com.ralvirix.stubs.AndroidKeyStoreStandIn
import com.ralvirix.stubs.BackendStandIn
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore

/** Runs the main looper, letting background work finish, until [done] holds or [timeoutMs] passes. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/** A device with an empty keystore, as on a first run. */
fun freshKeystore() {
    AndroidKeyStoreStandIn.install()
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    ks.aliases().toList().forEach { ks.deleteEntry(it) }
}

/** One backend stand-in for the whole run, as the app's Retrofit client is made once. */
object TestBackend {
    val server = BackendStandIn().apply {
        start()
        System.setProperty("ccam.backend.url", url)
    }
}

/** Registers this device with the backend stand-in through the app's own client, as registration does. */
fun registerDevice(): String {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val keys = com.ralvirix.app.core.CcamKeyManager()
    if (!keys.hasKeyPair()) check(keys.generateKeyPair())
    TestBackend.server
    val (uuid, serverKey) = kotlinx.coroutines.runBlocking {
        com.ralvirix.app.core.RegistrationClient(app).registerDevice(keys, com.ralvirix.app.core.DeviceInfoExtractor(app))
    }
    com.ralvirix.app.core.CcamPreferences(app).apply { saveDeviceUuid(uuid); saveServerPublicKeyPem(serverKey) }
    return uuid
}
