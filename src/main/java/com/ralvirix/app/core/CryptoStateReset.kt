package com.ralvirix.app.core

import android.content.Context
import java.io.File

/**
 * CryptoStateReset
 * Clears the app's stored preferences so that the next activation re-registers.
 */
object CryptoStateReset {

    /**
     * Resets cryptographic state and SharedPreferences, enabling next activation to re-register.
     *
     * @param context - Application context
     */
    fun resetAndForceReregister(context: Context) {
        try {
            // Each step has its own try so one failure does not skip the rest. Errors are silently
            // ignored.
            context.deleteSharedPreferences("ccampreferences")
        } catch (_: Exception) {
        }

        try {
            context.deleteSharedPreferences("ccamsecureprefs")
        } catch (_: Exception) {
        }

        try {
            // The XML files are removed again in case any were left after deleteSharedPreferences.
            // A missing file is a no-op.
            deletePrefsFile(context, "ccampreferences")
        } catch (_: Exception) {
        }

        try {
            deletePrefsFile(context, "ccamsecureprefs")
        } catch (_: Exception) {
        }
    }

    /**
     * Deletes the prefs XML file directly from the shared_prefs directory.
     */
    private fun deletePrefsFile(context: Context, prefsName: String) {
        val dir = File(context.applicationInfo.dataDir, "shared_prefs")
        val file = File(dir, "$prefsName.xml")
        if (file.exists()) file.delete()
    }
}
