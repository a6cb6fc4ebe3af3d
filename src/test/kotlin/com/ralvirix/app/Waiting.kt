package com.ralvirix.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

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
