/*
 * Models a photo verification outcome as one of five cases: authentic with a single row, not
 * authentic, signature mismatch, a list of colliding rows, or an error message.
 */
package com.ralvirix.app.crypto

/**
 * Результат верификации фото.
 */
sealed class PhotoVerifyResult {
    data class Authentic(val row: String) : PhotoVerifyResult()
    data object NotAuthentic : PhotoVerifyResult()
    data object SignatureMismatch : PhotoVerifyResult() // подпись не совпала
    data class CollisionFound(val rows: List<String>) : PhotoVerifyResult()
    data class Error(val message: String) : PhotoVerifyResult()
}
