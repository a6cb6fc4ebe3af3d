package com.ralvirix.app.service

/**
 * Sleeps the current thread for 20 ms; it never suspends.
 */
private suspend fun pauseBriefly() {
    Thread.sleep(20)
}
