package com.ralvirix.app.core

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject

/**
 * Describes this device with the fields a PhotoRecord keeps; unknown values are "undefined".
 */
class DeviceInfoExtractor(private val context: Context) {

    fun getDeviceInfo(): JsonObject = JsonObject().apply {
        addProperty("deviceModel", Build.MODEL ?: UNDEFINED)
        addProperty("deviceManufacturer", Build.MANUFACTURER ?: UNDEFINED)
        addProperty("androidVersion", Build.VERSION.RELEASE ?: UNDEFINED)
        addProperty("androidApiLevel", Build.VERSION.SDK_INT)
        addProperty("buildFingerprint", Build.FINGERPRINT ?: UNDEFINED)
        addProperty("securityPatchDate", Build.VERSION.SECURITY_PATCH ?: UNDEFINED)
        addProperty("kernelVersion", System.getProperty("os.version") ?: UNDEFINED)
    }

    companion object {
        private const val UNDEFINED = "undefined"
    }
}
