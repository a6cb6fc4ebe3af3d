/*
 * Registers the device with a backend over HTTP and returns the UUID and server public key that
 * the backend assigns. registerDevice drives every step in a fixed order. It builds a JSON body
 * holding device info and the client public key, signs it, and posts it through Retrofit. It then
 * unwraps the hybrid-encrypted reply (an RSA-wrapped AES key plus an AES-GCM payload) and checks
 * the RSA signature carried in that payload. Finally it stores the UUID and key in
 * CcamPreferences. Every failure ends as a thrown exception, and the only state shared between
 * calls is the Retrofit service built when the client is constructed.
 */
package com.ralvirix.app.core

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Клиент для регистрации устройства на Backend.
 * 
 * Флоу:
 * 1. POST /api/v1/register с подписанным registration_data
 * 2. Client расшифровывает ответ → device_uuid + server_public_key_pem
 * 3. Верифицирует подпись сервера
 * 4. Сохраняет данные в EncryptedSharedPreferences
 */
class RegistrationClient(
    private val context: Context,
    private val baseUrl: String = System.getProperty("ccam.backend.url", "http://203.0.113.10:8000") // Можно переопределить
) {
    
    private val logger = Logger.getInstance()
    private val gson = Gson()
    
    // Retrofit для REST API
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    /**
     * The Retrofit proxy is created once, when the client is constructed, and every call to
     * sendRegistrationRequest reuses it.
     */
    private val service = retrofit.create(RegistrationService::class.java)
    
    /**
     * API интерфейс для регистрации
     */
    interface RegistrationService {
        // The leading slash makes Retrofit resolve this path from the host root, so any path
        // segment in baseUrl is dropped.
        @POST("/api/v1/register")
        fun register(@Body request: RegistrationRequest): Call<RegistrationResponse>
    }
    
    /**
     * Структура запроса:
     * {
     *   "registration_data": "{ device_info: {...}, client_public_key_pem: "..." }",
     *   "client_signature": "Base64 подпись Device'а"
     * }
     */
    data class RegistrationRequest(
        val registration_data: String,  // JSON с device_info + public key
        val client_signature: String    // Подпись этого JSON Device'ом
    )
    
    /**
     * Структура ответа от Backend:
     * {
     *   "encrypted_response_data": "IV + encrypted payload + tag" (Base64),
     *   "aes_key_encrypted": "AES ключ зашифрованный нашим Public Key" (Base64)
     * }
     */
    data class RegistrationResponse(
        val encrypted_response_data: String,  // IV(12) + ciphertext + tag(16)
        val aes_key_encrypted: String         // AES ключ зашифрованный
    )
    
    /**
     * Проводит полную регистрацию устройства.
     * 
     * Использует Hybrid Encryption:
     * 1. Собирает device_info и публичный ключ
     * 2. Подписывает это своим Private Key
     * 3. Отправляет на Backend
     * 4. Расшифровывает ответ (AES ключ → RSA расшифровка, Payload → AES расшифровка)
     * 5. Верифицирует server_signature
     * 6. Сохраняет device_uuid в EncryptedSharedPreferences
     * 
     * @param keyManager CcamKeyManager с установленным ключом
     * @return пара (device_uuid, server_public_key_pem)
     * @throws Exception если что-то пошло не так
     */
    suspend fun registerDevice(keyManager: CcamKeyManager, deviceInfoExtractor: DeviceInfoExtractor): Pair<String, String> {
        logger.info("RegistrationClient", "🔐 Начинаю регистрацию устройства...")
        
        /**
         * The outer try only logs and rethrows. No step is retried here, and the exception the
         * caller sees is the one that ended the flow.
         */
        try {
            // ============================================
            // STEP 1: Собираем registration_data
            // ============================================
            
            logger.info("RegistrationClient", "STEP 1: Собираю registration_data...")
            
            val registrationData = buildRegistrationData(keyManager, deviceInfoExtractor)
            // This exact string is both signed and sent, so it must not be serialized again
            // between signing and sending, or the server would check different bytes.
            val registrationDataJson = gson.toJson(registrationData)
            
            // Only the first 200 characters are logged, to keep the debug line short.
            logger.debug("RegistrationClient", "registration_data JSON: ${registrationDataJson.take(200)}...")
            
            // ============================================
            // STEP 2: Подписываем registration_data
            // ============================================
            
            logger.info("RegistrationClient", "STEP 2: Подписываю registration_data...")
            
            // The signature is computed over the SHA-256 digest of the UTF-8 JSON, not over the
            // JSON text itself (see signRegistrationData).
            val clientSignature = signRegistrationData(keyManager, registrationDataJson)
            
            logger.debug("RegistrationClient", "client_signature: ${clientSignature.take(32)}...")
            
            // ============================================
            // STEP 3: Отправляем на Backend
            // ============================================
            
            logger.info("RegistrationClient", "STEP 3: Отправляю POST /api/v1/register...")
            
            val request = RegistrationRequest(
                registration_data = registrationDataJson,
                client_signature = clientSignature
            )
            
            // This suspends until Retrofit's callback fires. A non-2xx status or an empty body
            // reaches here as an exception.
            val response = sendRegistrationRequest(request)
            
            logger.info("RegistrationClient", "✅ Получен ответ от Backend")
            
            // ============================================
            // STEP 4: Расшифруем ответ от Backend
            // ============================================
            
            logger.info("RegistrationClient", "STEP 4: Расшифровываю payload...")
            
            // The returned plaintext is expected to be a JSON object with device_uuid,
            // server_public_key_pem and payload_signature.
            val decryptedPayload = decryptBackendResponse(keyManager, response)
            
            logger.debug("RegistrationClient", "decryptedPayload: ${decryptedPayload.take(100)}...")
            
            // ============================================
            // STEP 5: Верифицируем server_signature
            // ============================================
            
            logger.info("RegistrationClient", "STEP 5: Верифицирую signature...")
            
            // Malformed JSON makes Gson throw here, and the outer catch logs that error.
            val payloadJson = gson.fromJson(decryptedPayload, JsonObject::class.java)
            
            // A missing field gives null and then the explicit exception. A field that holds JSON
            // null makes Gson's asString throw instead.
            val deviceUuid = payloadJson.get("device_uuid")?.asString 
                ?: throw Exception("device_uuid отсутствует в ответе")
            
            val serverPublicKeyPEM = payloadJson.get("server_public_key_pem")?.asString
                ?: throw Exception("server_public_key_pem отсутствует в ответе")
            
            val payloadSignature = payloadJson.get("payload_signature")?.asString
                ?: throw Exception("payload_signature отсутствует в ответе")
            
            // Подписанное сообщение: device_uuid + "|" + server_public_key_pem
            val messageForVerification = "$deviceUuid|$serverPublicKeyPEM"
            
            // Верифицируем signature
            val isValid = verifyServerSignature(messageForVerification, payloadSignature, serverPublicKeyPEM)
            // The signed message is the two values joined by a pipe: for a UUID "u1" and a key "K"
            // it is "u1|K". The server must have signed exactly that string.
            if (!isValid) {
                throw Exception("❌ Server signature verification FAILED!")
            }
            
            logger.info("RegistrationClient", "✅ Server signature верна!")
            
            // ============================================
            // STEP 6: Сохраняем в EncryptedSharedPreferences
            // ============================================

            logger.info("RegistrationClient", "STEP 6: Сохраняю в EncryptedSharedPreferences...")

            // Saving runs only after the signature check passes, so a reply that fails
            // verification is never stored.
            try {
                val prefs = CcamPreferences(context)
                prefs.saveDeviceUuid(deviceUuid)
                prefs.saveServerPublicKeyPem(serverPublicKeyPEM)
            } catch (prefsError: Exception) {
                // Prefs или KeyStore сломались — сбрасываем и повторяем
                logger.error("RegistrationClient", "⚠️ Prefs/Keystore сломались при сохранении, делаю reset: ${prefsError.message}", prefsError)
                // After the reset, the save is attempted once more. If that second attempt throws,
                // the exception escapes to the outer catch and registration fails.
                CryptoStateReset.resetAndForceReregister(context)
                // Повторяем сохранение после reset
                val prefs = CcamPreferences(context)
                prefs.saveDeviceUuid(deviceUuid)
                prefs.saveServerPublicKeyPem(serverPublicKeyPEM)
            }
            
            logger.info("RegistrationClient", "✅ РЕГИСТРАЦИЯ УСПЕШНА!")
            logger.info("RegistrationClient", "   device_uuid: $deviceUuid")

            // The returned pair matches what was just saved: the first element is the UUID and the
            // second is the PEM.
            return Pair(deviceUuid, serverPublicKeyPEM)
        } catch (e: Exception) {
            // CancellationException is also an Exception, so coroutine cancellation is logged here
            // as an error before it is rethrown.
            logger.error("RegistrationClient", "❌ Ошибка регистрации: ${e.message}", e)
            throw e
        }
    }
    
    /**
     * Шаг 1: Собирает registration_data для отправки.
     */
    private fun buildRegistrationData(keyManager: CcamKeyManager, deviceInfoExtractor: DeviceInfoExtractor): JsonObject {
        // The result has two members: device_info holds whatever JSON getDeviceInfo returns, and
        // client_public_key_pem holds the key as a string.
        val registrationData = JsonObject()
        
        // Добавляем device_info
        val deviceInfo = deviceInfoExtractor.getDeviceInfo()
        registrationData.add("device_info", deviceInfo)
        
        // Добавляем public key клиента
        val publicKeyPEM = keyManager.getPublicKeyPEM()
            ?: throw Exception("Не удалось получить Public Key")
        // The server gets the PEM string as provided, so it can check client_signature against
        // this same key.
        registrationData.addProperty("client_public_key_pem", publicKeyPEM)
        
        return registrationData
    }
    
    /**
     * Шаг 2: Подписывает registration_data своим Private Key.
     * 
     * Формат: registration_data_bytes → SHA256 → sign(hash)
     */
    private fun signRegistrationData(keyManager: CcamKeyManager, registrationDataJson: String): String {
        // The JSON is encoded as UTF-8 so that the hashed bytes match the bytes Gson and Retrofit
        // send.
        val dataBytes = registrationDataJson.toByteArray(Charsets.UTF_8)
        
        // Хэшируем
        val hashHex = CcamCrypto.sha256(dataBytes)
        // The hash arrives as a hex string and is parsed two characters at a time. For example,
        // "a3" becomes 0xA3 (byte -93), so 64 hex characters give 32 raw bytes.
        val hashBytes = hashHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        
        // Подписываем hash
        return keyManager.signHash(hashBytes) 
            ?: throw Exception("Не удалось подписать registration_data")
    }
    
    /**
     * Шаг 3: Отправляет registration request на Backend.
     */
    private suspend fun sendRegistrationRequest(request: RegistrationRequest): RegistrationResponse {
        // The Retrofit callback resumes the coroutine exactly once, either with the body or with
        // an exception.
        return suspendCancellableCoroutine { continuation ->
            service.register(request).enqueue(object : Callback<RegistrationResponse> {
                override fun onResponse(
                    call: Call<RegistrationResponse>,
                    response: Response<RegistrationResponse>
                ) {
                    // body() returns the parsed object. If it is null even though the status is
                    // 2xx, the response is reported as an error carrying the HTTP code.
                    if (response.isSuccessful && response.body() != null) {
                        continuation.resume(response.body()!!)
                    } else {
                        continuation.resumeWithException(
                            Exception("Backend вернул ошибку: ${response.code()}")
                        )
                    }
                }
                
                // Network and conversion errors are passed through unchanged, so the caller sees
                // the original Throwable.
                override fun onFailure(call: Call<RegistrationResponse>, t: Throwable) {
                    continuation.resumeWithException(t)
                }
            })
        }
    }
    
    /**
     * Шаг 4: Расшифровывает ответ от Backend.
     * 
     * Используется Hybrid Encryption:
     * 1. Расшифровываем aes_key_encrypted нашим Private Key → AES ключ
     * 2. Расшифровываем encrypted_response_data AES ключом (формат: nonce + ciphertext + tag)
     */
    private fun decryptBackendResponse(keyManager: CcamKeyManager, response: RegistrationResponse): String {
        // Any failure in this method is logged here and then logged again by registerDevice, since
        // both catch and rethrow.
        logger.info("RegistrationClient", "🔐 Расшифровываю Hybrid payload...")
        
        try {
            // STEP 1: Декодируем base64
            val encryptedDataBytes = Base64.decode(response.encrypted_response_data, Base64.NO_WRAP)
            // NO_WRAP decoding still accepts standard Base64. Invalid input throws
            // IllegalArgumentException, which the catch below logs and rethrows.
            val encryptedAesKeyBytes = Base64.decode(response.aes_key_encrypted, Base64.NO_WRAP)
            
            logger.debug("RegistrationClient", "📦 encrypted_response_data: ${encryptedDataBytes.size} bytes")
            logger.debug("RegistrationClient", "📦 aes_key_encrypted: ${encryptedAesKeyBytes.size} bytes")
            
            // STEP 2: Получаем наш Private Key
            val privateKey = keyManager.getPrivateKey()
                ?: throw Exception("Private Key не найден")
            
            // STEP 3: Расшифровываем AES ключ нашим Private Key (RSA PKCS#1 v1.5)
            val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            // The private key from keyManager must pair with the public key sent in
            // registration_data. Otherwise the RSA unwrap fails with a padding error.
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey)
            val aesKeyBytes = rsaCipher.doFinal(encryptedAesKeyBytes)
            
            logger.debug("RegistrationClient", "✅ AES Key расшифрован: ${aesKeyBytes.size} bytes")
            
            // STEP 4: Расшифровываем payload AES ключом (AES-256-GCM)
            // Формат: nonce(12) + ciphertext + tag(16)
            val nonce = encryptedDataBytes.sliceArray(0..11)
            // The first 12 bytes are the nonce, and the rest is the ciphertext with the 16-byte
            // tag at its end. For example, 60 bytes split into a 12-byte nonce and 48 bytes of
            // ciphertext, which decrypt to 32 bytes of plaintext. Input shorter than 12 bytes
            // makes sliceArray throw.
            val ciphertext = encryptedDataBytes.sliceArray(12 until encryptedDataBytes.size)
            
            logger.debug("RegistrationClient", "📦 nonce: ${nonce.size} bytes")
            logger.debug("RegistrationClient", "📦 ciphertext: ${ciphertext.size} bytes")
            
            // Расшифровываем AES-256-GCM
            val decryptedBytes = decryptAES256GCM(ciphertext, aesKeyBytes, nonce)
            // The plaintext is decoded as UTF-8 because registerDevice parses it as JSON text.
            val decryptedData = String(decryptedBytes, Charsets.UTF_8)
            
            logger.info("RegistrationClient", "✅ Payload расшифрован успешно")
            
            return decryptedData
            
        } catch (e: Exception) {
            logger.error("RegistrationClient", "❌ Ошибка расшифровки: ${e.message}", e)
            throw e
        }
    }
    
    /**
     * Вспомогательная функция: расшифровывает AES-256-GCM.
     * Формат: ciphertext (где nonce уже отрезан)
     */
    private fun decryptAES256GCM(ciphertext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
        // GCM checks the tag during doFinal, so a wrong key, nonce or altered byte fails here
        // instead of producing garbage plaintext.
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A tag length of 128 bits matches the 16-byte tag appended to the ciphertext.
            val paramSpec = GCMParameterSpec(128, nonce)
            // The AES key size is taken from the unwrapped bytes as they are, so the AES variant
            // follows their length. A length AES does not support makes init throw.
            val keySpec = SecretKeySpec(key, 0, key.size, "AES")
            
            cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec)
            return cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            // The original exception is replaced by a new one that keeps only its message.
            throw Exception("❌ AES-256-GCM расшифровка ошибка: ${e.message}")
        }
    }
    
    /**
     * Шаг 5: Верифицирует signature Backend'а.
     */
    private fun verifyServerSignature(payload: String, signatureBase64: String, serverPublicKeyPEM: String): Boolean {
        // Every error in parsing or checking returns false, so registerDevice handles a malformed
        // key the same way as a wrong signature.
        return try {
            // Восстанавливаем публичный ключ сервера
            val keyPEM = serverPublicKeyPEM
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            
            // After the PEM markers and all whitespace are removed, only the Base64 body is left.
            // It must decode to an X.509 SubjectPublicKeyInfo structure for an RSA key.
            val keyBytes = Base64.decode(keyPEM, Base64.NO_WRAP)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)
            
            // Конвертер payload в bytes
            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            
            // Хэшируем payload
            val payloadHash = CcamCrypto.sha256(payloadBytes)
            // The same hex-to-bytes parsing as in signRegistrationData turns the 64-character
            // digest into 32 raw bytes.
            val payloadHashBytes = payloadHash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            
            // Конвертируем signature из Base64
            val signatureBytes = Base64.decode(signatureBase64, Base64.NO_WRAP)
            
            // Верифицируем
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            // SHA256withRSA hashes its input again, so the check passes only if the server signed
            // the SHA-256 digest of the message, not the message itself.
            signature.update(payloadHashBytes)
            // verify returns false for a signature that does not match. It throws only for a
            // malformed signature, and the catch below turns that into false as well.
            signature.verify(signatureBytes)
        } catch (e: Exception) {
            logger.error("RegistrationClient", "❌ Ошибка верификации signature: ${e.message}")
            false
        }
    }
}
