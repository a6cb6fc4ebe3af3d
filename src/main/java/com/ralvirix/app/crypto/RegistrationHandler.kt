package com.ralvirix.app.crypto

import android.content.Context
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.DeviceInfoExtractor
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.RegistrationClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Координатор регистрации устройства на сервере.
 * 
 * Поток:
 * 1. Если ключей нет → сгенерировать ключи (CcamKeyManager.generateKeyPair())
 * 2. Зарегистрировать устройство через RegistrationClient
 * 3. Проверить, что device_uuid и серверный публичный ключ сохранены локально
 */
class RegistrationHandler(context: Context) {
    
    /**
     * Keeps only the application context, so a passed Activity is not held by this object.
     */
    private val appContext = context.applicationContext
    private val logger = Logger.getInstance()
    private val keyManager = CcamKeyManager()
    private val prefs = CcamPreferences(appContext)
    
    /**
     * Результат регистрации устройства.
     */
    sealed class RegistrationResult {
        data class Success(val uuid: String, val message: String) : RegistrationResult()
        data class Error(val message: String) : RegistrationResult()
    }
    
    /**
     * Проверяет, зарегистрировано ли устройство.
     * 
     * @return true если есть ключи, device_uuid и серверный публичный ключ
     */
    fun isDeviceRegistered(): Boolean {
        // All three must be present; a key pair alone does not count as registered.
        return keyManager.hasKeyPair() && 
               prefs.hasDeviceUuid() && 
               prefs.hasServerPublicKeyPem()
    }
    
    /**
     * Возвращает сохранённый device_uuid или null.
     */
    fun getStoredUuid(): String? {
        return prefs.getDeviceUuid()
    }
    
    /**
     * Возвращает серверный публичный ключ (PEM) или null.
     */
    fun getServerPublicKeyPem(): String? {
        return prefs.getServerPublicKeyPem()
    }
    
    /**
     * Регистрирует устройство на сервере.
     * 
     * Шаги:
     * 1. Проверяет существование RSA keypair (генерирует если нет)
     * 2. Регистрирует устройство через RegistrationClient
     * 3. Проверяет, что device_uuid и серверный ключ сохранились
     * 4. Логирует результат
     * 
     * @return RegistrationResult (Success или Error)
     */
    suspend fun registerDevice(): RegistrationResult = withContext(Dispatchers.IO) {
        try {
            logger.info("RegistrationHandler", "🚀 Начинаю регистрацию устройства...")
            
            // Шаг 1: Убедимся что ключи существуют
            if (!keyManager.hasKeyPair()) {
                // Runs only when no key pair exists; an existing pair is reused when registering
                // again.
                val keyPairGenerated = keyManager.generateKeyPair()
                if (!keyPairGenerated) {
                    return@withContext RegistrationResult.Error("Не удалось сгенерировать RSA keypair")
                }
            }
            
            // Шаг 2: Создавать RegistrationClient и DeviceInfoExtractor
            val registrationClient = RegistrationClient(appContext)
            val deviceInfoExtractor = DeviceInfoExtractor(appContext)
            
            // Шаг 3: Вызываем registerDevice() из RegistrationClient
            val (registeredUuid) = registrationClient.registerDevice(keyManager, deviceInfoExtractor)
            
            // Шаг 4: Проверяем что данные сохранились
            if (prefs.hasDeviceUuid() && prefs.hasServerPublicKeyPem()) {
                // Success is judged by what ended up in prefs, not by the client call returning.
                logger.info(
                    "RegistrationHandler",
                    "✅ РЕГИСТРАЦИЯ УСПЕШНА! uuid=$registeredUuid"
                )
                return@withContext RegistrationResult.Success(
                    uuid = registeredUuid,
                    message = "Device registered successfully"
                )
            } else {
                // Reached when the client call returned without throwing but the uuid or server
                // key is missing from prefs.
                return@withContext RegistrationResult.Error(
                    "Регистрация прошла, но credentials не сохранились локально"
                )
            }
            
        } catch (e: Exception) {
            logger.error("RegistrationHandler", "❌ Ошибка регистрации: ${e.message}", e)
            // Any exception, from key generation or the client, becomes an Error; a null message
            // falls back to "Unknown error".
            return@withContext RegistrationResult.Error(e.message ?: "Unknown error")
        }
    }
    
    /**
     * Очищает сохранённые данные регистрации.
     */
    fun clearRegistration() {
        // Only preferences are cleared; the key pair stays, so the next registerDevice reuses it.
        prefs.clearAll()
    }
}
