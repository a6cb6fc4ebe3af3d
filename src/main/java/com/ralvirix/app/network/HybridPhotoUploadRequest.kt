package com.ralvirix.app.network

/**
 * A request to the photo endpoints: AES-GCM nonce(12)||ciphertext of the JSON payload, and the
 * AES key wrapped with RSA/ECB/PKCS1Padding under the server key, both Base64.
 */
data class HybridPhotoUploadRequest(
    val deviceUuid: String,
    val encryptedRequestDataB64: String,
    val aesKeyEncryptedB64: String
)

/**
 * The answer of the photo endpoints, encrypted the same way under the device's key.
 */
data class HybridPhotoUploadResponse(
    val encryptedResponseDataB64: String,
    val aesKeyEncryptedB64: String
)
