/*
 * Keeps a time source synced in the background: start launches three coroutines on one shared IO
 * scope (an immediate sync, a watcher that waits up to firstSyncWaitMs for the first sync and logs
 * the outcome, and a loop that re-syncs every periodMs), and stop cancels that scope, ending all
 * of them.
 */
package com.ralvirix.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimeSyncManager(
    private val timeProvider: TimeProvider,
    private val logger: Logger = Logger.getInstance(),
    private val periodMs: Long = 1_234_567L,
    private val firstSyncWaitMs: Long = 15_000L
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other two.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        scope.launch {
            logger.info("TimeSyncManager", "Startup NTP sync...")
            timeProvider.syncTime()
        }

        scope.launch {
            val ready = timeProvider.waitForSync(firstSyncWaitMs)
            logger.info("TimeSyncManager", "First sync ready=$ready lastSync=${timeProvider.lastSyncTime}")
        }

        scope.launch {
            while (isActive) {
                // Delay comes first, so the loop's first sync runs periodMs after start rather
                // than alongside the startup sync.
                delay(periodMs)
                val ok = timeProvider.syncTime()
                logger.info("TimeSyncManager", "Timer sync started=$ok")
            }
        }
    }

    fun stop() {
        scope.cancel()
    }
}
