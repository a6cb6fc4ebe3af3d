package com.ralvirix.app.core

import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CcamCrypto {
    private val logger = Logger.getInstance()

    /**
     * Вычисляет SHA256 хеш для массива байтов
     */
    fun sha256(data: ByteArray): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte becomes two lowercase hex digits; a negative byte still prints as two,
            // e.g. -1 gives "ff".
            digest.digest(data).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            logger.error("CcamCrypto", "Ошибка SHA256: ${e.message}")
            ""
        }
    }

    /**
     * Вычисляет SHA256 хеш для строки
     */
    fun sha256String(text: String): String {
        return sha256(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Вычисляет HMAC-SHA256 для сообщения и ключа
     * ВАЖНО: secretKey в Base64 — декодируем в байты!
     */
    fun hmacSha256(message: String, secretKey: String): String {
        return try {
            val data = message.toByteArray(Charsets.UTF_8)

            // Декодируем ключ из Base64
            val key = Base64.decode(secretKey, Base64.NO_WRAP)

            val mac = Mac.getInstance("HmacSHA256")
            // An empty decoded key makes SecretKeySpec throw; every failure in this method returns
            // an empty string, so callers must check for it.
            val keySpec = SecretKeySpec(key, 0, key.size, "HmacSHA256")
            mac.init(keySpec)

            val hash = mac.doFinal(data)

            // Возвращаем в Base64
            val result = Base64.encodeToString(hash, Base64.NO_WRAP)

            logger.debug("CcamCrypto", "✓ HMAC вычислен: ${result.take(16)}...")
            result
        } catch (e: Exception) {
            logger.error("CcamCrypto", "Ошибка HMAC-SHA256: ${e.message}")
            ""
        }
    }

    /**
     * Вычисляет HMAC-SHA256 для байтов (возвращает hex-строку)
     */
    fun hmacSha256Bytes(data: ByteArray, secretKey: String): String {
        // Same key handling as hmacSha256, but the 32-byte digest is returned as 64 hex chars
        // instead of 44 Base64 chars.
        return try {
            val key = Base64.decode(secretKey, Base64.NO_WRAP)
            val mac = Mac.getInstance("HmacSHA256")
            val keySpec = SecretKeySpec(key, 0, key.size, "HmacSHA256")
            mac.init(keySpec)
            val hash = mac.doFinal(data)
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            logger.error("CcamCrypto", "Ошибка HMAC-SHA256 (bytes): ${e.message}")
            ""
        }
    }

    /**
     * Кодирует байты в Base64 строку (без переносов)
     */
    fun encodeBase64(data: ByteArray): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Декодирует Base64 строку в байты
     */
    fun decodeBase64(encodedData: String): ByteArray? {
        return try {
            Base64.decode(encodedData, Base64.NO_WRAP)
        } catch (e: Exception) {
            logger.error("CcamCrypto", "Ошибка Base64 декодирования: ${e.message}")
            null
        }
    }

    /**
     * Генерирует случайную строку для nonce (16 байт = 32 hex символа)
     */
    @Throws(IOException::class)
    fun generateNonce(): String {
        val random = SecureRandom()
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Генерирует криптографически безопасную случайную строку
     */
    fun generateSecureRandom(length: Int): String {
        val random = SecureRandom()
        val bytes = ByteArray(length)
        random.nextBytes(bytes)
        // Output is Base64 with padding, e.g. 16 bytes give 24 characters; a negative length
        // throws.
        return encodeBase64(bytes)
    }

    /**
     * Создаёт строку для подписи
     * Формат: "METHOD\nPATH\nTIMESTAMP\nNONCE\nBODY_HASH"
     */
    fun createSigningString(
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        bodyHash: String
    ): String {
        // Fields are joined by single newlines with no escaping, so a verifier must rebuild
        // exactly this string, byte for byte.
        return "$method\n$path\n$timestamp\n$nonce\n$bodyHash"
    }

    /**
     * Проверяет, соответствует ли байтовый массив ожидаемому хешу
     */
    fun verifyHash(data: ByteArray, expectedHash: String): Boolean {
        val actualHash = sha256(data)
        // sha256 emits lowercase hex, so lowercasing expectedHash lets uppercase input match.
        return actualHash == expectedHash.lowercase()
    }
}
