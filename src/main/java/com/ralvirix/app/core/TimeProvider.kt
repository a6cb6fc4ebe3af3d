package com.ralvirix.app.core

/**
 * The source of every time stamp the app writes.
 */
interface TimeProvider {
    /** Time of the last accepted sync, in this provider's time; null before one. */
    val lastSyncTime: Long?

    fun getCurrentTimeMillis(): Long

    /** Runs one sync; true when a time was accepted. */
    suspend fun syncTime(): Boolean

    /** Waits up to timeoutMs for an accepted sync; true once there is one. */
    suspend fun waitForSync(timeoutMs: Long): Boolean
}
