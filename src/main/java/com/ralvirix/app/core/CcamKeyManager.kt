package com.ralvirix.app.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Calendar
import javax.crypto.Cipher

/**
 * CcamKeyManager — управление RSA ключами в Android Keystore
 *
 * Функции:
 * 1. Генерация RSA 2048 пары ключей
 * 2. Экспорт публичного ключа в формате PEM
 * 3. Подпись данных (SHA256withRSA)
 * 4. Проверка подписи
 * 5. Расшифровка payload (RSA/ECB/PKCS1Padding)
 * 6. Хранение в Keystore
 */
class CcamKeyManager {

    private val logger = Logger.getInstance()

    companion object {
        private const val KEY_ALIAS = "ccam_rsa_key"
        private const val KEY_SIZE = 2048 // RSA 2048 бит
    }

    /**
     * AndroidKeyStore must be load()-ed before any lookup. A failure here is not caught, so it
     * escapes the constructor.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }

    /**
     * Проверить наличие ключей в Keystore
     */
    fun hasKeyPair(): Boolean {
        // Any keystore error is reported as false, so callers cannot tell "no key" from "keystore
        // unreadable".
        return try {
            val contains = keyStore.containsAlias(KEY_ALIAS)
            if (contains) {
                logger.info("CcamKeyManager", "✅ Ключевая пара найдена в Keystore")
            } else {
                logger.info("CcamKeyManager", "❌ Ключевая пара НЕ найдена в Keystore")
            }
            contains
        } catch (e: Exception) {
            logger.error("CcamKeyManager", "Ошибка проверки Keystore: ${e.message}")
            false
        }
    }

    /**
     * Сгенерировать новую RSA 2048 пару ключей
     * 
     * @return true если успешно, false если ошибка
     */
    fun generateKeyPair(): Boolean {
        return try {
            logger.info("CcamKeyManager", "🔐 Генерирую RSA 2048 ключевую пару...")

            // One entry serves all four purposes, so signing and decryption both use the private
            // key under KEY_ALIAS.
            val keyGenSpec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setKeySize(KEY_SIZE)
                // Keystore keys refuse any padding or digest not listed here. SHA256withRSA needs
                // SIGNATURE_PADDING_RSA_PKCS1 with DIGEST_SHA256, and RSA/ECB/PKCS1Padding needs
                // ENCRYPTION_PADDING_RSA_PKCS1.
                setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                setDigests(KeyProperties.DIGEST_SHA256)
                // Сертификат действует 10 лет с момента генерации
                val calendar = Calendar.getInstance()
                // getTime() returns a new Date, so startDate keeps the current time after add()
                // moves the calendar 10 years on.
                val startDate = calendar.time
                calendar.add(Calendar.YEAR, 10)
                val endDate = calendar.time
                setCertificateNotBefore(startDate)
                setCertificateNotAfter(endDate)
                // ❗ Ключ генерируется в Keystore, может использоваться даже если устройство заблокировано
                setUnlockedDeviceRequired(false)
            }.build()

            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
            )

            keyPairGenerator.initialize(keyGenSpec)
            val keyPair = keyPairGenerator.generateKeyPair()

            logger.info("CcamKeyManager", "✅ RSA ключевая пара создана!")
            logger.info("CcamKeyManager", "   - Public Key: ${keyPair.public.algorithm}")
            logger.info("CcamKeyManager", "   - Private Key: ${keyPair.private.algorithm}")
            logger.info("CcamKeyManager", "   - Keystore: AndroidKeyStore")

            true

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка генерации ключей: ${e.message}", e)
            false
        }
    }

    /**
     * Получить публичный ключ из Keystore
     * 
     * @return PublicKey или null если ключ не найден
     */
    fun getPublicKey(): PublicKey? {
        return try {
            // The public key is read from the certificate stored with the pair. A missing alias
            // gives a null certificate and so a null key.
            val entry = keyStore.getCertificate(KEY_ALIAS)
            val publicKey = entry?.publicKey
            
            if (publicKey != null) {
                logger.debug("CcamKeyManager", "✅ Public Key получен из Keystore")
            } else {
                logger.error("CcamKeyManager", "❌ Public Key НЕ найден в Keystore!")
            }
            
            publicKey
        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка при получении Public Key: ${e.message}")
            null
        }
    }

    /**
     * Получить публичный ключ в формате PEM
     * 
     * Формат PEM:
     * -----BEGIN PUBLIC KEY-----
     * <base64>
     * -----END PUBLIC KEY-----
     * 
     * @return String в формате PEM
     */
    fun getPublicKeyPEM(): String? {
        return try {
            // return inside run exits getPublicKeyPEM itself, not just the lambda.
            val publicKey = getPublicKey() ?: run {
                logger.error("CcamKeyManager", "❌ getPublicKey() вернула null")
                return null
            }

            // Стандартный Base64 с NO_WRAP: переносы строк добавляются ниже вручную
            val encoded = Base64.encodeToString(
                publicKey.encoded,
                Base64.NO_WRAP  // ❗ Обязательно! Убирает \n в Base64
            )

            // Форматируем как PEM, разбивая по 64 символа (стандартный формат PEM)
            val pem = "-----BEGIN PUBLIC KEY-----\n" +
                encoded.chunked(64).joinToString("\n") +
                "\n-----END PUBLIC KEY-----"

            logger.debug("CcamKeyManager", "✅ Public Key PEM сгенерирован (${pem.length} chars)")
            pem

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка конвертации в PEM: ${e.message}", e)
            null
        }
    }

    /**
     * Получить приватный ключ из Keystore
     * Используется для подписи и расшифровки
     * 
     * @return PrivateKey или null если ключ не найден
     */
    fun getPrivateKey(): PrivateKey? {
        return try {
            // AndroidKeyStore takes no password here. The returned key is only a handle for
            // Keystore-backed Signature and Cipher; its material cannot be exported.
            val key = keyStore.getKey(KEY_ALIAS, null)
            val privateKey = key as? PrivateKey
            
            if (privateKey != null) {
                logger.debug("CcamKeyManager", "✅ Private Key получен")
            } else {
                logger.error("CcamKeyManager", "❌ Private Key НЕ найден!")
            }
            
            privateKey
        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка при получении Private Key: ${e.message}")
            null
        }
    }

    /**
     * Удалить ключевую пару из Keystore
     */
    fun deleteKeyPair(): Boolean {
        return try {
            // false means both "nothing to delete" and "delete failed".
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS)
                logger.warn("CcamKeyManager", "⚠️ Ключи удалены из Keystore")
                true
            } else {
                logger.info("CcamKeyManager", "ℹ️ Ключи не найдены - удалять нечего")
                false
            }
        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка удаления ключей: ${e.message}")
            false
        }
    }

    /**
     * Подписать DATA используя SHA256withRSA
     * 
     * @param fileBytes Содержимое файла
     * @return String (base64) подписи или null если ошибка
     */
    fun signFileData(fileBytes: ByteArray): String? {
        return try {
            val privateKey = getPrivateKey() ?: run {
                logger.error("CcamKeyManager", "❌ Private Key не найден для подписи")
                return null
            }

            logger.info("CcamKeyManager", "🔐 Подписываю файл (${fileBytes.size} байт) с SHA256withRSA...")

            // A 2048-bit key always yields a 256-byte signature, which is 344 Base64 chars. Only
            // the first 16 chars are logged.
            val signature = Signature.getInstance("SHA256withRSA").apply {
                initSign(privateKey)
                update(fileBytes)
            }.sign()

            // Конвертируем в base64
            val signatureBase64 = Base64.encodeToString(
                signature,
                Base64.NO_WRAP
            )

            logger.debug("CcamKeyManager", "✅ Подпись создана (base64): ${signatureBase64.take(16)}...")
            signatureBase64

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка при подписи: ${e.message}")
            null
        }
    }

    /**
     * Подписать ХЕШ используя SHA256withRSA
     * 
     * @param hashBytes Хеш файла (32 байта для SHA-256)
     * @return String (base64) подписи или null если ошибка
     */
    fun signHash(hashBytes: ByteArray): String? {
        return try {
            val privateKey = getPrivateKey() ?: run {
                logger.error("CcamKeyManager", "❌ Private Key не найден для подписи")
                return null
            }

            logger.info("CcamKeyManager", "🔐 Подписываю SHA256 хеш (${hashBytes.size} байт) с SHA256withRSA...")

            // SHA256withRSA hashes its input again. The signature is over SHA-256(hashBytes), so
            // it verifies with hashBytes as the data, not with the original file.
            val signature = Signature.getInstance("SHA256withRSA").apply {
                initSign(privateKey)
                update(hashBytes)  // Подписываем ХЕШ, а не файл!
            }.sign()

            // Конвертируем в base64
            val signatureBase64 = Base64.encodeToString(
                signature,
                Base64.NO_WRAP
            )

            logger.debug("CcamKeyManager", "✅ Подпись хеша создана (base64): ${signatureBase64.take(16)}...")
            signatureBase64

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка при подписи хеша: ${e.message}")
            null
        }
    }

    /**
     * Проверить подпись используя публичный ключ из Keystore
     * 
     * @param data Подписанные данные
     * @param signature Подпись в base64, как её дают signFileData и signHash
     * @return true если подпись верна
     */
    fun verifySignature(data: ByteArray, signature: String): Boolean {
        return try {
            val publicKey = getPublicKey() ?: run {
                logger.error("CcamKeyManager", "❌ Public Key не найден для проверки")
                return false
            }

            // Декодируем подпись из base64
            val signatureBytes = Base64.decode(signature, Base64.NO_WRAP)

            val signer = Signature.getInstance("SHA256withRSA").apply {
                initVerify(publicKey)
                update(data)
            }

            // An RSA signature of the wrong length throws instead of returning false. The catch
            // below turns that into false as well.
            val isValid = signer.verify(signatureBytes)

            if (isValid) {
                logger.debug("CcamKeyManager", "✅ Подпись верна")
            } else {
                logger.warn("CcamKeyManager", "❌ Подпись неверна")
            }

            isValid

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка при проверке подписи: ${e.message}")
            false
        }
    }

    /**
     * Расшифровать payload используя приватный ключ
     * 
     * @param encryptedPayload Зашифрованные данные в base64
     * @return Расшифрованная строка на успех, null при ошибке
     */
    fun decryptPayload(encryptedPayload: String): String? {
        return try {
            logger.info("CcamKeyManager", "🔐 Начинаю расшифровку payload...")
            
            val privateKey = getPrivateKey() ?: run {
                logger.error("CcamKeyManager", "❌ Private Key не найден для расшифровки")
                return null
            }

            // Декодируем из base64
            val encryptedData = Base64.decode(encryptedPayload, Base64.NO_WRAP)
            logger.debug("CcamKeyManager", "📦 Base64 декодирован: ${encryptedData.size} bytes")

            // Расшифровываем используя RSA
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            
            val decryptedData = cipher.doFinal(encryptedData)
            // Bytes that are not valid UTF-8 are replaced, not rejected, so a successful return
            // does not prove the text is well-formed.
            val decryptedJson = String(decryptedData, Charsets.UTF_8)

            logger.info("CcamKeyManager", "✅ Payload расшифрован успешно")
            logger.debug("CcamKeyManager", "📄 Расшифрованные данные: ${decryptedJson.length} chars")
            
            decryptedJson

        } catch (e: Exception) {
            logger.error("CcamKeyManager", "❌ Ошибка расшифровки payload: ${e.message}", e)
            null
        }
    }
}
