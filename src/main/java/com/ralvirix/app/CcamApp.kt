/*
 * Holds one NtpTimeProvider for the app process and starts a TimeSyncManager built on it when the
 * process starts.
 */
package com.ralvirix.app

import android.app.Application
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.TimeSyncManager

class CcamApp : Application() {
    val timeProvider = NtpTimeProvider()

    /**
     * Built on first access, which happens in onCreate.
     */
    private val timeSyncManager by lazy {
        TimeSyncManager(timeProvider, periodMs = 1234567L)
    }
    override fun onCreate() {
        super.onCreate()
        timeSyncManager.start()
    }
}
