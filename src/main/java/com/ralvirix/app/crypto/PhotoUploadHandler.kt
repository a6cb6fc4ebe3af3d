/*
 * Sends three kinds of signed, encrypted requests to the backend: a photo upload, a check of a
 * local file against stored records, and a lookup of a developer device UUID. Each public method
 * reads the stored device UUID and the pinned server public key PEM, builds a JSON document, signs
 * it with the device key, and wraps it with its signature in a payload. That payload is encrypted
 * under a fresh 32-byte AES-GCM key, and the AES key is encrypted with the server's RSA key.
 * Responses take the mirror path: the returned AES key is unwrapped with the device private key,
 * then the body is decrypted and parsed. All work runs on Dispatchers.IO, and caught exceptions
 * are returned as Error results instead of being thrown.
 */
package com.ralvirix.app.crypto

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.ralvirix.app.core.CcamCrypto
import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.TimeProvider
import com.ralvirix.app.network.HybridPhotoUploadRequest
import com.ralvirix.app.network.RetrofitClient
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fields are shared by all calls, but keys, nonces, timestamps and request UUIDs are made
 * fresh inside each call.
 */
class PhotoUploadHandler(private val context: Context) {

    private val logger = Logger.getInstance()
    /**
     * Supplies the stored device UUID; if it is missing, each public method returns an Error
     * before any network call.
     */
    private val registrationHandler = RegistrationHandler(context)
    private val apiService = RetrofitClient.getApiService(context)

    /**
     * Signs the photo hash and the JSON documents, and supplies the private key that unwraps AES
     * keys carried by responses.
     */
    private val keyManager = CcamKeyManager()
    /**
     * Holds the pinned server public key PEM. It is used both to encrypt request AES keys and to
     * verify the upload acknowledgement signature.
     */
    private val ccamPreferences = CcamPreferences(context)
    /**
     * Timestamps placed into signed JSON come from this provider.
     */
    private val timeProvider: TimeProvider = NtpTimeProvider()

    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    // =========================
    //        UPLOAD PHOTO
    // =========================
    suspend fun uploadPhoto(
        photoUri: Uri,
        containerName: String
    ): PhotoUploadResult = withContext(Dispatchers.IO) {

        // Байты фото затираются в finally
        var photoBytes: ByteArray? = null

        // The finally below runs on every exit, including the early return@withContext paths, so
        // the photo bytes are wiped however the call ends.
        try {
            // -----------------------------
            // 1) UUID
            // -----------------------------
            val deviceUuid = registrationHandler.getStoredUuid()
                ?: return@withContext PhotoUploadResult.Error("UUID not found")

            // -----------------------------
            // 2) Server public key (pin)
            // -----------------------------
            val serverPublicKeyPem = ccamPreferences.getServerPublicKeyPem()
                ?: return@withContext PhotoUploadResult.Error("Server public key not found")

            // -----------------------------
            // 3) Read original bytes (IMPORTANT: as-is file, no exif strip)
            // -----------------------------
            photoBytes = context.contentResolver.openInputStream(photoUri)
                ?.use { it.readBytes() }
                ?: return@withContext PhotoUploadResult.Error("Cannot open input stream: $photoUri")

            // The size is the number of bytes read from the whole stream, the same bytes that are
            // hashed.
            val fileSize = photoBytes.size
            // The signing step below turns this hex into 32 raw bytes by taking pairs of
            // characters. For example, "ff" parses to 255 and toByte wraps it to -1, which is the
            // bit pattern 0xFF. The conversion assumes an even-length hex string with no
            // separators.
            val fileHashHex = CcamCrypto.sha256(photoBytes) // 64 hex

            // -----------------------------
            // 4) photosignature над raw 32 bytes хэша
            // -----------------------------
            val photoSignatureB64 = keyManager.signHash(fileHashHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                ?: return@withContext PhotoUploadResult.Error("Cannot sign photo hash")

            // -----------------------------
            // 5) Build metadataJsonRaw (тот же JSON что подпишем)
            // -----------------------------
            val photoUuid = UUID.randomUUID().toString()
            // The timestamp, nonce and request UUID go into the signed metadata, so two uploads of
            // the same photo still produce different signed bytes.
            val clientTsMs = timeProvider.getCurrentTimeMillis()
            val clientNonce = CcamCrypto.generateNonce()
            val requestUuid = UUID.randomUUID().toString()

            // linkedMapOf keeps insertion order, so Gson writes the keys in exactly this order.
            // The empty exif and device maps serialize as {}.
            val metadataMap = linkedMapOf<String, Any?>(
                "containerName" to containerName,
                "photoUuid" to photoUuid,
                "bodySHA256" to fileHashHex,
                "fileSize" to fileSize,
                "photosignature" to photoSignatureB64,
                "exif" to emptyMap<String, Any?>(),     // минимально
                "device" to emptyMap<String, Any?>(),   // минимально
                "clientTsMs" to clientTsMs,
                "clientNonce" to clientNonce,
                "requestUuid" to requestUuid
            )

            // This string is signed once and then embedded as a string value in the payload. It
            // appears there with escaped quotes and decodes back to the same bytes, so it must not
            // be rebuilt after signing.
            val metadataJsonRaw = gson.toJson(metadataMap)

            // -----------------------------
            // 6) clientSignatureB64 over metadataJsonRaw
            // -----------------------------
            val clientSignatureB64 = keyManager.signFileData(metadataJsonRaw.toByteArray(Charsets.UTF_8))
                ?: return@withContext PhotoUploadResult.Error("Cannot sign metadataJsonRaw")

            // The same constant is used later to reject a response that names a different
            // algorithm.
            val signatureAlg = "SHA256withRSA"

            // -----------------------------
            // 7) plaintext payload JSON
            // -----------------------------
            val payloadPlain = linkedMapOf<String, Any?>(
                "deviceUuid" to deviceUuid,
                "metadataJsonRaw" to metadataJsonRaw,
                "clientSignatureB64" to clientSignatureB64,
                "signatureAlg" to signatureAlg
            )

            // The outer JSON is encoded as UTF-8 before encryption, the same charset used for the
            // signed metadata.
            val payloadPlainBytes = gson.toJson(payloadPlain).toByteArray(Charsets.UTF_8)

            // -----------------------------
            // 8) AES-GCM: тело (nonce||ciphertext)
            // -----------------------------
            val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // The blob is a 12-byte nonce, then the ciphertext, then a 16-byte tag. For example, a
            // 500-byte payload becomes 528 bytes.
            val encryptedRequestDataBlob = encryptAesGcm(aesKey, payloadPlainBytes)
            // NO_WRAP keeps the Base64 on a single line with no line breaks.
            val encryptedRequestDataB64 = Base64.encodeToString(encryptedRequestDataBlob, Base64.NO_WRAP)

            // -----------------------------
            // 9) RSA: key exchange (aesKeyEncryptedB64)
            // -----------------------------
            val aesKeyEncrypted = encryptRsaPkcs1WithPem(serverPublicKeyPem, aesKey)
            // The RSA output length equals the modulus size, for example 256 bytes for a 2048-bit
            // key, whatever the 32-byte input.
            val aesKeyEncryptedB64 = Base64.encodeToString(aesKeyEncrypted, Base64.NO_WRAP)

            // -----------------------------
            // 10) send to backend
            // -----------------------------
            val request = HybridPhotoUploadRequest(
                deviceUuid = deviceUuid,
                encryptedRequestDataB64 = encryptedRequestDataB64,
                aesKeyEncryptedB64 = aesKeyEncryptedB64
            )

            // Only deviceUuid travels in clear here; it is also repeated inside the encrypted
            // payload.
            val response = apiService.uploadPhotoMetadata(request)

            // For a non-2xx response, the error body text is returned and no decryption is
            // attempted.
            if (!response.isSuccessful) {
                val eb = response.errorBody()?.string() ?: "Unknown error"
                return@withContext PhotoUploadResult.Error("HTTP ${response.code()} $eb")
            }

            // A successful response with no body becomes an Error rather than a null dereference.
            val resp = response.body() ?: return@withContext PhotoUploadResult.Error("Empty response body")

            // -----------------------------
            // 11) Response decrypt: тот же режим AES-GCM с nonce||ct
            // -----------------------------
            val aesKeyResp = decryptRsaPkcs1WithPrivateKey(Base64.decode(resp.aesKeyEncryptedB64, Base64.NO_WRAP))
            // The response carries its own AES key, which was unwrapped above with the device
            // private key. The request's aesKey is not reused for decryption.
            val encRespBlob = Base64.decode(resp.encryptedResponseDataB64, Base64.NO_WRAP)
            // decryptAesGcm throws if the tag does not match, for example on altered data or a
            // wrong key. The catch below turns that into an Error.
            val plainRespBytes = decryptAesGcm(aesKeyResp, encRespBlob)

            val plainRespJson = String(plainRespBytes, Charsets.UTF_8)
            // asJsonObject throws if the decrypted text is not a JSON object, and that exception
            // also ends in the catch.
            val respObj = JsonParser.parseString(plainRespJson).asJsonObject

            // A missing signatureAlg falls back to the expected value, so only an explicit
            // different value is rejected.
            val retSignatureAlg = respObj.get("signatureAlg")?.asString ?: signatureAlg
            val serverSignatureB64 = respObj.get("serverSignatureB64")?.asString

            if (retSignatureAlg != signatureAlg) {
                return@withContext PhotoUploadResult.Error("Unsupported signatureAlg=$retSignatureAlg")
            }
            // isNullOrBlank covers both an absent field and an empty string.
            if (serverSignatureB64.isNullOrBlank()) {
                return@withContext PhotoUploadResult.Error("serverSignatureB64 missing")
            }

            // -----------------------------
            // 12) Verify serverSignature over canonical JSON (sorted keys)
            //    ВАЖНО: без serverSignatureB64
            // -----------------------------
            val ackForVerify = sortedMapOf<String, Any?>(
                "deviceUuid" to respObj.get("deviceUuid").asString,
                "photoUuid" to respObj.get("photoUuid").asString,
                "storedBodySha256" to respObj.get("storedBodySha256").asString,
                "storedMetadataSha256" to respObj.get("storedMetadataSha256").asString,
                "photoDbId" to respObj.get("photoDbId").asInt,
                "serverTsMs" to respObj.get("serverTsMs").asLong,
                "status" to respObj.get("status").asString
            )

            // sortedMapOf orders keys alphabetically: deviceUuid, photoDbId, photoUuid,
            // serverTsMs, status, storedBodySha256, storedMetadataSha256. photoDbId and serverTsMs
            // stay Int and Long, so they serialize as 42 rather than 42.0. Any missing field makes
            // get(...) return null, and the .asString or .asInt call then throws into the catch.
            val ackCanonicalJson = gson.toJson(ackForVerify)
            // verifyServerSignature returns false instead of throwing, so malformed keys or
            // signatures land in the branch below.
            val ok = verifyServerSignature(
                serverPublicKeyPem = serverPublicKeyPem,
                signedBytes = ackCanonicalJson.toByteArray(Charsets.UTF_8),
                signatureB64 = serverSignatureB64
            )

            if (!ok) {
                return@withContext PhotoUploadResult.Error("Server signature verification FAILED")
            }

            // status is read from the map that the signature covered, and it is checked only after
            // verification succeeds.
            val status = ackForVerify["status"]?.toString() ?: "UNKNOWN"
            if (status != "OK") {
                return@withContext PhotoUploadResult.Error("Backend status=$status")
            }
            // A signed ack counts only for this upload: its photo UUID and body hash must be ours.
            if (ackForVerify["photoUuid"] != photoUuid || !fileHashHex.equals(ackForVerify["storedBodySha256"] as String, true)) {
                // The hash comparison ignores case, so an uppercase hex digest from the server
                // still matches the lowercase local one.
                return@withContext PhotoUploadResult.Error("Server ack does not match this upload")
            }

            // The locally generated photoUuid is returned; the check above has already confirmed
            // the server acknowledged that same value.
            return@withContext PhotoUploadResult.Success(
                photoUuid = photoUuid,
                message = status
            )

        } catch (e: Exception) {
            // Every exception from reading, crypto, network or parsing is logged and becomes an
            // Error carrying its message.
            logger.error("PhotoUploadHandler", "upload error: ${e.message}", e)
            return@withContext PhotoUploadResult.Error(e.message ?: "upload failed")
        }
        finally {
            // fill(0) overwrites the array contents so the image data does not stay in this buffer
            // after the call.
            try { photoBytes?.fill(0) } catch (e: Exception) {}
        }
    }




    // = ВЕРИФИКАЦИЯ ФАЙЛА ==
    // =========================
    /**
     * Verify exact file (original as loaded from device).
     * @param file исходный файл
     * @param originalFileName имя файла на устройстве (опционально). Если не задано — берём file.name
     */
    suspend fun verifyFile(
        file: File,
        originalFileName: String = file.name
    ): PhotoVerifyResult = withContext(Dispatchers.IO) {
        // Same envelope as uploadPhoto, but the signed document describes a file hash and name
        // instead of uploaded content.
        try {
            // A missing file is reported before any stored keys are read.
            if (!file.exists()) {
                return@withContext PhotoVerifyResult.Error("File not found: ${file.absolutePath}")
            }

            // -----------------------------
            // 1) UUID устройства
            // -----------------------------
            val deviceUuid = registrationHandler.getStoredUuid()
                ?: return@withContext PhotoVerifyResult.Error("Device UUID not found (not registered?)")

            // -----------------------------
            // 2) Pin сервера
            // -----------------------------
            val serverPublicKeyPem = ccamPreferences.getServerPublicKeyPem()
                ?: return@withContext PhotoVerifyResult.Error("Server public key not found")

            // -----------------------------
            // 3) SHA-256 файла "как есть" (no EXIF strip)
            // -----------------------------
            val sha256Hex = sha256HexOfFile(file)

            // A SHA-256 digest is 32 bytes and each byte formats as two characters, so a valid
            // digest is exactly 64 characters long.
            if (sha256Hex.length != 64) {
                return@withContext PhotoVerifyResult.Error("Invalid sha256: $sha256Hex")
            }

            // -----------------------------
            // 4) verifyJsonRaw + clientSignature
            // -----------------------------
            val clientTsMs = timeProvider.getCurrentTimeMillis()
            // No clientNonce is added here; the timestamp and random requestUuid alone make each
            // signed document distinct.
            val requestUuid = UUID.randomUUID().toString()

            // fileName defaults to file.name when the caller passes none, and it is part of the
            // signed bytes.
            val verifyMap = linkedMapOf<String, Any?>(
                "deviceUuid" to deviceUuid,
                "sha256" to sha256Hex,
                "fileName" to originalFileName,
                "clientTsMs" to clientTsMs,
                "requestUuid" to requestUuid
            )

            // This is the exact string that is signed and then embedded, so it must not be rebuilt
            // after signing.
            val verifyJsonRaw = gson.toJson(verifyMap)
            val clientSignatureB64 = keyManager.signFileData(verifyJsonRaw.toByteArray(Charsets.UTF_8))
                ?: return@withContext PhotoVerifyResult.Error("Cannot sign verifyJsonRaw")

            val signatureAlg = "SHA256withRSA"

            // -----------------------------
            // 5) request payloadPlain -> AES-GCM + RSA-зашифрованный AES-ключ
            // -----------------------------
            val payloadPlain = linkedMapOf<String, Any?>(
                "deviceUuid" to deviceUuid,
                "verifyJsonRaw" to verifyJsonRaw,
                "clientSignatureB64" to clientSignatureB64,
                "signatureAlg" to signatureAlg
            )
            // The payload layout matches uploadPhoto except that the signed field is named
            // verifyJsonRaw.
            val payloadPlainBytes = gson.toJson(payloadPlain).toByteArray(Charsets.UTF_8)

            val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // A fresh AES key and nonce are made for this request, then the key is encrypted with
            // the server's RSA key as in uploadPhoto.
            val encryptedRequestDataBlob = encryptAesGcm(aesKey, payloadPlainBytes)
            val encryptedRequestDataB64 = Base64.encodeToString(encryptedRequestDataBlob, Base64.NO_WRAP)

            val aesKeyEncrypted = encryptRsaPkcs1WithPem(serverPublicKeyPem, aesKey)
            val aesKeyEncryptedB64 = Base64.encodeToString(aesKeyEncrypted, Base64.NO_WRAP)

            val request = HybridPhotoUploadRequest(
                deviceUuid = deviceUuid,
                encryptedRequestDataB64 = encryptedRequestDataB64,
                aesKeyEncryptedB64 = aesKeyEncryptedB64
            )

            // -----------------------------
            // 6) HTTP
            // -----------------------------
            val resp = apiService.verifyPhoto(request)
            // HTTP failures return the error body text without attempting decryption.
            if (!resp.isSuccessful) {
                val eb = resp.errorBody()?.string() ?: "Unknown error"
                return@withContext PhotoVerifyResult.Error("HTTP ${resp.code()} $eb")
            }

            val body = resp.body() ?: return@withContext PhotoVerifyResult.Error("Empty response body")

            // -----------------------------
            // 7) response decrypt (AES-GCM) + parse JSON
            // -----------------------------
            val aesKeyResp = decryptRsaPkcs1WithPrivateKey(Base64.decode(body.aesKeyEncryptedB64, Base64.NO_WRAP))
            // As in uploadPhoto, the response AES key is unwrapped with the device private key
            // before the body is decrypted.
            val encRespBlob = Base64.decode(body.encryptedResponseDataB64, Base64.NO_WRAP)
            // A blob shorter than 13 bytes, or one with a bad tag, throws here and is turned into
            // an Error by the catch.
            val plainRespBytes = decryptAesGcm(aesKeyResp, encRespBlob)

            val plainRespJson = String(plainRespBytes, Charsets.UTF_8)

            // -----------------------------
            // 8) Parse result
            // -----------------------------
            val obj = JsonParser.parseString(plainRespJson).asJsonObject
            // A missing status becomes "UNKNOWN", which falls to the else branch below.
            val status = obj.get("status")?.asString ?: "UNKNOWN"

            // AUTHENTIC takes "row" as a string, or "" if it is absent. COLLISION_FOUND maps each
            // element of "rows" to a string, or uses an empty list if the array is missing. Any
            // other status returns an Error that includes the whole decrypted payload.
            return@withContext when (status) {
                "AUTHENTIC" -> PhotoVerifyResult.Authentic(obj.get("row")?.asString ?: "")
                "NOT_AUTHENTIC" -> PhotoVerifyResult.NotAuthentic
                "COLLISION_FOUND" -> PhotoVerifyResult.CollisionFound(
                    obj.getAsJsonArray("rows")?.map { it.asString } ?: emptyList()
                )
                "SIGNATURE_MISMATCH" -> PhotoVerifyResult.SignatureMismatch
                else -> PhotoVerifyResult.Error("Unknown status=$status payload=$plainRespJson")
            }
        } catch (e: Exception) {
            // Parse errors, for example a non-string "row", end here along with crypto and network
            // failures.
            logger.error("PhotoUploadHandler", "verify error: ${e.message}", e)
            return@withContext PhotoVerifyResult.Error(e.message ?: "verify failed")
        }
    }
    // === ПОЛУЧЕНИЕ УУИД Разработчика ===
    suspend fun getDeveloperDeviceUuid(): PhotoUploadResult = withContext(Dispatchers.IO) {
        // Same envelope again, with a signed document of only deviceUuid, clientTsMs and
        // requestUuid. The result reuses PhotoUploadResult, with the developer UUID placed in the
        // photoUuid slot.
        try {
            val deviceUuid = registrationHandler.getStoredUuid()
                ?: return@withContext PhotoUploadResult.Error("Device UUID not found")

            val serverPublicKeyPem = ccamPreferences.getServerPublicKeyPem()
                ?: return@withContext PhotoUploadResult.Error("Server public key not found")

            val clientTsMs = timeProvider.getCurrentTimeMillis()
            val requestUuid = UUID.randomUUID().toString()

            // Key order follows insertion, so Gson emits deviceUuid, clientTsMs, requestUuid.
            val verifyMap = linkedMapOf<String, Any?>(
                "deviceUuid" to deviceUuid,
                "clientTsMs" to clientTsMs,
                "requestUuid" to requestUuid
            )

            val verifyJsonRaw = gson.toJson(verifyMap)
            val clientSignatureB64 = keyManager.signFileData(verifyJsonRaw.toByteArray(Charsets.UTF_8))
                ?: return@withContext PhotoUploadResult.Error("Cannot sign verifyJsonRaw")

            val signatureAlg = "SHA256withRSA"

            val payloadPlain = linkedMapOf<String, Any?>(
                "deviceUuid" to deviceUuid,
                "verifyJsonRaw" to verifyJsonRaw,
                "clientSignatureB64" to clientSignatureB64,
                "signatureAlg" to signatureAlg
            )
            val payloadPlainBytes = gson.toJson(payloadPlain).toByteArray(Charsets.UTF_8)

            val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val encryptedRequestDataBlob = encryptAesGcm(aesKey, payloadPlainBytes)
            val encryptedRequestDataB64 = Base64.encodeToString(encryptedRequestDataBlob, Base64.NO_WRAP)

            val aesKeyEncrypted = encryptRsaPkcs1WithPem(serverPublicKeyPem, aesKey)
            val aesKeyEncryptedB64 = Base64.encodeToString(aesKeyEncrypted, Base64.NO_WRAP)

            val request = HybridPhotoUploadRequest(
                deviceUuid = deviceUuid,
                encryptedRequestDataB64 = encryptedRequestDataB64,
                aesKeyEncryptedB64 = aesKeyEncryptedB64
            )

            // The request type is shared with upload and verify; only the endpoint differs.
            val resp = apiService.getDeveloperUuid(request)
            if (!resp.isSuccessful) {
                val eb = resp.errorBody()?.string() ?: "Unknown error"
                return@withContext PhotoUploadResult.Error("HTTP ${resp.code()} $eb")
            }

            val body = resp.body() ?: return@withContext PhotoUploadResult.Error("Empty response body")

            // The response key is unwrapped with the device private key, then the body is AES-GCM
            // decrypted, as in the other two methods.
            val aesKeyResp = decryptRsaPkcs1WithPrivateKey(Base64.decode(body.aesKeyEncryptedB64, Base64.NO_WRAP))
            val encRespBlob = Base64.decode(body.encryptedResponseDataB64, Base64.NO_WRAP)
            val plainRespBytes = decryptAesGcm(aesKeyResp, encRespBlob)
            val plainRespJson = String(plainRespBytes, Charsets.UTF_8)

            val obj = JsonParser.parseString(plainRespJson).asJsonObject
            // Any status other than OK, including a missing one, stops here before
            // developerDeviceUuid is read.
            val status = obj.get("status")?.asString ?: "UNKNOWN"
            if (status != "OK") {
                return@withContext PhotoUploadResult.Error("Backend status $status")
            }
            // A null or absent developerDeviceUuid is reported as missing.
            val devUuid = obj.get("developerDeviceUuid")?.asString
                ?: return@withContext PhotoUploadResult.Error("developerDeviceUuid missing")

            // The backend status string "OK" becomes the Success message.
            return@withContext PhotoUploadResult.Success(devUuid, status)
        } catch (e: Exception) {
            logger.error("PhotoUploadHandler", "getDeveloperDeviceUuid error ${e.message}", e)
            return@withContext PhotoUploadResult.Error(e.message ?: "getDeveloperDeviceUuid failed")
        }
    }

    // =========================
    //        HELPERS
    // =========================
    private fun sha256HexOfFile(file: File): String {
        // The file is read in 4096-byte chunks, so large files are hashed without loading them
        // fully into memory.
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(4096)
        file.inputStream().use { ins ->
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream. Each chunk is fed with its actual length n, so
                // a final partial chunk is not padded with stale buffer bytes.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        val digest = md.digest()
        // Java's Formatter treats a negative Byte as its unsigned value, so byte -1 becomes "ff".
        // The result is 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun encryptAesGcm(aesKey: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) } // GCM standard nonce size
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag length makes doFinal append 16 tag bytes to the ciphertext.
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), spec)
        val ct = cipher.doFinal(plain)
        // decryptAesGcm splits the blob back into these two parts, so both helpers must keep the
        // 12-byte nonce first.
        return nonce + ct
    }

    private fun decryptAesGcm(aesKey: ByteArray, encryptedBlob: ByteArray): ByteArray {
        // Thirteen bytes is a 12-byte nonce plus at least one more byte. A blob still shorter than
        // the 16-byte tag fails later in doFinal.
        if (encryptedBlob.size < 13) throw IllegalArgumentException("encrypted blob too short")
        val nonce = encryptedBlob.copyOfRange(0, 12)
        val ct = encryptedBlob.copyOfRange(12, encryptedBlob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), spec)
        // doFinal checks the tag before returning any plaintext and throws if the key, nonce or
        // data do not match.
        return cipher.doFinal(ct)
    }

    // RSA PKCS#1 v1.5: шифрование открытым ключом сервера из PEM
    private fun encryptRsaPkcs1WithPem(publicKeyPem: String, data: ByteArray): ByteArray {
        val publicKey: PublicKey = loadPublicKeyFromPem(publicKeyPem)
        // PKCS#1 v1.5 padding accepts at most the modulus length minus 11 bytes, for example 245
        // for a 2048-bit key, so a 32-byte AES key fits.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }

    // Приватный ключ — Android Keystore. Decrypt через KeyStore-private.
    private fun decryptRsaPkcs1WithPrivateKey(encrypted: ByteArray): ByteArray {
        // A missing key throws, and callers turn that into an Error through their catch blocks.
        val privKey = keyManager.getPrivateKey()
            ?: throw Exception("Private Key not found in AndroidKeyStore")

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privKey)
        return cipher.doFinal(encrypted)
    }

    private fun loadPublicKeyFromPem(pem: String): PublicKey {
        // Only "PUBLIC KEY" armor lines are removed, then all whitespace including line breaks.
        // Headers of any other form stay in the text, and the Base64 decode that follows fails on
        // them.
        val clean = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        // Base64.decode throws IllegalArgumentException on characters it cannot decode.
        val der = Base64.decode(clean, Base64.NO_WRAP)
        val spec = X509EncodedKeySpec(der)
        // X509EncodedKeySpec expects DER-encoded SubjectPublicKeyInfo. Other encodings make
        // generatePublic throw InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    private fun verifyServerSignature(
        serverPublicKeyPem: String,
        signedBytes: ByteArray,
        signatureB64: String
    ): Boolean {
        // Any exception, from a bad PEM, bad Base64 or bad key, is logged and reported as false,
        // the same result as a signature that does not match.
        return try {
            val pub = loadPublicKeyFromPem(serverPublicKeyPem)
            val sig = Base64.decode(signatureB64, Base64.NO_WRAP)
            val s = Signature.getInstance("SHA256withRSA")
            s.initVerify(pub)
            s.update(signedBytes)
            // verify returns false when the signature does not match the bytes, and it throws only
            // for malformed signature input, which is caught below.
            s.verify(sig)
        } catch (e: Exception) {
            logger.error("PhotoUploadHandler", "verifyServerSignature error: ${e.message}", e)
            false
        }
    }
}
