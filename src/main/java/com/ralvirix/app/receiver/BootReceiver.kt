/*
 * Starts WsService as a foreground service after the device boots, but only when a device uuid is
 * already stored in preferences. Any other broadcast action, or a missing or blank uuid, ends the
 * receiver without starting anything.
 */
package com.ralvirix.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.Logger
import com.ralvirix.app.service.WsService

class BootReceiver : BroadcastReceiver() {
    private val logger = Logger.getInstance()

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent also returns here, because the safe call gives null, which never equals
        // the boot action.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        logger.warn("BootReceiver", "BOOT_COMPLETED received")

        val prefs = CcamPreferences(context.applicationContext)
        val uuid = prefs.getDeviceUuid()

        // 未生成 uuid 时，不要强行启动 WsService
        // 但如果已经有 uuid，就在开机后启动 WsService
        if (uuid.isNullOrBlank()) {
            logger.warn("BootReceiver", "No uuid yet, skip starting WsService")
            return
        }

        val svcIntent = Intent(context, WsService::class.java)
        // A failed start request is logged and swallowed, so the broadcast still finishes
        // normally.
        try {
            context.startForegroundService(svcIntent)
            logger.warn("BootReceiver", "WsService start requested (uuid=$uuid)")
        } catch (e: Exception) {
            logger.error("BootReceiver", "Failed to start WsService: ${e.message}", e)
        }
    }
}
