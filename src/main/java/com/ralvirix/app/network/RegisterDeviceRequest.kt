package com.ralvirix.app.network

import com.google.gson.annotations.SerializedName

/**
 * Запрос на регистрацию устройства
 */
data class RegisterDeviceRequest(
    @SerializedName("uuid")
    val uuid: String,

    @SerializedName("device_secret")
    val deviceSecret: String,

    @SerializedName("rsa_public_key")
    val publicKey: String,

    @SerializedName("device_name")
    val deviceName: String,

    @SerializedName("device_model")
    val deviceModel: String,

    @SerializedName("build_fingerprint")
    val buildFingerprint: String,

    @SerializedName("kernel_version")
    val kernelVersion: String,

    @SerializedName("os_version")
    val osVersion: String,

    @SerializedName("api_level")
    val apiLevel: Int
)
