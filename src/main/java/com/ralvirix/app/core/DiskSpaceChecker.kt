package com.ralvirix.app.core

import android.content.Context

/**
 * Checks the free space of the app's storage.
 */
class DiskSpaceChecker(private val context: Context) {

    fun getFreeBytes(): Long = context.filesDir.usableSpace

    fun hasEnoughSpaceForInit(): Boolean = getFreeBytes() >= MIN_FREE_BYTES_FOR_INIT

    companion object {
        /** 120 MB, the minimum the splash screen asks for. */
        const val MIN_FREE_BYTES_FOR_INIT = 120L * 1024 * 1024
    }
}
