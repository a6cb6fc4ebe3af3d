// Stand-in for the CCAM backend (registration, photo upload/verify, developer UUID, WebSocket relay): a small in-memory replacement that computes every answer; not the real server.
package com.ralvirix.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * In-memory backend on a MockWebServer bound to 127.0.0.1. Everything it answers is computed from
 * what it was sent and from its own RSA-2048 key pair, made at construction.
 *
 * HTTP: POST /api/v1/register, /api/v1/photo/upload, /api/v1/photo/verify, /api/v1/developer/uuid.
 * WebSocket: GET /apiv1/ws?deviceUuid=... (one socket per registered device, envelopes relayed by toUuid).
 */
class BackendStandIn {

    // Same settings as PhotoUploadHandler's Gson, so the canonical ack JSON comes out byte for byte the same.
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()

    private val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()

    /** X.509 SubjectPublicKeyInfo PEM, 64-char lines joined by "\n", no trailing newline (as CcamKeyManager writes it). */
    val serverPublicKeyPem: String = toPem(keyPair.public)

    @Volatile
    private var server: MockWebServer? = null

    /** "http://127.0.0.1:PORT", no trailing slash. */
    val url: String
        get() = "http://127.0.0.1:${(server ?: throw IllegalStateException("BackendStandIn not started")).port}"

    /** The setting naming the developer's device (null = none). It must name a registered device to be answered. */
    @Volatile
    var developerDeviceUuid: String? = null

    private val tamperPayload = AtomicBoolean(false)
    private val tamperAck = AtomicBoolean(false)
    private val tamperReceipt = AtomicBoolean(false)

    /** Only for tests: the next register answer's payload_signature is made over other bytes. */
    var tamperNextPayloadSignature: Boolean
        get() = tamperPayload.get()
        set(value) = tamperPayload.set(value)

    /** Only for tests: the next photo upload answer's serverSignatureB64 is made over other bytes. */
    var tamperNextAckSignature: Boolean
        get() = tamperAck.get()
        set(value) = tamperAck.set(value)

    /** Only for tests: the next SERVERRECEIPT's serverSignatureB64 is made over other bytes. */
    var tamperNextReceiptSignature: Boolean
        get() = tamperReceipt.get()
        set(value) = tamperReceipt.set(value)

    // ---------------------------------------------------------------- state

    private class Device(val uuid: String, val publicKey: PublicKey, val registrationDataRaw: String)

    private class Photo(
        val photoDbId: Int,
        val deviceUuid: String,
        val photoUuid: String,
        val bodySha256: String,
        val metadataSha256: String,
        val metadataJsonRaw: String,
        val clientSignatureB64: String,
        val serverTsMs: Long,
    )

    private class PendingHello(val requestUuid: String, val fromUuid: String, val toUuid: String)
    private class Session(val sessionId: String, val a: String, val b: String) {
        fun links(x: String, y: String) = (a == x && b == y) || (a == y && b == x)
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val photos = ArrayList<Photo>() // guarded by itself
    private val seenUploadRequests = HashSet<String>() // guarded by photos
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val pendingHellos = ConcurrentHashMap<String, PendingHello>()
    private val sessions = ConcurrentHashMap<String, Session>()

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    @Synchronized
    fun start(port: Int = 0) {
        check(server == null) { "BackendStandIn already started" }
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
    }

    @Synchronized
    fun shutdown() {
        val s = server ?: return
        server = null
        for ((uuid, ws) in sockets) {
            sockets.remove(uuid, ws)
            try { ws.close(1001, "server shutdown") } catch (_: Exception) {}
        }
        try { s.shutdown() } catch (_: Exception) {}
    }

    // ---------------------------------------------------------------- HTTP routing

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun route(request: RecordedRequest): MockResponse {
        return try {
            val path = request.requestUrl?.encodedPath ?: (request.path ?: "").substringBefore('?')
            val method = request.method ?: ""
            when {
                path == "/apiv1/ws" && method == "GET" -> webSocketUpgrade(request)
                method != "POST" && path.startsWith("/api/v1/") -> throw HttpError(405, "method not allowed")
                path == "/api/v1/register" -> json(200, register(request.body.readUtf8()))
                path == "/api/v1/photo/upload" -> json(200, photoUpload(request.body.readUtf8()))
                path == "/api/v1/photo/verify" -> json(200, photoVerify(request.body.readUtf8()))
                path == "/api/v1/developer/uuid" -> json(200, developerUuid(request.body.readUtf8()))
                else -> throw HttpError(404, "not found")
            }
        } catch (e: HttpError) {
            json(e.code, gson.toJson(linkedMapOf("detail" to (e.message ?: "error"))))
        } catch (e: Exception) {
            json(500, gson.toJson(linkedMapOf("detail" to "internal error: ${e.javaClass.simpleName}")))
        }
    }

    private fun json(code: Int, body: String): MockResponse =
        MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body)

    // ---------------------------------------------------------------- POST /api/v1/register

    /**
     * In: {registration_data: "<JSON with device_info, client_public_key_pem>", client_signature: B64}
     * where client_signature = SHA256withRSA(key of client_public_key_pem) over the 32 raw bytes of
     * SHA-256(UTF-8 registration_data). Bad signature -> 401; malformed -> 400.
     * Out: {encrypted_response_data: B64(nonce12||ct||tag16), aes_key_encrypted: B64(RSA-PKCS1(aesKey32))}
     * of {device_uuid, server_public_key_pem, payload_signature}, payload_signature = SHA256withRSA(server)
     * over the 32 raw bytes of SHA-256(UTF-8 "device_uuid|server_public_key_pem").
     */
    private fun register(bodyText: String): String {
        val body = parseObject(bodyText) ?: throw HttpError(400, "body is not a JSON object")
        val registrationData = body.str("registration_data") ?: throw HttpError(400, "registration_data missing")
        val clientSignature = body.str("client_signature") ?: throw HttpError(400, "client_signature missing")
        val reg = parseObject(registrationData) ?: throw HttpError(400, "registration_data is not a JSON object")
        val pem = reg.str("client_public_key_pem") ?: throw HttpError(400, "client_public_key_pem missing")
        val clientKey = parsePublicKeyPem(pem) ?: throw HttpError(400, "client_public_key_pem is not an RSA public key")

        val dataHash = sha256(registrationData.toByteArray(Charsets.UTF_8))
        if (!verify(clientKey, dataHash, clientSignature)) throw HttpError(401, "client_signature does not verify")

        val deviceUuid = UUID.randomUUID().toString()
        devices[deviceUuid] = Device(deviceUuid, clientKey, registrationData)

        val signedMessage = "$deviceUuid|$serverPublicKeyPem"
        val toSign = if (tamperPayload.getAndSet(false)) "$signedMessage|tampered" else signedMessage
        val payloadSignature = sign(sha256(toSign.toByteArray(Charsets.UTF_8)))

        val inner = linkedMapOf(
            "device_uuid" to deviceUuid,
            "server_public_key_pem" to serverPublicKeyPem,
            "payload_signature" to payloadSignature,
        )
        val (enc, key) = hybridEncrypt(clientKey, gson.toJson(inner).toByteArray(Charsets.UTF_8))
        return gson.toJson(linkedMapOf("encrypted_response_data" to enc, "aes_key_encrypted" to key))
    }

    // ---------------------------------------------------------------- hybrid photo endpoints

    /**
     * In: {deviceUuid, encryptedRequestDataB64: B64(nonce12||ct||tag16), aesKeyEncryptedB64: B64(RSA-PKCS1 under server key)}.
     * Unknown device -> 404; anything that does not decrypt or parse, or whose inner deviceUuid differs -> 400.
     */
    private fun openHybrid(bodyText: String): Pair<Device, JsonObject> {
        val body = parseObject(bodyText) ?: throw HttpError(400, "body is not a JSON object")
        val deviceUuid = body.str("deviceUuid") ?: throw HttpError(400, "deviceUuid missing")
        val encB64 = body.str("encryptedRequestDataB64") ?: throw HttpError(400, "encryptedRequestDataB64 missing")
        val keyB64 = body.str("aesKeyEncryptedB64") ?: throw HttpError(400, "aesKeyEncryptedB64 missing")
        val device = devices[deviceUuid] ?: throw HttpError(404, "unknown device")

        val plain = try {
            val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            rsa.init(Cipher.DECRYPT_MODE, keyPair.private)
            val aesKey = rsa.doFinal(b64d(keyB64))
            if (aesKey.size != 32) throw IllegalArgumentException("AES key is not 256 bits")
            aesGcmDecrypt(aesKey, b64d(encB64))
        } catch (e: Exception) {
            throw HttpError(400, "payload does not decrypt")
        }
        val payload = parseObject(String(plain, Charsets.UTF_8)) ?: throw HttpError(400, "payload is not a JSON object")
        if (payload.str("deviceUuid") != deviceUuid) throw HttpError(400, "payload deviceUuid does not match")
        return device to payload
    }

    /** Out: {encryptedResponseDataB64, aesKeyEncryptedB64}, sealed to the device's key. */
    private fun sealHybrid(device: Device, answer: Map<String, Any?>): String {
        val (enc, key) = hybridEncrypt(device.publicKey, gson.toJson(answer).toByteArray(Charsets.UTF_8))
        return gson.toJson(linkedMapOf("encryptedResponseDataB64" to enc, "aesKeyEncryptedB64" to key))
    }

    /**
     * POST /api/v1/photo/upload. Payload {deviceUuid, metadataJsonRaw, clientSignatureB64, signatureAlg};
     * clientSignatureB64 = SHA256withRSA over UTF-8 metadataJsonRaw; metadata.photosignature = SHA256withRSA
     * over the 32 raw bytes of metadata.bodySHA256. Answer {deviceUuid, photoUuid, storedBodySha256,
     * storedMetadataSha256, photoDbId, serverTsMs, status, signatureAlg, serverSignatureB64}; the server
     * signature is over the sorted-key JSON of the first seven fields. Every answer carries all seven,
     * so a refusal reads as "Backend status=..." on the client.
     */
    private fun photoUpload(bodyText: String): String {
        val (device, payload) = openHybrid(bodyText)
        val metadataJsonRaw = payload.str("metadataJsonRaw") ?: throw HttpError(400, "metadataJsonRaw missing")
        val clientSignatureB64 = payload.str("clientSignatureB64") ?: throw HttpError(400, "clientSignatureB64 missing")
        val alg = payload.str("signatureAlg") ?: SIG_ALG

        val meta = parseObject(metadataJsonRaw)
        val photoUuid = meta?.str("photoUuid") ?: ""
        val bodySha = meta?.str("bodySHA256")?.lowercase()
        val photoSignature = meta?.str("photosignature")
        val requestUuid = meta?.str("requestUuid")

        var storedBody = ""
        var storedMeta = ""
        var photoDbId = 0
        val serverTsMs = System.currentTimeMillis()

        val status: String = when {
            alg != SIG_ALG -> "UNSUPPORTED_SIGNATURE_ALG"
            !verify(device.publicKey, metadataJsonRaw.toByteArray(Charsets.UTF_8), clientSignatureB64) -> "SIGNATURE_MISMATCH"
            meta == null || photoUuid.isEmpty() || bodySha == null || !isSha256Hex(bodySha) || photoSignature == null -> "BAD_METADATA"
            !verify(device.publicKey, hexToBytes(bodySha), photoSignature) -> "PHOTO_SIGNATURE_MISMATCH"
            else -> synchronized(photos) {
                when {
                    requestUuid != null && requestUuid in seenUploadRequests -> "DUPLICATE_REQUEST"
                    photos.any { it.photoUuid == photoUuid } -> "DUPLICATE_PHOTO_UUID"
                    else -> {
                        if (requestUuid != null) seenUploadRequests += requestUuid
                        photoDbId = photos.size + 1
                        storedBody = bodySha
                        storedMeta = sha256Hex(metadataJsonRaw.toByteArray(Charsets.UTF_8))
                        photos += Photo(photoDbId, device.uuid, photoUuid, storedBody, storedMeta,
                            metadataJsonRaw, clientSignatureB64, serverTsMs)
                        "OK"
                    }
                }
            }
        }

        val ack = TreeMap<String, Any>()
        ack["deviceUuid"] = device.uuid
        ack["photoUuid"] = photoUuid
        ack["storedBodySha256"] = storedBody
        ack["storedMetadataSha256"] = storedMeta
        ack["photoDbId"] = photoDbId
        ack["serverTsMs"] = serverTsMs
        ack["status"] = status
        val canonical = gson.toJson(ack)
        val signed = if (tamperAck.getAndSet(false)) "$canonical " else canonical
        val serverSignatureB64 = sign(signed.toByteArray(Charsets.UTF_8))

        val answer = LinkedHashMap<String, Any?>(ack)
        answer["signatureAlg"] = SIG_ALG
        answer["serverSignatureB64"] = serverSignatureB64
        return sealHybrid(device, answer)
    }

    /**
     * Shared check of verify and developer/uuid: payload {deviceUuid, verifyJsonRaw, clientSignatureB64,
     * signatureAlg}; clientSignatureB64 = SHA256withRSA over UTF-8 verifyJsonRaw. Returns the parsed
     * verifyJsonRaw, or null when the signature (or algorithm, or the signed deviceUuid) does not check out.
     */
    private fun checkSignedVerify(device: Device, payload: JsonObject): JsonObject? {
        val raw = payload.str("verifyJsonRaw") ?: throw HttpError(400, "verifyJsonRaw missing")
        val sig = payload.str("clientSignatureB64") ?: throw HttpError(400, "clientSignatureB64 missing")
        val alg = payload.str("signatureAlg") ?: SIG_ALG
        if (alg != SIG_ALG) return null
        if (!verify(device.publicKey, raw.toByteArray(Charsets.UTF_8), sig)) return null
        val obj = parseObject(raw) ?: return null
        if (obj.str("deviceUuid") != device.uuid) return null
        return obj
    }

    /**
     * POST /api/v1/photo/verify. Answer {status, requestUuid, serverTsMs, sha256} plus "row" (a JSON text
     * of the stored record) for AUTHENTIC or "rows" (array of such texts) for COLLISION_FOUND.
     * Looks the sha256 up among every photo uploaded by any device.
     */
    private fun photoVerify(bodyText: String): String {
        val (device, payload) = openHybrid(bodyText)
        val answer = LinkedHashMap<String, Any?>()
        val req = checkSignedVerify(device, payload)
        if (req == null) {
            answer["status"] = "SIGNATURE_MISMATCH"
            answer["serverTsMs"] = System.currentTimeMillis()
            return sealHybrid(device, answer)
        }
        val sha = req.str("sha256")?.lowercase()
        answer["requestUuid"] = req.str("requestUuid")
        answer["serverTsMs"] = System.currentTimeMillis()
        if (sha == null || !isSha256Hex(sha)) {
            answer["status"] = "BAD_REQUEST"
            return sealHybrid(device, answer)
        }
        answer["sha256"] = sha
        val matches = synchronized(photos) { photos.filter { it.bodySha256 == sha } }
        when (matches.size) {
            0 -> answer["status"] = "NOT_AUTHENTIC"
            1 -> {
                answer["status"] = "AUTHENTIC"
                answer["row"] = rowText(matches[0])
            }
            else -> {
                answer["status"] = "COLLISION_FOUND"
                answer["rows"] = matches.map { rowText(it) }
            }
        }
        return sealHybrid(device, answer)
    }

    private fun rowText(p: Photo): String = gson.toJson(linkedMapOf(
        "photoDbId" to p.photoDbId,
        "photoUuid" to p.photoUuid,
        "deviceUuid" to p.deviceUuid,
        "bodySHA256" to p.bodySha256,
        "storedMetadataSha256" to p.metadataSha256,
        "serverTsMs" to p.serverTsMs,
        "metadataJsonRaw" to p.metadataJsonRaw,
        "clientSignatureB64" to p.clientSignatureB64,
    ))

    /**
     * POST /api/v1/developer/uuid. Answer {status, requestUuid, serverTsMs} and, when status is OK,
     * developerDeviceUuid. Statuses: OK, SIGNATURE_MISMATCH, NOT_SET, NOT_REGISTERED.
     */
    private fun developerUuid(bodyText: String): String {
        val (device, payload) = openHybrid(bodyText)
        val answer = LinkedHashMap<String, Any?>()
        val req = checkSignedVerify(device, payload)
        if (req == null) {
            answer["status"] = "SIGNATURE_MISMATCH"
        } else {
            answer["requestUuid"] = req.str("requestUuid")
            val dev = developerDeviceUuid
            when {
                dev.isNullOrBlank() -> answer["status"] = "NOT_SET"
                !devices.containsKey(dev) -> answer["status"] = "NOT_REGISTERED"
                else -> {
                    answer["status"] = "OK"
                    answer["developerDeviceUuid"] = dev
                }
            }
        }
        answer["serverTsMs"] = System.currentTimeMillis()
        return sealHybrid(device, answer)
    }

    // ---------------------------------------------------------------- WebSocket relay

    private fun webSocketUpgrade(request: RecordedRequest): MockResponse {
        if (!"websocket".equals(request.getHeader("Upgrade"), ignoreCase = true)) {
            throw HttpError(400, "expected a WebSocket upgrade")
        }
        val deviceUuid = request.requestUrl?.queryParameter("deviceUuid")
            ?: throw HttpError(400, "deviceUuid missing")
        if (!devices.containsKey(deviceUuid)) throw HttpError(403, "unknown device")
        return MockResponse().withWebSocketUpgrade(DeviceSocket(deviceUuid))
    }

    private inner class DeviceSocket(private val deviceUuid: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val old = sockets.put(deviceUuid, webSocket)
            if (old != null && old !== webSocket) {
                try { old.close(4000, "replaced by a newer connection") } catch (_: Exception) {}
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                onEnvelope(deviceUuid, webSocket, text)
            } catch (_: Exception) {
                // a malformed envelope is dropped
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(deviceUuid, webSocket)
            try { webSocket.close(1000, null) } catch (_: Exception) {}
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(deviceUuid, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(deviceUuid, webSocket)
        }
    }

    /**
     * Accepts an envelope only when its fromUuid is the socket's device, its toUuid is another
     * registered device and it carries a requestUuid. HELLO/ACCEPT must be signed (clientSignatureB64
     * over UTF-8 plainJsonRaw) by the sender's registered key and name that key as fromPublicKeyPem;
     * DATA envelopes must carry the sessionId of a session between the two devices. Accepted envelopes
     * are forwarded unchanged and answered with a SERVERRECEIPT; anything else is dropped.
     */
    private fun onEnvelope(deviceUuid: String, socket: WebSocket, text: String) {
        val env = parseObject(text) ?: return
        val msgType = env.str("msgType") ?: return
        val subType = env.str("subType") ?: return
        val fromUuid = env.str("fromUuid") ?: return
        val toUuid = env.str("toUuid") ?: return
        val requestUuid = env.str("requestUuid") ?: return
        if (fromUuid != deviceUuid || toUuid == fromUuid || requestUuid.isBlank()) return
        val sender = devices[fromUuid] ?: return
        if (!devices.containsKey(toUuid)) return

        when (subType) {
            "HELLO", "ACCEPT" -> {
                if (msgType != "HANDSHAKE") return
                val inner = checkHandshake(sender, env, toUuid, requestUuid) ?: return
                if (subType == "HELLO") {
                    if (inner.str("type") != "HANDSHAKEHELLO") return
                    pendingHellos[requestUuid] = PendingHello(requestUuid, fromUuid, toUuid)
                    val delivered = deliver(toUuid, text)
                    sendReceipt(socket, env, toUuid, delivered)
                } else {
                    if (inner.str("type") != "HANDSHAKEACCEPT") return
                    val echo = inner.str("echoHelloRequestUuid") ?: return
                    val original = env.str("originalRequestUuid")
                    if (original != null && original != echo) return
                    val hello = pendingHellos[echo] ?: return
                    if (hello.fromUuid != toUuid || hello.toUuid != fromUuid) return
                    if (!pendingHellos.remove(echo, hello)) return
                    val delivered = deliver(toUuid, text)
                    sendReceipt(socket, env, toUuid, delivered)
                    establishSession(hello, requestUuid)
                }
            }
            "TEXT", "FILEMETA", "FILECHUNK", "FILEEND", "PEERACK" -> {
                if (msgType != "DATA") return
                val sessionId = env.str("sessionId") ?: return
                val session = sessions[sessionId] ?: return
                if (!session.links(fromUuid, toUuid)) return
                val delivered = deliver(toUuid, text)
                sendReceipt(socket, env, toUuid, delivered)
            }
            else -> return
        }
    }

    /** Checks a HELLO/ACCEPT: signature by the sender's registered key, and the signed fields match the envelope. */
    private fun checkHandshake(sender: Device, env: JsonObject, toUuid: String, requestUuid: String): JsonObject? {
        val plainJsonRaw = env.str("plainJsonRaw") ?: return null
        val sig = env.str("clientSignatureB64") ?: return null
        if ((env.str("signatureAlg") ?: SIG_ALG) != SIG_ALG) return null
        if (!verify(sender.publicKey, plainJsonRaw.toByteArray(Charsets.UTF_8), sig)) return null
        val inner = parseObject(plainJsonRaw) ?: return null
        if (inner.str("fromUuid") != sender.uuid || inner.str("toUuid") != toUuid) return null
        if (inner.str("requestUuid") != requestUuid) return null
        val claimedKey = inner.str("fromPublicKeyPem")?.let { parsePublicKeyPem(it) } ?: return null
        if (!claimedKey.encoded.contentEquals(sender.publicKey.encoded)) return null
        return inner
    }

    private fun deliver(toUuid: String, text: String): Boolean {
        val ws = sockets[toUuid] ?: return false
        return try { ws.send(text) } catch (_: Exception) { false }
    }

    /**
     * Envelope {v, msgType:"SERVER", subType:"SERVERRECEIPT", fromUuid:"SERVER", toUuid:<sender>, serverTsMs,
     * requestUuid:<new>, originalRequestUuid, sessionId?, plainJsonRaw, serverSignatureB64, signatureAlg},
     * serverSignatureB64 = SHA256withRSA(server key) over UTF-8 plainJsonRaw; plainJsonRaw = {type,
     * originalRequestUuid, msgType, subType, fromUuid, toUuid, sessionId?, status: RELAYED|RECIPIENT_OFFLINE, serverTsMs}.
     */
    private fun sendReceipt(socket: WebSocket, env: JsonObject, toUuid: String, delivered: Boolean) {
        val sender = env.str("fromUuid") ?: return
        val now = System.currentTimeMillis()
        val plain = linkedMapOf<String, Any?>(
            "type" to "SERVERRECEIPT",
            "originalRequestUuid" to env.str("requestUuid"),
            "msgType" to env.str("msgType"),
            "subType" to env.str("subType"),
            "fromUuid" to sender,
            "toUuid" to toUuid,
            "sessionId" to env.str("sessionId"),
            "status" to if (delivered) "RELAYED" else "RECIPIENT_OFFLINE",
            "serverTsMs" to now,
        )
        val plainJson = gson.toJson(plain)
        val signed = if (tamperReceipt.getAndSet(false)) "$plainJson " else plainJson
        val receipt = linkedMapOf<String, Any?>(
            "v" to 1,
            "msgType" to "SERVER",
            "subType" to "SERVERRECEIPT",
            "fromUuid" to SERVER_ID,
            "toUuid" to sender,
            "serverTsMs" to now,
            "requestUuid" to UUID.randomUUID().toString(),
            "originalRequestUuid" to env.str("requestUuid"),
            "sessionId" to env.str("sessionId"),
            "plainJsonRaw" to plainJson,
            "serverSignatureB64" to sign(signed.toByteArray(Charsets.UTF_8)),
            "signatureAlg" to SIG_ALG,
        )
        try { socket.send(gson.toJson(receipt)) } catch (_: Exception) {}
    }

    /**
     * Sends each of the two devices {v, msgType:"HANDSHAKE", subType:"SESSIONESTABLISHED", fromUuid:"SERVER",
     * toUuid:<device>, peerUuid:<other device>, serverTsMs, requestUuid:<new>, originalRequestUuid:<HELLO requestUuid>,
     * sessionId, plainJsonRaw:{type, sessionId, helloRequestUuid, acceptRequestUuid, initiatorUuid,
     * responderUuid, serverTsMs}, serverSignatureB64 (over UTF-8 plainJsonRaw), signatureAlg}.
     */
    private fun establishSession(hello: PendingHello, acceptRequestUuid: String) {
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = Session(sessionId, hello.fromUuid, hello.toUuid)
        val now = System.currentTimeMillis()
        val plainJson = gson.toJson(linkedMapOf<String, Any?>(
            "type" to "SESSIONESTABLISHED",
            "sessionId" to sessionId,
            "helloRequestUuid" to hello.requestUuid,
            "acceptRequestUuid" to acceptRequestUuid,
            "initiatorUuid" to hello.fromUuid,
            "responderUuid" to hello.toUuid,
            "serverTsMs" to now,
        ))
        val sig = sign(plainJson.toByteArray(Charsets.UTF_8))
        for ((to, peer) in listOf(hello.fromUuid to hello.toUuid, hello.toUuid to hello.fromUuid)) {
            val env = linkedMapOf<String, Any?>(
                "v" to 1,
                "msgType" to "HANDSHAKE",
                "subType" to "SESSIONESTABLISHED",
                "fromUuid" to SERVER_ID,
                "toUuid" to to,
                "peerUuid" to peer,
                "serverTsMs" to now,
                "requestUuid" to UUID.randomUUID().toString(),
                "originalRequestUuid" to hello.requestUuid,
                "sessionId" to sessionId,
                "plainJsonRaw" to plainJson,
                "serverSignatureB64" to sig,
                "signatureAlg" to SIG_ALG,
            )
            deliver(to, gson.toJson(env))
        }
    }

    // ---------------------------------------------------------------- crypto helpers

    private fun sign(data: ByteArray): String {
        val s = Signature.getInstance(SIG_ALG)
        s.initSign(keyPair.private)
        s.update(data)
        return Base64.getEncoder().encodeToString(s.sign())
    }

    private fun verify(key: PublicKey, data: ByteArray, signatureB64: String): Boolean = try {
        val s = Signature.getInstance(SIG_ALG)
        s.initVerify(key)
        s.update(data)
        s.verify(b64d(signatureB64))
    } catch (_: Exception) {
        false
    }

    /** Fresh AES-256 key; returns (B64(nonce12||ciphertext||tag16), B64(RSA/ECB/PKCS1Padding(key))). */
    private fun hybridEncrypt(recipient: PublicKey, plain: ByteArray): Pair<String, String> {
        val aesKey = ByteArray(32).also { random.nextBytes(it) }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
        val blob = nonce + gcm.doFinal(plain)
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, recipient)
        val wrapped = rsa.doFinal(aesKey)
        return Base64.getEncoder().encodeToString(blob) to Base64.getEncoder().encodeToString(wrapped)
    }

    private fun aesGcmDecrypt(key: ByteArray, blob: ByteArray): ByteArray {
        require(blob.size >= 12 + 16) { "blob too short" }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob, 0, 12))
        return gcm.doFinal(blob, 12, blob.size - 12)
    }

    private fun parsePublicKeyPem(pem: String): PublicKey? = try {
        val clean = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clean)))
        if (key is RSAPublicKey && key.modulus.bitLength() >= 2048) key else null
    } catch (_: Exception) {
        null
    }

    private fun toPem(key: PublicKey): String =
        "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getEncoder().encodeToString(key.encoded).chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----"

    private fun b64d(s: String): ByteArray = Base64.getDecoder().decode(s.replace(Regex("\\s"), ""))

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun sha256Hex(data: ByteArray): String = sha256(data).joinToString("") { "%02x".format(it) }

    private fun isSha256Hex(s: String): Boolean = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun parseObject(text: String): JsonObject? = try {
        val e: JsonElement = JsonParser.parseString(text)
        if (e.isJsonObject) e.asJsonObject else null
    } catch (_: Exception) {
        null
    }

    private fun JsonObject.str(name: String): String? {
        val e = get(name) ?: return null
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isString) e.asString else null
    }

    private companion object {
        const val SIG_ALG = "SHA256withRSA"
        const val SERVER_ID = "SERVER"
    }
}
