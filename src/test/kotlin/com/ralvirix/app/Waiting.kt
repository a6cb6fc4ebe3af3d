/*
 * Shared helpers for the Robolectric tests. waitUntil polls while running the main looper.
 * freshKeystore installs the in-memory AndroidKeyStore provider and empties it. TestBackend starts
 * one backend server and puts its url in the ccam.backend.url property. registerDevice, jpeg and
 * storedPicture prepare a registered device and pictures for the tests.
 */
package com.ralvirix.app

import android.net.Uri
import android.os.Looper
import com.ralvirix.stubs.AndroidKeyStoreStandIn
import com.ralvirix.stubs.BackendStandIn
import org.robolectric.Shadows.shadowOf
import com.ralvirix.app.core.MediaStoreImageSaver
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import javax.imageio.ImageIO

/** Runs the main looper, letting background work finish, until [done] holds or [timeoutMs] passes. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    // The condition is checked right after each idle, so queued main-thread work runs before every
    // check. The 10 ms sleep lets background threads make progress, and the function returns false
    // at the deadline instead of throwing.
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
    // The aliases are copied into a list first, so deleting entries does not disturb the
    // enumeration.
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
    // check throws if the key pair cannot be made, failing the test at once.
    if (!keys.hasKeyPair()) check(keys.generateKeyPair())
    // Touching the object runs its initialiser, so the server is started and ccam.backend.url is
    // set before RegistrationClient is made.
    TestBackend.server
    val (uuid, serverKey) = kotlinx.coroutines.runBlocking {
        com.ralvirix.app.core.RegistrationClient(app).registerDevice(keys, com.ralvirix.app.core.DeviceInfoExtractor(app))
    }
    com.ralvirix.app.core.CcamPreferences(app).apply { saveDeviceUuid(uuid); saveServerPublicKeyPem(serverKey) }
    return uuid
}

/** A small real JPEG, as the camera would hand over; each call makes another picture. */
fun jpeg(): ByteArray = ByteArrayOutputStream().also {
    val picture = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    // Only the top row is random, which is enough to make every call give different bytes and a
    // different hash.
    for (x in 0 until 64) picture.setRGB(x, 0, kotlin.random.Random.nextInt())
    ImageIO.write(picture, "jpg", it)
}.toByteArray()

/** A picture stored in DCIM/CCAM without the camera, for jobs that start from a stored file. */
fun storedPicture(bytes: ByteArray): Uri =
    MediaStoreImageSaver(org.robolectric.RuntimeEnvironment.getApplication()).saveJpegToDcimCCAM("picture.jpg", bytes)
