/*
 * Keeps the device UUID and a server public key PEM in an encrypted shared-preferences file.
 * Preference names are encrypted with AES256-SIV and values with AES256-GCM, under a keystore-held
 * master key. At construction the file is opened with alias v1, then with v2, and only if both
 * fail is crypto state reset and v2 opened again. Every accessor catches exceptions and logs them,
 * so a failed read returns null and a failed write does nothing.
 */
package com.ralvirix.app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class CcamPreferences(context: Context) {

    private val logger = Logger.getInstance()
    private val appContext = context.applicationContext

    /**
     * Built eagerly, so the fallback and any reset run when the object is constructed.
     */
    private val encryptedSharedPreferences: SharedPreferences = createPrefsWithFallback()

    private fun createPrefsWithFallback(): SharedPreferences {
        // v1 is retried on every construction. Once an earlier fallback has moved the file to v2,
        // v1 fails but v2 opens it, and the reset below is not run again.
        return try {
            // 1) Try current/old alias first
            createPrefsWithAlias(MASTER_KEY_ALIAS_V1)
        } catch (e: Exception) {
            // The reset below is reached only when both aliases fail; the message logged is from
            // the v1 failure.
            try { return createPrefsWithAlias(MASTER_KEY_ALIAS_V2) } catch (_: Exception) {}
            // 2) Security hard-fail guard: never keep half-valid crypto state
            logger.error("CcamPreferences", "Prefs open failed (v1), resetting and switching alias: ${e.message}", e)
            // If the v2 open after this reset throws too, that exception is not caught and escapes
            // the constructor.
            CryptoStateReset.resetAndForceReregister(appContext)

            // 3) Fallback to new alias
            createPrefsWithAlias(MASTER_KEY_ALIAS_V2)
        }
    }

    private fun createPrefsWithAlias(alias: String): SharedPreferences {
        // Each alias selects a different master key, so the file opens only under the key that
        // wrote its keysets.
        val masterKey = MasterKey.Builder(appContext, alias)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveDeviceUuid(uuid: String) {
        try {
            // apply writes asynchronously, so the catch covers only errors raised while editing or
            // encrypting here.
            encryptedSharedPreferences.edit()
                .putString(KEY_DEVICE_UUID, uuid)
                .apply()
            logger.info("CcamPreferences", "Device UUID saved: $uuid")
        } catch (e: Exception) {
            logger.error("CcamPreferences", "Save device uuid failed: ${e.message}", e)
        }
    }

    fun getDeviceUuid(): String? {
        return try {
            encryptedSharedPreferences.getString(KEY_DEVICE_UUID, null)
        } catch (e: Exception) {
            logger.error("CcamPreferences", "Get device uuid failed: ${e.message}", e)
            null
        }
    }

    /**
     * A read error also counts as absent, since getDeviceUuid returns null on failure.
     */
    fun hasDeviceUuid(): Boolean = getDeviceUuid() != null

    fun saveServerPublicKeyPem(keyPem: String) {
        try {
            encryptedSharedPreferences.edit()
                .putString(KEY_SERVER_PUBLIC_KEY, keyPem)
                .apply()
            logger.info("CcamPreferences", "Server public key saved")
        } catch (e: Exception) {
            logger.error("CcamPreferences", "Save server public key failed: ${e.message}", e)
        }
    }

    fun getServerPublicKeyPem(): String? {
        return try {
            encryptedSharedPreferences.getString(KEY_SERVER_PUBLIC_KEY, null)
        } catch (e: Exception) {
            logger.error("CcamPreferences", "Get server public key failed: ${e.message}", e)
            null
        }
    }

    fun hasServerPublicKeyPem(): Boolean = getServerPublicKeyPem() != null

    fun clearAll() {
        try {
            // Removes both stored entries, after which hasDeviceUuid and hasServerPublicKeyPem
            // return false.
            encryptedSharedPreferences.edit().clear().apply()
            logger.warn("CcamPreferences", "Preferences cleared")
        } catch (e: Exception) {
            logger.error("CcamPreferences", "Clear failed: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Both aliases use this one file name, so v2 opens the same file that v1 used.
         */
        private const val PREFS_NAME = "ccampreferences"
        private const val MASTER_KEY_ALIAS_V1 = "ccam_master_key_v1"
        private const val MASTER_KEY_ALIAS_V2 = "ccam_master_key_v2"

        private const val KEY_DEVICE_UUID = "ccamdeviceuuid"
        private const val KEY_SERVER_PUBLIC_KEY = "ccamserverpublickeypem"
    }
}
