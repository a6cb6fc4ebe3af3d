// Second-device stand-in: another phone running the chat. It registers with the backend under its
// own RSA key and speaks the app's chat protocol (as WsService does) with JVM crypto: it accepts a
// HELLO, checks, decrypts and assembles what it is sent, acknowledges each message with the status
// its own checks give, and prints what it receives. Once a session is established it sends [say]
// and [file] when given. The start runs it with -Dccam.peer=true; the chat tests use it too.
package com.ralvirix.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.*
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

fun JsonObject.str(n: String): String? = get(n)?.takeIf { it.isJsonPrimitive }?.asString
private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
private fun obj(s: String) = JsonParser.parseString(s).asJsonObject
private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
private fun unb64(s: String) = Base64.getDecoder().decode(s)
private fun now() = System.currentTimeMillis()
private fun uuid() = UUID.randomUUID().toString()

/** Device B, registered with the backend at [url]. */
class PeerClient(private val url: String, private val say: String? = null, private val file: File? = null) {
    private val gson = Gson()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val pem = "-----BEGIN PUBLIC KEY-----\n" + b64(keys.public.encoded).chunked(64).joinToString("\n") + "\n-----END PUBLIC KEY-----"
    private val http = OkHttpClient()
    val uuid = register()
    /** Inner JSON of each DATA message received (decrypted, signature checked), and of each PEERACK. */
    val received = CopyOnWriteArrayList<JsonObject>(); val acks = CopyOnWriteArrayList<JsonObject>()
    @Volatile var peerPem: String? = null
    @Volatile var sessionId: String? = null
    /** Files being received, by fileId: name, file key, the plain bytes so far. */
    private class Incoming(val name: String, val key: ByteArray, val bytes: ByteArrayOutputStream = ByteArrayOutputStream())
    private val incoming = ConcurrentHashMap<String, Incoming>()
    /** Whether [say] and [file] went out, at the first session. */
    private var spoken = false
    private val opened = CountDownLatch(1)
    private val ws = http.newWebSocket(Request.Builder().url(url.replace("http:", "ws:") + "/apiv1/ws?deviceUuid=$uuid").build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            override fun onMessage(webSocket: WebSocket, text: String) = onEnvelope(obj(text))
        }).also { opened.await(10, TimeUnit.SECONDS) }

    fun close() { ws.close(1000, null); http.dispatcher.executorService.shutdown() }

    private fun register(): String {
        val data = gson.toJson(mapOf("device_info" to mapOf("deviceModel" to "peer"), "client_public_key_pem" to pem))
        val body = gson.toJson(mapOf("registration_data" to data, "client_signature" to sign(sha256(data.toByteArray()))))
        val req = Request.Builder().url("$url/api/v1/register").post(body.toRequestBody("application/json".toMediaType())).build()
        val r = obj(http.newCall(req).execute().use { it.body!!.string() })
        return obj(String(open(r.str("encrypted_response_data")!!, r.str("aes_key_encrypted")!!))).str("device_uuid")!!
    }

    private fun onEnvelope(env: JsonObject) {
        val from = env.str("fromUuid")!!
        when (env.str("subType")) {
            "HELLO" -> obj(env.str("plainJsonRaw")!!).let { h ->
                peerPem = h.str("fromPublicKeyPem")
                signed("HANDSHAKE", "ACCEPT", from, mapOf("type" to "HANDSHAKEACCEPT", "echoHelloRequestUuid" to h.str("requestUuid"),
                    "fromPublicKeyPem" to pem), mapOf("originalRequestUuid" to h.str("requestUuid")))
            }
            "SESSIONESTABLISHED" -> {
                sessionId = env.str("sessionId")
                val to = env.str("peerUuid")!!
                println("[peer] session $sessionId with $to")
                if (!spoken) { spoken = true; say?.let { sendData(to, "TEXT", mapOf("textUtf8" to it)) }; file?.let { sendFile(to, it.name, it.readBytes()) } }
            }
            "PEERACK" -> acks += obj(env.str("plainJsonRaw")!!)
            "TEXT", "FILEMETA", "FILECHUNK", "FILEEND" -> {
                val status = try {
                    val p = obj(String(open(env.str("encryptedRequestDataB64")!!, env.str("aesKeyEncryptedB64")!!)))
                    val raw = p.str("plainJsonRaw")!!
                    val ok = Signature.getInstance("SHA256withRSA").run { initVerify(peerKey()); update(raw.toByteArray()); verify(unb64(p.str("clientSignatureB64")!!)) }
                    if (ok) obj(raw).let { received += it; take(it) } else "PEERSIGFAIL"
                } catch (e: GeneralSecurityException) { "PEERDECRYPTFAIL" }
                signed("DATA", "PEERACK", from, mapOf("type" to "PEERACK", "sessionId" to sessionId, "ackRequestUuid" to env.str("requestUuid"),
                    "status" to status))
            }
        }
    }

    /** Takes one checked DATA message: prints a text, assembles a file. Returns the ack status. */
    private fun take(m: JsonObject): String {
        val id = m.str("fileId")
        when (m.str("type")) {
            "TEXT" -> println("[peer] text: ${m.str("textUtf8")}")
            "FILEMETA" -> incoming[id!!] = Incoming(m.str("fileName")!!, unrsa(unb64(m.str("fileAesKeyEncryptedB64")!!)))
            "FILECHUNK" -> {
                val f = incoming[id] ?: return "PEERFILEASSEMBLYFAIL"
                f.bytes.write(ungcm(f.key, unb64(m.str("chunkCipherBlobB64")!!)))
            }
            "FILEEND" -> {
                val f = incoming.remove(id) ?: return "PEERFILEASSEMBLYFAIL"
                val sha = hex(sha256(f.bytes.toByteArray()))
                if (!sha.equals(m.str("fileSha256Hex"), true)) return "PEERFILEASSEMBLYFAIL"
                println("[peer] file: ${f.name}, ${f.bytes.size()} bytes, sha256=$sha")
            }
        }
        return "PEERRECEIVEDOK"
    }

    private fun inner(to: String, fields: Map<String, Any?>, req: String) =
        gson.toJson(fields + linkedMapOf("fromUuid" to uuid, "toUuid" to to, "clientTsMs" to now(), "requestUuid" to req))

    private fun signed(msgType: String, subType: String, to: String, fields: Map<String, Any?>, extra: Map<String, Any?> = emptyMap()) {
        val req = uuid(); val plain = inner(to, fields, req)
        send(msgType, subType, to, req, extra + mapOf("plainJsonRaw" to plain, "clientSignatureB64" to sign(plain.toByteArray())))
    }

    /** A DATA message as WsService sends it: signed inner JSON sealed to the peer's key. Returns its requestUuid. */
    fun sendData(to: String, type: String, fields: Map<String, Any?>): String {
        val req = uuid(); val plain = inner(to, mapOf("type" to type, "sessionId" to sessionId) + fields, req)
        val payload = gson.toJson(linkedMapOf("plainJsonRaw" to plain, "clientSignatureB64" to sign(plain.toByteArray()), "signatureAlg" to "SHA256withRSA"))
        val key = Random.nextBytes(32)
        send("DATA", type, to, req, mapOf("encryptedRequestDataB64" to b64(gcm(key, payload.toByteArray())), "aesKeyEncryptedB64" to b64(rsa(key))))
        return req
    }

    /** FILEMETA, 1 MiB FILECHUNKs, FILEEND as WsService.sendFile; chunk [tamper] gets a flipped byte. */
    fun sendFile(to: String, name: String, bytes: ByteArray, tamper: Int = -1): Pair<String, List<String>> {
        val id = uuid(); val key = Random.nextBytes(32); val sha = hex(sha256(bytes)); val size = 1 shl 20; val n = (bytes.size + size - 1) / size
        val reqs = mutableListOf(sendData(to, "FILEMETA", mapOf("fileId" to id, "fileName" to name, "mimeType" to "application/octet-stream",
            "fileSizeBytes" to bytes.size, "fileSha256Hex" to sha, "chunkSizeBytes" to size, "totalChunks" to n, "fileAesKeyEncryptedB64" to b64(rsa(key)))))
        for (i in 0 until n) {
            val part = bytes.copyOfRange(i * size, minOf(bytes.size, (i + 1) * size))
            val blob = gcm(key, part).also { if (i == tamper) it[20] = (it[20] + 1).toByte() }
            reqs += sendData(to, "FILECHUNK", mapOf("fileId" to id, "chunkIndex" to i, "chunkPlainSize" to part.size, "chunkCipherBlobB64" to b64(blob)))
        }
        reqs += sendData(to, "FILEEND", mapOf("fileId" to id, "fileSha256Hex" to sha))
        return id to reqs
    }

    private fun send(msgType: String, subType: String, to: String, req: String, extra: Map<String, Any?>) {
        ws.send(gson.toJson(linkedMapOf<String, Any?>("v" to 1, "msgType" to msgType, "subType" to subType, "fromUuid" to uuid, "toUuid" to to,
            "clientTsMs" to now(), "requestUuid" to req, "sessionId" to sessionId, "signatureAlg" to "SHA256withRSA") + extra))
    }

    private fun sign(b: ByteArray) = b64(Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(b); sign() })
    private fun peerKey() = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(peerPem!!.lines().filter { !it.startsWith("-") }.joinToString(""))))
    private fun rsa(b: ByteArray) = Cipher.getInstance("RSA/ECB/PKCS1Padding").run { init(Cipher.ENCRYPT_MODE, peerKey()); doFinal(b) }
    private fun aes(mode: Int, key: ByteArray, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    private fun gcm(key: ByteArray, plain: ByteArray) = Random.nextBytes(12).let { it + aes(Cipher.ENCRYPT_MODE, key, it).doFinal(plain) }
    private fun ungcm(key: ByteArray, blob: ByteArray) = aes(Cipher.DECRYPT_MODE, key, blob.copyOf(12)).doFinal(blob, 12, blob.size - 12)
    private fun unrsa(b: ByteArray) = Cipher.getInstance("RSA/ECB/PKCS1Padding").run { init(Cipher.DECRYPT_MODE, keys.private); doFinal(b) }
    private fun open(encB64: String, keyB64: String) = ungcm(unrsa(unb64(keyB64)), unb64(encB64))
}
