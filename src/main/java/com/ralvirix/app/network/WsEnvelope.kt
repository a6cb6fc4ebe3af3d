package com.ralvirix.app.network

data class WsEnvelope(
    val v: Int = 1,
    val msgType: String,
    val subType: String,
    val fromUuid: String,
    val toUuid: String,
    val clientTsMs: Long,
    val requestUuid: String,
    val sessionId: String? = null,
    val encryptedRequestDataB64: String? = null,
    val aesKeyEncryptedB64: String? = null,
)
