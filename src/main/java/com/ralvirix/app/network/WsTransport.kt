package com.ralvirix.app.network

import com.ralvirix.app.core.Logger

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WsTransport(
    private val baseUrlHttp: String,
) {
    interface Listener {
        fun onOpen()
        fun onText(text: String)
        fun onClosed(code: Int, reason: String)
        fun onFailure(t: Throwable)
    }

    private val logger: Logger = Logger.getInstance()

    private var ws: WebSocket? = null
    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun connect(deviceUuid: String, listener: Listener) {
        val wsUrl = baseUrlHttp
            .replace("http://", "ws://")
            .replace("https://", "wss://")
            .trimEnd('/')
        val fullUrl = "$wsUrl/apiv1/ws?deviceUuid=$deviceUuid"

        logger.info("WsTransport", "Connecting WS url=$fullUrl")

        val req = Request.Builder().url(fullUrl).build()
        ws?.cancel()
        ws = okHttp.newWebSocket(
            req,
            object : WebSocketListener() {
                // A close the server starts comes as onClosing and then onClosed; the app hears it once.
                // onClosed may run on OkHttp's writer thread as soon as close() is called, so the flag
                // is set before that call.
                @Volatile private var closeReported = false

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    logger.info("WsTransport", "WS open")
                    listener.onOpen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    listener.onText(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    logger.warn("WsTransport", "WS closing code=$code reason=$reason")
                    closeReported = true
                    webSocket.close(code, reason)
                    listener.onClosed(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    logger.warn("WsTransport", "WS closed code=$code reason=$reason")
                    if (!closeReported) listener.onClosed(code, reason)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    logger.error("WsTransport", "WS failure: ${t.message}", Exception(t))
                    listener.onFailure(t)
                }
            }
        )
    }

    fun disconnect() {
        ws?.close(1000, "client disconnect")
        ws = null
    }

    fun sendText(text: String): Boolean {
        val socket = ws
        if (socket == null) {
            logger.warn("WsTransport", "sendText: ws is null")
            return false
        }
        return try {
            val ok = socket.send(text)
            if (!ok) logger.warn("WsTransport", "sendText: send() returned false")
            ok
        } catch (e: Exception) {
            logger.error("WsTransport", "sendText failed: ${e.message}", e)
            false
        }
    }
}
