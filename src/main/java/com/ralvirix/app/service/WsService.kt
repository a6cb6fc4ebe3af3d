/*
 * Runs a long-lived Android service that keeps one WebSocket per device uuid and carries
 * end-to-end encrypted chat text and chunked files between peers. Outgoing calls run on
 * serviceScope: they build an inner JSON, sign it with the device key, wrap it with a fresh
 * AES-GCM key sealed by the peer's RSA key, put it in an envelope, log a ChatEvent and send it.
 * Incoming frames go from the transport listener to handleIncoming, which dispatches on subType.
 * Handshake handlers fill the shared sessions map with the peer key (HELLO/ACCEPT) and the
 * sessionId (SESSIONESTABLISHED); sending needs both. File receipt needs FILEMETA before FILECHUNK
 * and FILEEND, because incomingFiles holds the assembly between them.
 */
package com.ralvirix.app.service

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64

import com.ralvirix.app.core.CcamKeyManager
import com.ralvirix.app.core.CcamPreferences
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.SHA256Calculator
import com.ralvirix.app.core.TimeProvider
import com.ralvirix.app.db.CcamDatabase
import com.ralvirix.app.db.ChatEvent
import com.ralvirix.app.db.ChatSession
import com.ralvirix.app.network.WsTransport
import com.ralvirix.app.notification.ChatNotificationManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Started with onStartCommand to open the socket and bound by in-process clients through
 * LocalBinder. Every lateinit dependency is set in onCreate, so no public method can be used
 * before the system has created the service.
 */
class WsService : Service() {

    private val binder = LocalBinder()

    private val logger = Logger.getInstance()
    /**
     * prefs, db, keyManager and transport are assigned only in onCreate; touching them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: CcamPreferences
    private lateinit var db: CcamDatabase
    private lateinit var keyManager: CcamKeyManager
    private lateinit var transport: WsTransport

    private val gson = Gson()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines. Dispatchers.IO
     * runs the database and file work. Cancelling this scope in onDestroy is also the signal
     * scheduleReconnect checks.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Bound to the main looper, so every delayed reconnect runs connect() on the main thread.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Fixed wait before each reconnect attempt; it does not grow after repeated failures.
     */
    private val reconnectDelayMs = 2000L

    // ====== НАСТРОЙ ПОД СЕБЯ ======
    private val baseUrlHttp = System.getProperty("ccam.backend.url", "http://203.0.113.10:8000")
    /**
     * 1 MiB, which is 1048576 bytes per chunk. The value also goes into FILEMETA, so the receiver
     * learns the sender's chunk size.
     */
    private val chunkSizeBytes = 1 * 1024 * 1024
    /**
     * After every 4th chunk the sender pauses 20 ms. With 10 chunks the pauses come after chunks 4
     * and 8.
     */
    private val chunkWindow = 4
    /**
     * The limit counts UTF-8 bytes, not characters. 4096 ASCII characters pass, but 2049 Cyrillic
     * characters (2 bytes each, 4098 bytes) are rejected.
     */
    private val maxTextBytesUtf8 = 4096
    // ===============================

    private var wsOpen = false
    /**
     * Set just before transport.connect and cleared on open, close or failure. It stops a second
     * connect from starting while the first is still pending.
     */
    @Volatile private var connecting = false

    /**
     * Per-peer handshake state. The peer key comes from HELLO or ACCEPT. The pending HELLO id and
     * time drive the throttle and the ACCEPT echo check. The sessionId and its time come from
     * SESSIONESTABLISHED.
     */
    private data class SessionState(
        val peerUuid: String,
        var peerPublicKeyPem: String? = null,
        var pendingHelloRequestUuid: String? = null,
        var pendingHelloAtMs: Long? = null,

        var sessionId: String? = null,
        var establishedAtMs: Long? = null
    )

    /**
     * Keyed by peer uuid. It is read and written both from serviceScope coroutines and from the
     * transport listener's callbacks, hence the concurrent map.
     */
    private val sessions = ConcurrentHashMap<String, SessionState>()
    private lateinit var timeProvider: TimeProvider

    /**
     * Receive-side state for one file, from FILEMETA to FILEEND. outFile grows by one appended
     * chunk at a time, and fileAesKey decrypts every chunk of that file.
     */
    private data class IncomingFileAssembly(
        val sessionId: String,
        val fromUuid: String,
        val toUuid: String,
        val fileId: String,
        val fileName: String,
        val mimeType: String,
        val fileSizeBytes: Long,
        val fileSha256Hex: String?,
        val totalChunks: Int,
        val chunkSizeBytes: Int,
        val fileAesKey: ByteArray,
        var receivedChunks: Int = 0,
        val outFile: File
    )

    /**
     * Keyed by sessionId and fileId concatenated with no separator. It is filled at FILEMETA and
     * removed at FILEEND, whether the hash matches or not.
     */
    private val incomingFiles = mutableMapOf<String, IncomingFileAssembly>()

    /**
     * Gives in-process clients a direct reference to this service instance, so they can call
     * sendText, sendFile and the session helpers.
     */
    inner class LocalBinder : Binder() {
        fun getService(): WsService = this@WsService
    }

    /**
     * Binding does not open the socket; clients call ensureConnected or start the service for
     * that.
     */
    override fun onBind(intent: Intent?): IBinder = binder
    
    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }
    
    /**
     * Notification channels and startForeground each sit in their own try, so a failure in either
     * is logged and connect() still runs. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.info("WsService", "onStartCommand() start flags=$flags startId=$startId")
        
        try {
            ChatNotificationManager.ensureChannels(applicationContext)
            logger.info("WsService", "ensureChannels ok (onStartCommand)")
        } catch (e: Exception) {
            logger.error("WsService", "ensureChannels FAILED (onStartCommand): ${e.message}", e)
        }
        
        try {
            val notif = ChatNotificationManager.buildForegroundNotification(applicationContext)
            startForeground(ChatNotificationManager.foregroundNotificationId(), notif)
            logger.info("WsService", "startForeground OK")
        } catch (e: Exception) {
            logger.error("WsService", "startForeground FAILED: ${e.message}", e)
        }
        
        // A no-op when a socket is already open or still connecting, so repeated start commands
        // never open a second socket.
        connect()
        logger.info("WsService", "onStartCommand() connect() called")
        
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        logger.warn("WsService", "onTaskRemoved app swiped from recents")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Clears pending reconnects first, then disconnects, then cancels the scope. A close callback
     * that arrives later finds the scope inactive and schedules nothing.
     */
    override fun onDestroy() {
        // Each teardown step is wrapped separately so one throwing step does not skip the rest.
        try { reconnectHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { transport.disconnect() } catch (_: Exception) {}
        wsOpen = false
        // After this call, serviceScope.isActive is false, which scheduleReconnect relies on.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        timeProvider = NtpTimeProvider()
        logger.info("WsService", "onCreate() start")

        prefs = CcamPreferences(applicationContext)
        val myUuid = prefs.getDeviceUuid()
        logger.info("WsService", "prefs init ok (hasUuid=${!myUuid.isNullOrBlank()})")

        db = CcamDatabase.getInstance(applicationContext)
        logger.info("WsService", "db init ok")

        keyManager = CcamKeyManager()
        logger.info("WsService", "keyManager init ok (hasKeyPair=${keyManager.hasKeyPair()})")

        // Built once with the base URL; every connect and reconnect reuses this same transport.
        transport = WsTransport(baseUrlHttp)
        logger.info("WsService", "transport init ok (baseUrlHttp=$baseUrlHttp)")
        
        // A channel failure is logged and not rethrown, so onCreate still completes and the
        // service stays usable.
        try {
            ChatNotificationManager.ensureChannels(applicationContext)
            logger.info("WsService", "notification channels ensured")
        } catch (e: Exception) {
            logger.error("WsService", "ensureChannels FAILED: ${e.message}", e)
        }
        
        logger.info("WsService", "onCreate() done")
    }

    // ---------------- Публичные методы ----------------

    fun ensureConnected() = connect()

    /**
     * Sends a signed, unencrypted HELLO carrying this device's public key, unless a fresh session
     * or a very recent HELLO already exists for the peer. The reply arrives later as ACCEPT, and
     * the sessionId arrives as SESSIONESTABLISHED.
     */
    fun startHandshake(peerUuid: String) {
        serviceScope.launch {
            val myUuid = prefs.getDeviceUuid()
            if (myUuid.isNullOrBlank()) {
                logger.warn("WsService", "startHandshake: no deviceUuid")
                return@launch
            }
            if (peerUuid == myUuid) {
                logger.warn("WsService", "startHandshake ignored (self) peerUuid=$peerUuid")
                return@launch
            }

            // Returns at once when the socket is already open or connecting.
            ensureConnected()

            // A first contact with a peer creates an empty state that later handshake messages
            // fill in.
            val st = sessions.getOrPut(peerUuid) { SessionState(peerUuid) }

            // если сессия уже есть — не шлём HELLO
            val now = nowMs()
            // An established session younger than 120000 ms suppresses a new HELLO. Established at
            // t, a call at t+90000 returns here; a call at t+130000 sends a fresh HELLO, and the
            // old sessionId stays in place until SESSIONESTABLISHED replaces it.
            val est = st.establishedAtMs
            if (!st.sessionId.isNullOrBlank() && est != null) {
                // 2 минуты TTL
                if (now - est < 2 * 60 * 1000L) return@launch
            }

            // если уже уходил HELLO недавно (последние ~2 секунды) — не дублируем
            val pendAt = st.pendingHelloAtMs
            // A HELLO pending for less than 2000 ms blocks a duplicate. Pending at 1000 with now
            // at 2500 gives 1500, so the call is throttled; at 3500 the gap is 2500 and a new
            // HELLO goes out.
            if (!st.pendingHelloRequestUuid.isNullOrBlank() && pendAt != null) {
                if (now - pendAt < 2000L) {
                    logger.info("WsService", "startHandshake throttled: pending HELLO exists peer=$peerUuid pending=${st.pendingHelloRequestUuid}")
                    return@launch
                }
            }

            // The pending id and time are recorded before the key check below, so even an aborted
            // attempt throttles calls for the next 2 seconds.
            val helloReqUuid = UUID.randomUUID().toString()
            st.pendingHelloRequestUuid = helloReqUuid
            st.pendingHelloAtMs = nowMs()

            val clientPubPem = keyManager.getPublicKeyPEM()
            if (clientPubPem.isNullOrBlank()) {
                logger.error("WsService", "startHandshake: client public key PEM missing")
                return@launch
            }

            // linkedMapOf fixes the key order of the JSON. The signature covers this exact string,
            // and the same string travels as plainJsonRaw, so the receiver verifies identical
            // bytes.
            val helloPlain = linkedMapOf(
                "type" to "HANDSHAKEHELLO",
                "fromUuid" to myUuid,
                "toUuid" to peerUuid,
                "clientTsMs" to nowMs(),
                "requestUuid" to helloReqUuid,
                "fromPublicKeyPem" to clientPubPem
            )
            val helloPlainJson = gson.toJson(helloPlain)

            // signBytes logs its own failure and returns null; the HELLO is then neither stored
            // nor sent.
            val sig = signBytes(helloPlainJson.toByteArray(Charsets.UTF_8)) ?: return@launch

            // Handshake envelopes carry the plain JSON and signature in the clear, because the
            // peer's public key is not yet known to encrypt to.
            val env = makeEnvelope(
                msgType = "HANDSHAKE",
                subType = "HELLO",
                fromUuid = myUuid,
                toUuid = peerUuid,
                requestUuid = helloReqUuid,
                plainJsonRaw = helloPlainJson,
                clientSignatureB64 = sig
            )

            logger.info("WsService", "OUT HELLO to=$peerUuid req=$helloReqUuid")
            // локально пишем событие
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = null,
                direction = "OUT",
                kind = "HANDSHAKEHELLO",
                requestUuid = helloReqUuid,
                payloadText = helloPlainJson,
                status = "SENT",
                tsMs = nowMs()
            ))
            // The event was stored with status SENT before this call; sendEnvelope only logs a
            // failed send and changes no stored status.
            sendEnvelope(env)
        }
    }

    /**
     * Needs both the sessionId and the peer key from the handshake. Without them it starts a
     * handshake, and this text is neither stored nor sent.
     */
    fun sendText(peerUuid: String, text: String) {
        serviceScope.launch {
            val myUuid = prefs.getDeviceUuid() ?: return@launch
            val st = sessions[peerUuid]
            val sessionId = st?.sessionId
            val peerPub = st?.peerPublicKeyPem
            // Same test as isSessionReady; the 2-minute window in startHandshake is not checked
            // here.
            if (sessionId.isNullOrBlank() || peerPub.isNullOrBlank()) {
                logger.warn("WsService", "sendText: session not established for peer=$peerUuid; starting handshake")
                startHandshake(peerUuid)
                return@launch
            }

            // Checked after the session test, so an over-long text to a peer with no session still
            // triggers a handshake.
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (bytes.size > maxTextBytesUtf8) {
                logger.warn("WsService", "sendText: too long ${bytes.size} bytes")
                return@launch
            }

            val reqUuid = UUID.randomUUID().toString()
            // The signed inner JSON repeats sessionId, sender, recipient and a fresh requestUuid;
            // the receiver stores it as the message body.
            val plain = linkedMapOf(
                "type" to "TEXT",
                "sessionId" to sessionId,
                "fromUuid" to myUuid,
                "toUuid" to peerUuid,
                "clientTsMs" to nowMs(),
                "requestUuid" to reqUuid,
                "textUtf8" to text
            )
            val plainJson = gson.toJson(plain)

            val sig = signBytes(plainJson.toByteArray(Charsets.UTF_8)) ?: return@launch

            // The signed JSON and its signature are wrapped together and then encrypted as one
            // block, so the envelope shows only routing fields and ciphertext.
            val payloadPlain = linkedMapOf(
                "plainJsonRaw" to plainJson,
                "clientSignatureB64" to sig,
                "signatureAlg" to "SHA256withRSA"
            )
            val payloadJson = gson.toJson(payloadPlain).toByteArray(Charsets.UTF_8)

            // first is the base64 AES-GCM blob and second is the base64 RSA-sealed AES key;
            // makeEnvelope takes them in that order.
            val enc = hybridEncryptForRecipient(peerPub, payloadJson) ?: return@launch

            val env = makeEnvelope(
                msgType = "DATA",
                subType = "TEXT",
                fromUuid = myUuid,
                toUuid = peerUuid,
                requestUuid = reqUuid,
                sessionId = sessionId,
                encryptedRequestDataB64 = enc.first,
                aesKeyEncryptedB64 = enc.second
            )

            logger.info("WsService", "OUT TEXT to=$peerUuid sessionId=$sessionId req=$reqUuid bytes=${bytes.size}")
            // Stores the readable inner JSON, not the ciphertext, as this device's copy of the
            // message.
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = sessionId,
                direction = "OUT",
                kind = "TEXT",
                requestUuid = reqUuid,
                payloadText = plainJson,
                status = "SENT",
                tsMs = nowMs()
            ))
            sendEnvelope(env)
        }
    }

    /**
     * Sends FILEMETA, then one FILECHUNK per read of the file, then FILEEND, all under one
     * sessionId and fileId. Unlike sendText, it does not start a handshake when there is no
     * session.
     */
    fun sendFile(peerUuid: String, uri: Uri) {
        serviceScope.launch {
            val myUuid = prefs.getDeviceUuid() ?: return@launch
            val st = sessions[peerUuid]
            val sessionId = st?.sessionId
            val peerPub = st?.peerPublicKeyPem
            if (sessionId.isNullOrBlank() || peerPub.isNullOrBlank()) {
                logger.warn("WsService", "sendFile: session not established for peer=$peerUuid")
                return@launch
            }

            val resolver = applicationContext.contentResolver
            // When no display name can be read, a random name is used.
            val originalName = queryDisplayName(uri) ?: "file-${UUID.randomUUID()}"
            val mime = resolver.getType(uri) ?: "application/octet-stream"

            // копируем во временный файл в cache
            val temp = File(cacheDir, "ccam_send_${UUID.randomUUID()}")
            // Copying to a cache file first fixes the size and hash before anything is sent. A
            // null input stream ends the call before any file is written.
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(temp).use { out ->
                    input.copyTo(out)
                }
            } ?: run {
                logger.warn("WsService", "sendFile: cannot open input stream")
                return@launch
            }

            val size = temp.length()
            // The hash is taken from the cache copy and sent in FILEMETA and FILEEND; the receiver
            // compares it against its reassembled file.
            val sha256 = try { SHA256Calculator().calculateSHA256(temp) } catch (e: Exception) {
                logger.error("WsService", "sendFile sha256 failed: ${e.message}")
                temp.delete()
                return@launch
            }

            // Ceiling division. 2621440 bytes gives (2621440 + 1048575) / 1048576 = 3 chunks. An
            // empty file gives 0, and the loop below sends no chunk.
            val totalChunks = ((size + chunkSizeBytes - 1) / chunkSizeBytes).toInt()
            val fileId = UUID.randomUUID().toString()
            logger.info("WsService", "OUT FILE start to=$peerUuid sessionId=$sessionId fileId=$fileId chunks=$totalChunks size=$size")

            // 1) FILEMETA (fileAesKey, зашифрованный RSA получателя)
            val fileAesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // One random 32-byte key, sealed to the peer's RSA key, covers every chunk of this
            // file. Each chunk still gets its own random nonce inside aesGcmEncrypt.
            val keyPart = rsaEncryptPkcs1v15ToPem(peerPub, fileAesKey) ?: run {
                logger.warn("WsService", "sendFile: cannot encrypt fileAesKey to peer")
                temp.delete()
                return@launch
            }
            val fileAesKeyEncB64 = Base64.encodeToString(keyPart, Base64.NO_WRAP)

            val metaReq = UUID.randomUUID().toString()
            val metaPlain = linkedMapOf(
                "type" to "FILEMETA",
                "sessionId" to sessionId,
                "fromUuid" to myUuid,
                "toUuid" to peerUuid,
                "clientTsMs" to nowMs(),
                "requestUuid" to metaReq,
                "fileId" to fileId,
                "fileName" to originalName,
                "mimeType" to mime,
                "fileSizeBytes" to size,
                "fileSha256Hex" to sha256,
                "chunkSizeBytes" to chunkSizeBytes,
                "totalChunks" to totalChunks,
                "fileAesKeyEncryptedB64" to fileAesKeyEncB64
            )
            val metaPlainJson = gson.toJson(metaPlain)
            // Every abort from here on deletes the cache copy before returning.
            val metaSig = signBytes(metaPlainJson.toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

            val metaPayload = linkedMapOf(
                "plainJsonRaw" to metaPlainJson,
                "clientSignatureB64" to metaSig,
                "signatureAlg" to "SHA256withRSA"
            )
            // The meta, which already holds the sealed file key, is hybrid-encrypted again like
            // any other data message.
            val metaEnc = hybridEncryptForRecipient(peerPub, gson.toJson(metaPayload).toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

            // The positional arguments follow makeEnvelope's parameter order, so null is
            // originalRequestUuid and sessionId comes next.
            val envMeta = makeEnvelope("DATA", "FILEMETA", myUuid, peerUuid, metaReq, null, sessionId, metaEnc.first, metaEnc.second)
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = sessionId,
                direction = "OUT",
                kind = "FILEMETA",
                requestUuid = metaReq,
                payloadText = metaPlainJson,
                fileId = fileId,
                status = "SENT",
                tsMs = nowMs()
            ))
            sendEnvelope(envMeta)

            // 2) FILECHUNK по 1MB
            temp.inputStream().use { inp ->
                val buf = ByteArray(chunkSizeBytes)
                // index counts chunks already sent and becomes chunkIndex.
                var index = 0
                while (true) {
                    // read returns -1 at end of file, which ends the loop through the check below.
                    val r = inp.read(buf)
                    if (r <= 0) break
                    // The buffer is reused, so only the first r bytes are copied out. The last
                    // chunk is then as long as the data actually read.
                    val chunkPlain = buf.copyOfRange(0, r)

                    // Only this blob is encrypted with the file key; the signed chunk JSON around
                    // it is then hybrid-encrypted to the peer as well.
                    val blob = aesGcmEncrypt(fileAesKey, chunkPlain)
                    val blobB64 = Base64.encodeToString(blob, Base64.NO_WRAP)

                    val chunkReq = UUID.randomUUID().toString()
                    // chunkPlainSize lets the receiver trim the decrypted chunk to exactly this
                    // many bytes.
                    val chunkPlainObj = linkedMapOf(
                        "type" to "FILECHUNK",
                        "sessionId" to sessionId,
                        "fromUuid" to myUuid,
                        "toUuid" to peerUuid,
                        "clientTsMs" to nowMs(),
                        "requestUuid" to chunkReq,
                        "fileId" to fileId,
                        "chunkIndex" to index,
                        "chunkPlainSize" to r,
                        "chunkCipherBlobB64" to blobB64
                    )
                    val chunkPlainJson = gson.toJson(chunkPlainObj)
                    // A failure here stops the transfer mid-file. Chunks already sent stay sent,
                    // and no FILEEND follows.
                    val chunkSig = signBytes(chunkPlainJson.toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

                    val payload = linkedMapOf(
                        "plainJsonRaw" to chunkPlainJson,
                        "clientSignatureB64" to chunkSig,
                        "signatureAlg" to "SHA256withRSA"
                    )
                    val chunkEnc = hybridEncryptForRecipient(peerPub, gson.toJson(payload).toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

                    val envChunk = makeEnvelope("DATA", "FILECHUNK", myUuid, peerUuid, chunkReq, null, sessionId, chunkEnc.first, chunkEnc.second)
                    // Chunks are not stored as ChatEvents; only FILEMETA and FILEEND are logged
                    // for an outgoing file.
                    sendEnvelope(envChunk)

                    index++

                    if (index % chunkWindow == 0) {
                        // pauseBriefly blocks this IO thread for 20 ms after every chunkWindow
                        // chunks.
                        pauseBriefly()
                    }
                }
            }

            // 3) FILEEND
            val endReq = UUID.randomUUID().toString()
            // FILEEND repeats the file hash so the receiver can check the whole reassembled file
            // against it.
            logger.info("WsService", "OUT FILEEND to=$peerUuid fileId=$fileId req=$endReq")
            val endPlain = linkedMapOf(
                "type" to "FILEEND",
                "sessionId" to sessionId,
                "fromUuid" to myUuid,
                "toUuid" to peerUuid,
                "clientTsMs" to nowMs(),
                "requestUuid" to endReq,
                "fileId" to fileId,
                "fileSha256Hex" to sha256
            )
            val endPlainJson = gson.toJson(endPlain)
            val endSig = signBytes(endPlainJson.toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

            val endPayload = linkedMapOf(
                "plainJsonRaw" to endPlainJson,
                "clientSignatureB64" to endSig,
                "signatureAlg" to "SHA256withRSA"
            )
            val endEnc = hybridEncryptForRecipient(peerPub, gson.toJson(endPayload).toByteArray(Charsets.UTF_8)) ?: run { temp.delete(); return@launch }

            val envEnd = makeEnvelope("DATA", "FILEEND", myUuid, peerUuid, endReq, null, sessionId, endEnc.first, endEnc.second)
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = sessionId,
                direction = "OUT",
                kind = "FILEEND",
                requestUuid = endReq,
                payloadText = endPlainJson,
                fileId = fileId,
                status = "SENT",
                tsMs = nowMs()
            ))
            sendEnvelope(envEnd)

            // Reached only when every step succeeded; each earlier abort deletes the cache copy
            // itself.
            temp.delete()
        }
    }

    /**
     * True once both a sessionId and a peer key are known; the age of the session is not
     * considered.
     */
    fun isSessionReady(peerUuid: String): Boolean {
        val st = sessions[peerUuid] ?: return false
        return !st.sessionId.isNullOrBlank() && !st.peerPublicKeyPem.isNullOrBlank()
    }

    /**
     * Starts a handshake only when isSessionReady is false; startHandshake adds its own age and
     * throttle checks.
     */
    fun ensureSession(peerUuid: String) {
        if (!isSessionReady(peerUuid)) startHandshake(peerUuid)
    }

    // ---------------- WebSocket ----------------

    @Synchronized
    private fun connect() {
        // Runs under the instance lock, so the check and the setting of connecting below cannot
        // interleave between a main-thread reconnect and an IO-thread caller.
        if (wsOpen || connecting) return

        val myUuid = prefs.getDeviceUuid()
        if (myUuid.isNullOrBlank()) {
            logger.warn("WsService", "No deviceUuid yet, not connecting")
            // Without a device uuid there is nothing to register, so the service stops itself
            // instead of retrying.
            stopSelf()
            return
        }

        // Set before transport.connect, so a concurrent call returns at the check above.
        connecting = true
        logger.info("WsService", "Connecting WS for deviceUuid=$myUuid")

        // Callbacks keep the two flags in step: open sets wsOpen, while close and failure clear
        // both and schedule one reconnect.
        transport.connect(myUuid, object : WsTransport.Listener {
            override fun onOpen() {
                logger.info("WsService", "WS open")
                wsOpen = true
                connecting = false
            }

            override fun onText(text: String) {
                // Runs on whatever thread the transport delivers frames on; handlers launch
                // database work onto serviceScope.
                handleIncoming(text)
            }

            override fun onClosed(code: Int, reason: String) {
                logger.warn("WsService", "WS closed code=$code reason=$reason")
                wsOpen = false
                connecting = false
                // Close and failure both go through scheduleReconnect, which keeps at most one
                // reconnect pending.
                scheduleReconnect()
            }

            override fun onFailure(t: Throwable) {
                logger.error("WsService", "WS failure ${t.message}", t)
                wsOpen = false
                connecting = false
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (!serviceScope.isActive) return // destroyed: its socket's close comes after onDestroy
        // Clears any earlier pending reconnect, so a close followed by a failure still posts only
        // one connect.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectHandler.postDelayed({ connect() }, reconnectDelayMs)
    }

    /**
     * Logs success or failure with the first 160 characters of the envelope; failures are not
     * retried or queued.
     */
    private fun sendEnvelope(envJson: String) {
        val ok = transport.sendText(envJson)
        if (ok) logger.info("WsService", "sendEnvelope ok bytes=${envJson.length} head=${envJson.take(160)}")
        else logger.warn("WsService", "sendEnvelope FAILED bytes=${envJson.length} head=${envJson.take(160)}")
    }

    // ---------------- Входящие + авто-ответы ----------------

    private fun handleIncoming(text: String) {
        // Any exception thrown inside a handler, such as malformed inner JSON or bad base64, also
        // lands in this catch and is logged as a parse failure.
        try {
            val env = JsonParser.parseString(text).asJsonObject
            // Frames missing subType, fromUuid or toUuid are dropped without a log line.
            val subType = env["subType"]?.asString ?: return
            val fromUuid = env["fromUuid"]?.asString ?: return
            val toUuid = env["toUuid"]?.asString ?: return

            when (subType) {
                "HELLO" -> handleHandshakeHello(env, fromUuid, toUuid)
                "ACCEPT" -> handleHandshakeAccept(env, fromUuid, toUuid)
                "SESSIONESTABLISHED" -> handleHandshakeSessionEstablished(env, fromUuid, toUuid)

                "TEXT", "FILEMETA", "FILECHUNK", "FILEEND" -> handleDataEncrypted(env, fromUuid, toUuid, subType)

                "SERVERRECEIPT" -> handleServerReceipt(env)
                "PEERACK" -> handlePeerAck(env)
            }

            // Logged after dispatch, so a handler that throws skips this line. Unknown subtypes
            // still reach it.
            logger.info("WsService", "IN subType=$subType from=$fromUuid to=$toUuid len=${text.length}")
        } catch (e: Exception) {
            logger.error("WsService", "handleIncoming parse failed ${e.message}")
        }
    }

    /**
     * Checks the server's signature on a receipt against the stored server key and hands the
     * result to the suspend overload. A wrong algorithm, a missing server key or unparsable inner
     * JSON drops the receipt.
     */
    private fun handleServerReceipt(env: JsonObject) {
        val plainJsonRaw = env["plainJsonRaw"]?.asString ?: return
        val sigB64 = env["serverSignatureB64"]?.asString ?: return
        val alg = env["signatureAlg"]?.asString ?: "SHA256withRSA"
        // Only SHA256withRSA is accepted; a missing field counts as that value.
        if (alg != "SHA256withRSA") return

        val serverPub = prefs.getServerPublicKeyPem() ?: return
        // A bad signature does not drop the receipt; it is stored below with status SIGBAD.
        val ok = verifyServerSignature(serverPub, plainJsonRaw.toByteArray(Charsets.UTF_8), sigB64)
        logger.info("WsService", "SERVERRECEIPT signature ok=$ok")

        val plainObj = try { JsonParser.parseString(plainJsonRaw).asJsonObject } catch (_: Exception) { return }
        val originalReq = plainObj["originalRequestUuid"]?.asString

        // The event lookup and insert are database calls, so they move onto serviceScope.
        serviceScope.launch { handleServerReceipt(originalReq, env, plainJsonRaw, ok) }
    }

    /**
     * Stores the receipt under the peer of the original outgoing event, with status SIGOK or
     * SIGBAD from the check already done.
     */
    private suspend fun handleServerReceipt(
        originalRequestUuid: String?,
        env: JsonObject,
        plainJsonRaw: String?,
        ok: Boolean
    ) {
        var peerUuid: String? = null

        // The peer comes only from the stored event of the original request. No id, or no matching
        // event, drops the receipt.
        if (!originalRequestUuid.isNullOrBlank()) {
            val origEv = db.chatDao().getEventByRequestUuid(originalRequestUuid)
            peerUuid = origEv?.peerUuid
        }

        val myUuid = prefs.getDeviceUuid()
        if (peerUuid == null) return
        // Receipts whose peer is this device itself are not stored.
        if (!myUuid.isNullOrBlank() && peerUuid == myUuid) return

        // sessionId and requestUuid come from the receipt envelope, while the peer comes from the
        // stored original event.
        val dao = db.chatDao()
        dao.insertEvent(
            ChatEvent(
                peerUuid = peerUuid,
                sessionId = env["sessionId"]?.asString,

                direction = "IN",
                kind = "SERVERRECEIPT",

                requestUuid = env["requestUuid"]?.asString,
                originalRequestUuid = originalRequestUuid,           // 指向原始请求
                payloadText = plainJsonRaw,

                status = if (ok) "SIGOK" else "SIGBAD",
                tsMs = nowMs()
            )
        )
    }

    /**
     * Sleeps the current thread for 20 ms; it never suspends.
     */
    private suspend fun pauseBriefly() {
        Thread.sleep(20)
    }

    /**
     * Stores a peer's acknowledgement as an IN event with status RECEIVED. The peer is the
     * envelope's fromUuid, and the inner plainJsonRaw is kept as text.
     */
    private fun handlePeerAck(env: JsonObject) {
        val plainJsonRaw = env["plainJsonRaw"]?.asString ?: return
        val peerUuid = env["fromUuid"]?.asString ?: return
        serviceScope.launch {
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = env["sessionId"]?.asString,
                direction = "IN",
                kind = "PEERACK",
                requestUuid = env["requestUuid"]?.asString,
                payloadText = plainJsonRaw,
                status = "RECEIVED",
                tsMs = nowMs()
            ))
        }
    }

    /** Sets [st]'s peer key from a HELLO or ACCEPT; false, and the message is ignored, when the peer has another key already. */
    private fun takePeerKey(st: SessionState, peerPubPem: String, subType: String): Boolean {
        // A peer's key, once known, is not replaced by one that a later handshake message carries
        if (st.peerPublicKeyPem != null && st.peerPublicKeyPem != peerPubPem) {
            logger.warn("WsService", "$subType from=${st.peerUuid} carries another public key; ignored")
            return false
        }
        // Reached for a first key or for the same key again; either way the stored value holds
        // that key.
        st.peerPublicKeyPem = peerPubPem
        return true
    }

    /**
     * Answers a HELLO addressed to this device. It records the sender's public key, logs the
     * HELLO, and replies with a signed ACCEPT that echoes the HELLO's requestUuid so the initiator
     * can match it.
     */
    private fun handleHandshakeHello(env: JsonObject, fromUuid: String, toUuid: String) {
        val myUuid = prefs.getDeviceUuid() ?: return
        if (toUuid != myUuid) return

        // ====== ВАЖНО: игнорируем собственный HELLO ======
        if (fromUuid == myUuid) {
            logger.warn("WsService", "ignoring HELLO from myself uuid=$fromUuid")
            return
        }
        // =================================================

        val plainJsonRaw = env["plainJsonRaw"]?.asString ?: return

        // A malformed plainJsonRaw throws here; the exception surfaces in handleIncoming's catch.
        val inner = JsonParser.parseString(plainJsonRaw).asJsonObject
        val peerPubPem = inner["fromPublicKeyPem"]?.asString ?: return
        val helloReq = inner["requestUuid"]?.asString ?: return

        // On the answering side, the key is stored now, but the sessionId arrives only later with
        // SESSIONESTABLISHED.
        val st = sessions.getOrPut(fromUuid) { SessionState(fromUuid) }
        if (!takePeerKey(st, peerPubPem, "HELLO")) return

        // The insert runs on serviceScope, so it may finish before or after the ACCEPT below is
        // sent.
        serviceScope.launch {
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = fromUuid,
                sessionId = null,
                direction = "IN",
                kind = "HANDSHAKEHELLO",
                requestUuid = helloReq,
                payloadText = plainJsonRaw,
                status = "RECEIVED",
                tsMs = nowMs()
            ))
        }

        // отвечаем ACCEPT отправителю HELLO
        val myPubPem = keyManager.getPublicKeyPEM() ?: return
        // When this device has no public key, the method has already returned above, with the peer
        // key stored and the HELLO logged.
        val acceptReq = UUID.randomUUID().toString()

        val acceptPlain = linkedMapOf(
            "type" to "HANDSHAKEACCEPT",
            "fromUuid" to myUuid,
            "toUuid" to fromUuid,
            "clientTsMs" to nowMs(),
            "requestUuid" to acceptReq,
            "echoHelloRequestUuid" to helloReq,
            "fromPublicKeyPem" to myPubPem
        )
        val acceptPlainJson = gson.toJson(acceptPlain)
        val sig = signBytes(acceptPlainJson.toByteArray(Charsets.UTF_8)) ?: return

        // originalRequestUuid on the envelope and echoHelloRequestUuid in the signed JSON both
        // point back to the HELLO.
        val env2 = makeEnvelope(
            msgType = "HANDSHAKE",
            subType = "ACCEPT",
            fromUuid = myUuid,
            toUuid = fromUuid,
            requestUuid = acceptReq,
            originalRequestUuid = helloReq,
            plainJsonRaw = acceptPlainJson,
            clientSignatureB64 = sig
        )
        sendEnvelope(env2)

        serviceScope.launch {
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = fromUuid,
                sessionId = null,
                direction = "OUT",
                kind = "HANDSHAKEACCEPT",
                requestUuid = acceptReq,
                payloadText = acceptPlainJson,
                status = "SENT",
                tsMs = nowMs()
            ))
        }
    }

    /**
     * Processes the reply to this device's HELLO. It stores the responder's key, logs the ACCEPT
     * and checks the echoed HELLO id; the sessionId itself still has to come from
     * SESSIONESTABLISHED.
     */
    private fun handleHandshakeAccept(env: JsonObject, fromUuid: String, toUuid: String) {
        val myUuid = prefs.getDeviceUuid() ?: return
        if (toUuid != myUuid) return

        // ====== ВАЖНО: игнорируем собственный ACCEPT ======
        if (fromUuid == myUuid) {
            logger.warn("WsService", "ignoring ACCEPT from myself uuid=$fromUuid")
            return
        }
        // ================================================

        val plainJsonRaw = env["plainJsonRaw"]?.asString ?: return

        val inner = JsonParser.parseString(plainJsonRaw).asJsonObject
        val peerPubPem = inner["fromPublicKeyPem"]?.asString ?: return
        val echoHelloReq = inner["echoHelloRequestUuid"]?.asString ?: return

        val st = sessions.getOrPut(fromUuid) { SessionState(fromUuid) }
        // The key is taken, and the event below logged, before the echo check, so a mismatched
        // ACCEPT still leaves its key stored.
        if (!takePeerKey(st, peerPubPem, "ACCEPT")) return

        serviceScope.launch {
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = fromUuid,
                sessionId = null,
                direction = "IN",
                kind = "HANDSHAKEACCEPT",
                requestUuid = inner["requestUuid"]?.asString,
                payloadText = plainJsonRaw,
                status = "RECEIVED",
                tsMs = nowMs()
            ))
        }

        // Compared only when a HELLO is pending. Pending "a" with echo "b" is rejected, while no
        // pending HELLO accepts any echo. The pending id is not cleared after a match.
        if (st.pendingHelloRequestUuid != null && st.pendingHelloRequestUuid != echoHelloReq) {
            logger.warn("WsService", "ACCEPT echoHelloRequestUuid mismatch")
            return
        }

        // Nothing changes on success beyond the stored key; isSessionReady stays false until
        // SESSIONESTABLISHED.
        logger.info("WsService", "ACCEPT ok from=$fromUuid hello=$echoHelloReq; waiting SESSIONESTABLISHED from server")
    }

    /**
     * Applies the sessionId that the server announces for a peer, taking the peer from the
     * envelope's peerUuid rather than from fromUuid. Its establishment time starts the 2-minute
     * window that startHandshake checks.
     */
    private fun handleHandshakeSessionEstablished(env: JsonObject, fromUuid: String, toUuid: String) {
        val myUuid = prefs.getDeviceUuid() ?: return
        if (toUuid != myUuid) return

        val plainJsonRaw = env["plainJsonRaw"]?.asString ?: return
        val plainObj = JsonParser.parseString(plainJsonRaw).asJsonObject
        val sessionId = plainObj["sessionId"]?.asString ?: return

        // peerUuid собеседника берём из конверта
        val peerUuid = env["peerUuid"]?.asString
        // Without peerUuid there is no state to attach the sessionId to, so the message is dropped
        // with a warning.
        if (peerUuid == null) {
            logger.warn("WsService", "SESSIONESTABLISHED missing peerUuid (from=$fromUuid)")
            return
        }

        // A SESSIONESTABLISHED that arrives before any HELLO or ACCEPT creates a state with a
        // sessionId but no key; isSessionReady stays false.
        val st = sessions.getOrPut(peerUuid) { SessionState(peerUuid) }
        st.sessionId = sessionId
        st.establishedAtMs = nowMs()

        // сохраняем сессию в БД
        val peerPub = st.peerPublicKeyPem
        // The ChatSession row is written only when a peer key is known, while the event below is
        // stored either way.
        if (!peerPub.isNullOrBlank()) {
            serviceScope.launch {
                db.chatDao().insertSession(ChatSession(
                    peerUuid = peerUuid,
                    sessionId = sessionId,
                    peerPublicKeyPem = peerPub,
                    status = "ESTABLISHED",
                    tsMs = nowMs()
                ))
            }
        }

        serviceScope.launch {
            db.chatDao().insertEvent(ChatEvent(
                peerUuid = peerUuid,
                sessionId = sessionId,
                direction = "IN",
                kind = "HANDSHAKESESSIONESTABLISHED",
                requestUuid = env["requestUuid"]?.asString,
                payloadText = plainJsonRaw,
                status = "RECEIVED",
                tsMs = nowMs()
            ))
        }
    }

    /**
     * Decrypts a data message with this device's private key and checks the sender's signature
     * against the key stored at handshake. It then handles TEXT or one file step and answers with
     * a signed PEERACK that echoes the envelope's requestUuid.
     */
    private fun handleDataEncrypted(env: JsonObject, fromUuid: String, toUuid: String, subType: String) {
        val myUuid = prefs.getDeviceUuid() ?: return
        if (toUuid != myUuid) return

        val sessionId = env["sessionId"]?.asString ?: return
        val encB64 = env["encryptedRequestDataB64"]?.asString ?: return
        val keyEncB64 = env["aesKeyEncryptedB64"]?.asString ?: return

        // A failed RSA unwrap or GCM check tells the sender PEERDECRYPTFAIL; the message goes no
        // further.
        val payloadBytes = hybridDecryptWithMyPrivateKey(encB64, keyEncB64) ?: run {
            sendPeerAck(sessionId, fromUuid, "PEERDECRYPTFAIL", env["requestUuid"]?.asString)
            return
        }

        val payloadJson = String(payloadBytes, Charsets.UTF_8)
        val payloadObj = JsonParser.parseString(payloadJson).asJsonObject
        val plainJsonRaw = payloadObj["plainJsonRaw"]?.asString ?: return
        val clientSigB64 = payloadObj["clientSignatureB64"]?.asString ?: return
        val alg = payloadObj["signatureAlg"]?.asString ?: "SHA256withRSA"
        // Any other algorithm is dropped without an ack.
        if (alg != "SHA256withRSA") return

        // The check uses the key stored during the handshake for this sender, not any key the
        // message carries. No stored key answers PEERSIGFAIL.
        val st = sessions[fromUuid]
        val peerPub = st?.peerPublicKeyPem
        if (peerPub.isNullOrBlank()) {
            sendPeerAck(sessionId, fromUuid, "PEERSIGFAIL", env["requestUuid"]?.asString)
            return
        }

        // Verifies the exact plainJsonRaw bytes the sender signed, before they are parsed.
        val ok = verifySignature(peerPub, plainJsonRaw.toByteArray(Charsets.UTF_8), clientSigB64)
        if (!ok) {
            sendPeerAck(sessionId, fromUuid, "PEERSIGFAIL", env["requestUuid"]?.asString)
            return
        }

        val inner = JsonParser.parseString(plainJsonRaw).asJsonObject
        // The signed inner type wins over the envelope's subType, which is used only when the
        // inner field is missing.
        val innerType = inner["type"]?.asString ?: subType

        when (innerType) {
            "TEXT" -> {
                // The insert and the notification share one coroutine, so the notification always
                // follows the stored event.
                serviceScope.launch {
                    val reqUuid = inner["requestUuid"]?.asString
                    db.chatDao().insertEvent(ChatEvent(
                        peerUuid = fromUuid,
                        sessionId = sessionId,
                        direction = "IN",
                        kind = "TEXT",
                        requestUuid = reqUuid,
                        payloadText = plainJsonRaw,
                        status = "RECEIVED",
                        tsMs = nowMs()
                    ))
                    ChatNotificationManager.notifyNewChatEvent(applicationContext)
                    logger.info("WsService", "notifyNewChatEvent: TEXT from=$fromUuid sessionId=$sessionId")
                }
                // The ack is sent from this thread, so it may leave before the event insert above
                // has finished.
                sendPeerAck(sessionId, fromUuid, "PEERRECEIVEDOK", env["requestUuid"]?.asString)
            }

            "FILEMETA" -> {
                // FILEMETA without fileId or without the sealed key returns with no ack. Other
                // missing fields fall back to defaults: size 0, 0 chunks, and this device's chunk
                // size.
                val fileId = inner["fileId"]?.asString ?: return
                val fileName = inner["fileName"]?.asString ?: "file-$fileId"
                val mimeType = inner["mimeType"]?.asString ?: "application/octet-stream"
                val fileSizeBytes = inner["fileSizeBytes"]?.asLong ?: 0L
                val fileSha256Hex = inner["fileSha256Hex"]?.asString
                val totalChunks = inner["totalChunks"]?.asInt ?: 0
                val chunkSize = inner["chunkSizeBytes"]?.asInt ?: chunkSizeBytes
                val fileAesKeyEncB64 = inner["fileAesKeyEncryptedB64"]?.asString ?: return

                // Invalid base64 throws here and is caught in handleIncoming.
                val fileAesKeyEnc = Base64.decode(fileAesKeyEncB64, Base64.NO_WRAP)
                val fileAesKey = rsaDecryptPkcs1v15WithMyPrivateKey(fileAesKeyEnc) ?: run {
                    sendPeerAck(sessionId, fromUuid, "PEERDECRYPTFAIL", env["requestUuid"]?.asString)
                    return
                }

                // Files land in the app's external files directory under ccamchatfiles. The name
                // is sanitized and then stamped, so "my report.pdf" becomes
                // "my_report_<millis>.pdf"; the loop below draws again while that name exists.
                val outDir = File(getExternalFilesDir(null), "ccamchatfiles")
                outDir.mkdirs()
                // A name already taken (same name, same millisecond) is drawn again, so the chunks
                // never go onto an earlier file
                var outFile: File
                do outFile = File(outDir, ensureUniqueName(sanitizeFileName(fileName))) while (!outFile.createNewFile())

                // A later FILEMETA with the same sessionId and fileId replaces this entry.
                incomingFiles["$sessionId$fileId"] = IncomingFileAssembly(
                    sessionId = sessionId,
                    fromUuid = fromUuid,
                    toUuid = myUuid,
                    fileId = fileId,
                    fileName = fileName,
                    mimeType = mimeType,
                    fileSizeBytes = fileSizeBytes,
                    fileSha256Hex = fileSha256Hex,
                    totalChunks = totalChunks,
                    chunkSizeBytes = chunkSize,
                    fileAesKey = fileAesKey,
                    receivedChunks = 0,
                    outFile = outFile
                )

                serviceScope.launch {
                    db.chatDao().insertEvent(ChatEvent(
                        peerUuid = fromUuid,
                        sessionId = sessionId,
                        direction = "IN",
                        kind = "FILEMETA",
                        requestUuid = inner["requestUuid"]?.asString,
                        payloadText = plainJsonRaw,
                        fileId = fileId,
                        status = "RECEIVED",
                        tsMs = nowMs()
                    ))
                }

                sendPeerAck(sessionId, fromUuid, "PEERRECEIVEDOK", env["requestUuid"]?.asString)
            }

            "FILECHUNK" -> {
                // Decrypts one chunk with the file key from FILEMETA and appends it. A chunk with
                // no prior FILEMETA answers PEERFILEASSEMBLYFAIL.
                val fileId = inner["fileId"]?.asString ?: return
                val chunkCipherB64 = inner["chunkCipherBlobB64"]?.asString ?: return
                val chunkPlainSize = inner["chunkPlainSize"]?.asInt ?: 0

                // Must match the key built at FILEMETA: sessionId followed directly by fileId.
                val key = "$sessionId$fileId"
                val asm = incomingFiles[key] ?: run {
                    sendPeerAck(sessionId, fromUuid, "PEERFILEASSEMBLYFAIL", env["requestUuid"]?.asString)
                    return
                }

                val blob = Base64.decode(chunkCipherB64, Base64.NO_WRAP)
                val plain = aesGcmDecrypt(asm.fileAesKey, blob) ?: run {
                    sendPeerAck(sessionId, fromUuid, "PEERDECRYPTFAIL", env["requestUuid"]?.asString)
                    return
                }

                // Trims to the declared plain size and never past the decrypted length. A missing
                // chunkPlainSize becomes 0 and writes nothing, which the FILEEND hash check then
                // catches.
                val toWrite = plain.copyOfRange(0, minOf(chunkPlainSize, plain.size))
                // Appends in arrival order; chunkIndex is not read, so order errors show up only
                // as a hash mismatch at FILEEND.
                FileOutputStream(asm.outFile, true).use { it.write(toWrite) }

                // Counted only; FILEEND relies on the hash rather than comparing this with
                // totalChunks.
                asm.receivedChunks += 1
                sendPeerAck(sessionId, fromUuid, "PEERRECEIVEDOK", env["requestUuid"]?.asString)
            }

            "FILEEND" -> {
                // Closes an assembly: hashes the written file, copies it to the shared Downloads
                // collection when it matches, logs it and acks. A mismatch deletes the partial
                // file and the entry and answers PEERFILEASSEMBLYFAIL.
                val fileId = inner["fileId"]?.asString ?: return
                val sha = inner["fileSha256Hex"]?.asString ?: return

                val key = "$sessionId$fileId"
                val asm = incomingFiles[key] ?: run {
                    sendPeerAck(sessionId, fromUuid, "PEERFILEASSEMBLYFAIL", env["requestUuid"]?.asString)
                    return
                }

                // The hash covers the whole outFile as written by the chunks. Case is ignored when
                // comparing the hex strings.
                val actual = SHA256Calculator().calculateSHA256(asm.outFile)
                if (!actual.equals(sha, true)) {
                    try { asm.outFile.delete() } catch (_: Exception) {}
                    incomingFiles.remove(key)
                    sendPeerAck(sessionId, fromUuid, "PEERFILEASSEMBLYFAIL", env["requestUuid"]?.asString)
                    return
                }
                
                val safeName = asm.outFile.name // already sanitized and made unique at FILEMETA
                // A MIME type without a slash falls back to application/octet-stream;
                // copyFileToDownloadsViaMediaStore applies the same rule.
                val mime = asm.mimeType.takeIf { it.contains("/") } ?: "application/octet-stream"

                // Копируем в публичные Downloads/CCAM (исходник не удаляем)
                val copiedUri = copyFileToDownloadsViaMediaStore(
                    srcFile = asm.outFile,
                    displayName = safeName,
                    mimeType = mime
                )
                // copiedUri is null when the copy failed; the transfer still counts as received,
                // and the event keeps the private file's path.
                logger.info("WsService", "FILEEND copied to Downloads uri=$copiedUri")

                // Removed only after the copy, so the entry stays present while the Downloads copy
                // is being written.
                incomingFiles.remove(key)

                serviceScope.launch {
                    db.chatDao().insertEvent(ChatEvent(
                        peerUuid = fromUuid,
                        sessionId = sessionId,
                        direction = "IN",
                        kind = "FILEEND",
                        requestUuid = inner["requestUuid"]?.asString,
                        payloadText = plainJsonRaw,
                        payloadFilePath = asm.outFile.absolutePath,
                        fileId = fileId,
                        status = "RECEIVEDOK",
                        tsMs = nowMs()
                    ))
                    ChatNotificationManager.notifyNewChatEvent(applicationContext)
                    logger.info("WsService", "notifyNewChatEvent: FILEEND from=$fromUuid sessionId=$sessionId fileId=$fileId")
                }

                // The same plainJsonRaw and requestUuid are also stored as a TEXT event, and a
                // second notification is raised.
                serviceScope.launch {
                    db.chatDao().insertEvent(ChatEvent(
                        peerUuid = fromUuid,
                        sessionId = sessionId,
                        direction = "IN",
                        kind = "TEXT",
                        requestUuid = inner["requestUuid"]?.asString,
                        payloadText = plainJsonRaw,
                        status = "RECEIVED",
                        tsMs = nowMs()
                    ))
                    ChatNotificationManager.notifyNewChatEvent(applicationContext)
                }

                sendPeerAck(sessionId, fromUuid, "PEERRECEIVEDOK", env["requestUuid"]?.asString)

            }
        }
    }

    /**
     * Builds a signed but unencrypted PEERACK that names the acknowledged request and a status
     * such as PEERRECEIVEDOK, PEERDECRYPTFAIL, PEERSIGFAIL or PEERFILEASSEMBLYFAIL.
     */
    private fun sendPeerAck(sessionId: String, peerUuid: String, status: String, ackRequestUuid: String?) {
        val myUuid = prefs.getDeviceUuid() ?: return
        val reqUuid = UUID.randomUUID().toString()
        val ackPlain = linkedMapOf(
            "type" to "PEERACK",
            "sessionId" to sessionId,
            "ackRequestUuid" to (ackRequestUuid ?: ""),
            "fromUuid" to myUuid,
            "toUuid" to peerUuid,
            "clientTsMs" to nowMs(),
            "requestUuid" to reqUuid,
            "status" to status
        )
        val plainJson = gson.toJson(ackPlain)
        val sig = signBytes(plainJson.toByteArray(Charsets.UTF_8)) ?: return

        // Like the handshake messages, the ack travels as plainJsonRaw plus signature rather than
        // as ciphertext.
        val env = makeEnvelope(
            msgType = "DATA",
            subType = "PEERACK",
            fromUuid = myUuid,
            toUuid = peerUuid,
            requestUuid = reqUuid,
            sessionId = sessionId,
            plainJsonRaw = plainJson,
            clientSignatureB64 = sig
        )
        sendEnvelope(env)
    }

    // ---------------- Helpers: envelope/signing/crypto ----------------

    private fun makeEnvelope(
        msgType: String,
        subType: String,
        fromUuid: String,
        toUuid: String,
        requestUuid: String,
        originalRequestUuid: String? = null,
        sessionId: String? = null,
        encryptedRequestDataB64: String? = null,
        aesKeyEncryptedB64: String? = null,
        plainJsonRaw: String? = null,
        clientSignatureB64: String? = null,
        signatureAlg: String = "SHA256withRSA"
    ): String {
        // Fixed field order with version 1. With Gson's default settings, null entries such as
        // serverSignatureB64 are left out of the JSON. The envelope's clientTsMs is read again
        // here, separate from the inner JSON's.
        val env = linkedMapOf(
            "v" to 1,
            "msgType" to msgType,
            "subType" to subType,
            "fromUuid" to fromUuid,
            "toUuid" to toUuid,
            "clientTsMs" to nowMs(),
            "requestUuid" to requestUuid,
            "originalRequestUuid" to originalRequestUuid,
            "sessionId" to sessionId,
            "encryptedRequestDataB64" to encryptedRequestDataB64,
            "aesKeyEncryptedB64" to aesKeyEncryptedB64,
            "plainJsonRaw" to plainJsonRaw,
            "clientSignatureB64" to clientSignatureB64,
            "serverSignatureB64" to null,
            "signatureAlg" to signatureAlg
        )
        return gson.toJson(env)
    }

    /**
     * Uses the time provider set in onCreate; every timestamp in events, TTLs and file names comes
     * from it.
     */
    fun nowMs(): Long = timeProvider.getCurrentTimeMillis()

    /**
     * Any exception from the key manager becomes null, and every caller aborts its send on null.
     */
    private fun signBytes(data: ByteArray): String? {
        return try {
            keyManager.signFileData(data)
        } catch (e: Exception) {
            logger.error("WsService", "signBytes failed ${e.message}")
            null
        }
    }

    /**
     * Bad PEM, bad base64 or a wrong signature all return false, because every exception maps to
     * false.
     */
    private fun verifySignature(publicKeyPem: String, dataBytes: ByteArray, signatureB64: String): Boolean {
        return try {
            val pub = loadPublicKeyFromPem(publicKeyPem)
            val sigBytes = Base64.decode(signatureB64, Base64.NO_WRAP)
            val s = Signature.getInstance("SHA256withRSA")
            s.initVerify(pub)
            s.update(dataBytes)
            s.verify(sigBytes)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same check as verifySignature, applied to the server key held in preferences.
     */
    private fun verifyServerSignature(serverPublicKeyPem: String, signedBytes: ByteArray, signatureB64: String): Boolean {
        return try {
            val pub = loadPublicKeyFromPem(serverPublicKeyPem)
            val sigBytes = Base64.decode(signatureB64, Base64.NO_WRAP)
            val s = Signature.getInstance("SHA256withRSA")
            s.initVerify(pub)
            s.update(signedBytes)
            s.verify(sigBytes)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Strips the PUBLIC KEY markers and all whitespace, then decodes the rest as an X.509
     * SubjectPublicKeyInfo RSA key. Other PEM forms fail to decode and throw.
     */
    private fun loadPublicKeyFromPem(pem: String): PublicKey {
        val clean = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        // NO_WRAP decoding works here because all whitespace was stripped above.
        val der = Base64.decode(clean, Base64.NO_WRAP)
        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * Encrypts the data under a fresh AES key and seals that key with the recipient's RSA key,
     * returning (blob base64, sealed key base64). Any failure gives null.
     */
    private fun hybridEncryptForRecipient(recipientPublicKeyPem: String, plainBytes: ByteArray): Pair<String, String>? {
        return try {
            // A new 32-byte AES-256 key for each message, so no two messages share a data key.
            val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val blob = aesGcmEncrypt(aesKey, plainBytes)
            val encB64 = Base64.encodeToString(blob, Base64.NO_WRAP)

            val keyEnc = rsaEncryptPkcs1v15ToPem(recipientPublicKeyPem, aesKey) ?: return null
            val keyEncB64 = Base64.encodeToString(keyEnc, Base64.NO_WRAP)
            Pair(encB64, keyEncB64)
        } catch (e: Exception) {
            logger.error("WsService", "hybridEncrypt failed ${e.message}")
            null
        }
    }

    /**
     * Reverses hybridEncryptForRecipient: unwraps the AES key with the private key, then opens the
     * GCM blob. Null on any failure.
     */
    private fun hybridDecryptWithMyPrivateKey(encB64: String, keyEncB64: String): ByteArray? {
        return try {
            val blob = Base64.decode(encB64, Base64.NO_WRAP)
            val keyEnc = Base64.decode(keyEncB64, Base64.NO_WRAP)
            val aesKey = rsaDecryptPkcs1v15WithMyPrivateKey(keyEnc) ?: return null
            aesGcmDecrypt(aesKey, blob)
        } catch (e: Exception) {
            logger.error("WsService", "hybridDecrypt failed ${e.message}")
            null
        }
    }

    /**
     * PKCS#1 v1.5 limits the data to the modulus size minus 11 bytes; a 2048-bit key allows 245,
     * so the 32-byte AES keys fit.
     */
    private fun rsaEncryptPkcs1v15ToPem(publicKeyPem: String, data: ByteArray): ByteArray? {
        return try {
            val pub = loadPublicKeyFromPem(publicKeyPem)
            // ECB is the provider's name for single-block RSA; no block chaining takes place.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pub)
            cipher.doFinal(data)
        } catch (e: Exception) {
            logger.error("WsService", "rsaEncrypt failed ${e.message}")
            null
        }
    }

    /**
     * Returns null when the key manager has no private key, and also when the padding check fails.
     */
    private fun rsaDecryptPkcs1v15WithMyPrivateKey(encrypted: ByteArray): ByteArray? {
        return try {
            val priv = keyManager.getPrivateKey() ?: return null
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, priv)
            cipher.doFinal(encrypted)
        } catch (e: Exception) {
            logger.error("WsService", "rsaDecrypt failed ${e.message}")
            null
        }
    }

    /**
     * Uses a random 12-byte nonce and a 128-bit tag. A 100-byte input gives 12 + 100 + 16 = 128
     * bytes.
     */
    private fun aesGcmEncrypt(key32: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        val keySpec = SecretKeySpec(key32, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)
        val ct = cipher.doFinal(plain)
        // The nonce is prefixed so aesGcmDecrypt can read it back from the first 12 bytes.
        return nonce + ct
    }

    /**
     * Splits the blob into nonce and ciphertext-plus-tag. A tag mismatch throws inside doFinal and
     * becomes null.
     */
    private fun aesGcmDecrypt(key32: ByteArray, blob: ByteArray): ByteArray? {
        return try {
            // Blobs shorter than 13 bytes return null before any cipher is created.
            if (blob.size < 12 + 1) return null
            val nonce = blob.copyOfRange(0, 12)
            val ct = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, nonce)
            val keySpec = SecretKeySpec(key32, "AES")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
            cipher.doFinal(ct)
        } catch (_: Exception) {
            null
        }
    }

    // ---------------- Files util ----------------

    private fun copyFileToDownloadsViaMediaStore(srcFile: File, displayName: String, mimeType: String): Uri? {
        // Inserts a row into the shared Downloads collection under Download/CCAM, then streams the
        // file into it. MediaStore.Downloads and RELATIVE_PATH both require Android 10 (API 29) or
        // later.
        return try {
            val safeMime = mimeType.takeIf { it.contains("/") } ?: "application/octet-stream"

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, safeMime)
                // The system creates the CCAM folder under Download when the row is inserted.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/CCAM")
                put(MediaStore.MediaColumns.SIZE, srcFile.length())
            }

            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // A null from insert means no row was created, so there is nothing to clean up.
            val uri = contentResolver.insert(collection, values) ?: return null

            contentResolver.openOutputStream(uri, "w")?.use { out: OutputStream ->
                FileInputStream(srcFile).use { inp ->
                    inp.copyTo(out)
                }
            } ?: run {
                // Removes the empty row when no output stream could be opened.
                contentResolver.delete(uri, null, null)
                return null
            }

            uri
        } catch (e: Exception) {
            logger.error("WsService", "copyFileToDownloadsViaMediaStore failed ${e.message}")
            null
        }
    }

    /**
     * Adds the current milliseconds before the last extension: "archive.tar.gz" becomes
     * "archive.tar_<millis>.gz". A name whose only dot is its first character counts as having no
     * extension.
     */
    private fun ensureUniqueName(baseName: String): String {
        // добавляем timestamp в конец имени
        val dot = baseName.lastIndexOf('.')
        // The condition dot > 0, rather than >= 0, keeps a leading dot as part of the name.
        val name = if (dot > 0) baseName.substring(0, dot) else baseName
        val ext = if (dot > 0) baseName.substring(dot) else ""
        return "${name}_${timeProvider.getCurrentTimeMillis()}${ext}"
    }

    /**
     * Reads DISPLAY_NAME from the first row. A missing column, an empty cursor or any exception
     * gives null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            val cursor = contentResolver.query(uri, null, null, null, null) ?: return null
            cursor.use {
                val idx = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                // idx is -1 when the provider has no such column, so both conditions are needed.
                if (it.moveToFirst() && idx >= 0) it.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each character outside ASCII letters, digits, dot, underscore and hyphen becomes an
     * underscore, and the result is cut to 128 characters. "a b/c.txt" becomes "a_b_c.txt", so no
     * path separator survives.
     */
    private fun sanitizeFileName(name: String): String {
        // The cut happens before ensureUniqueName adds its stamp, so the final name can be longer
        // than 128 characters.
        return name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(128)
    }
}
