package com.ralvirix.app.core

import java.io.File
import java.security.MessageDigest

/**
 * SHA256Calculator - Вычисление хешей файлов
 * Обеспечивает проверку целостности файлов
 */
class SHA256Calculator {
    
    /**
     * Failures are logged before being rethrown, so the log holds the cause even if a caller
     * swallows the exception.
     */
    private val logger = Logger.getInstance()
    
    companion object {
        const val BLOCK_SIZE = 4096  // Размер блока для чтения
    }
    
    /**
     * Вычислить SHA-256 хеш файла
     * @param file Файл для вычисления хеша
     * @return Hex строка SHA-256 хеша
     */
    fun calculateSHA256(file: File): String {
        return try {
            logger.debug("SHA256", "Вычисление хеша для: ${file.name}")
            
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BLOCK_SIZE)
            
            file.inputStream().use { fis ->
                var bytesRead: Int
                // read returns -1 only at end of file, and the last block can be partial, so only
                // bytesRead bytes are hashed.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            
            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
            // 64-character string.
            val hexString = hashBytes.joinToString("") { "%02x".format(it) }
            
            logger.debug("SHA256", "✓ Хеш: ${hexString.take(16)}...")
            hexString
            
        } catch (e: Exception) {
            logger.error("SHA256", "Ошибка при вычислении хеша: ${e.message}")
            throw RuntimeException("SHA256 failed for ${file.absolutePath}", e)
        }
    }
    
    /**
     * Проверить целостность файла
     * @param file Файл для проверки
     * @param expectedHash Ожидаемый SHA-256 хеш
     * @return true если хеши совпадают, false иначе
     */
    fun verifyIntegrity(file: File, expectedHash: String): Boolean {
        return try {
            val actualHash = calculateSHA256(file)
            // The comparison is exact and case-sensitive, so an uppercase expected hash never
            // matches.
            actualHash == expectedHash
        } catch (e: Exception) {
            // A missing or unreadable file counts as a mismatch instead of throwing.
            false
        }
    }
}
