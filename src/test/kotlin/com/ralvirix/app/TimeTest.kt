package com.ralvirix.app

import android.widget.TextView
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.ui.MainActivity
import com.ralvirix.stubs.NtpStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimeTest {
    private val servers = mutableListOf<NtpStandIn>()

    /**
     * NTP stand-ins on 127.0.0.2, 127.0.0.3, ... sharing one port, each [offsetsMs] off the machine's
     * clock; none on 127.0.0.1, where the app's own start-up sync looks.
     */
    private fun ntpServers(vararg offsetsMs: Long) {
        // The first server gets port 0 and each later one reuses servers[0].port, because
        // PORT_PROPERTY holds a single port for all the addresses.
        offsetsMs.forEachIndexed { i, offset ->
            servers += NtpStandIn(offset).apply { start(servers.firstOrNull()?.port ?: 0, "127.0.0.${i + 2}") }
        }
        System.setProperty(NtpTimeProvider.SERVERS_PROPERTY, servers.indices.joinToString(",") { "127.0.0.${it + 2}" })
        System.setProperty(NtpTimeProvider.PORT_PROPERTY, servers[0].port.toString())
    }

    @Before
    fun setUp() = freshKeystore()

    @After
    fun tearDown() {
        servers.forEach { it.shutdown() }
        NtpTimeProvider.resetSync()
        System.setProperty(NtpTimeProvider.SERVERS_PROPERTY, "127.0.0.1")
        System.setProperty(NtpTimeProvider.PORT_PROPERTY, "1")
    }

    /**
     * Positive when the app's clock runs ahead of the machine's; after a 300_000 sync it should
     * read about 300000.
     */
    private fun offsetNow(): Long = NtpTimeProvider().getCurrentTimeMillis() - System.currentTimeMillis()

    @Test
    fun syncButtonMovesEveryClockByTheServersOffset() {
        ntpServers(300_000)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btnSync).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.contains("синхронизировано") == true })
        // The 1-second tolerance absorbs the time between the two clock reads and the exchange
        // with the server.
        assertEquals(300_000.0, offsetNow().toDouble(), 1_000.0)
        // A new instance sees the sync, so the sync state is shared across instances, which is
        // also why tearDown calls resetSync.
        assertNotNull(NtpTimeProvider().lastSyncTime)
    }

    @Test
    fun serversThatDisagreeLeaveTheDeviceClock() {
        ntpServers(0, 60_000, 120_000)
        assertFalse(runBlocking { NtpTimeProvider().syncTime() })
        assertNull(NtpTimeProvider().lastSyncTime)
        // 100 ms covers only the gap between the two clock reads; no offset may be applied.
        assertEquals(0.0, offsetNow().toDouble(), 100.0)
    }
}
