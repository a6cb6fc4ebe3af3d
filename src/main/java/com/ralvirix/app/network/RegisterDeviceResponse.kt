package com.ralvirix.app.network

import com.google.gson.annotations.SerializedName

/**
 * Ответ на запрос регистрации устройства
 */
data class RegisterDeviceResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("uuid")
    val uuid: String,

    @SerializedName("message")
    val message: String
)
