/*
 * Models an upload outcome: either success carrying the photo UUID and a message, or an error
 * message.
 */
package com.ralvirix.app.crypto

/**
 * Результат загрузки фото.
 */
sealed class PhotoUploadResult {
    data class Success(val photoUuid: String, val message: String) : PhotoUploadResult()
    data class Error(val message: String) : PhotoUploadResult()
}
