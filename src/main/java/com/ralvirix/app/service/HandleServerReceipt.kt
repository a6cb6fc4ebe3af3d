package com.ralvirix.app.service

import com.ralvirix.app.db.ChatEvent
import com.google.gson.JsonObject

private suspend fun WsService.handleServerReceipt(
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

    val dao = db.chatDao()
    dao.insertEvent(
        ChatEvent(
            peerUuid = peerUuid,
            sessionId = env["sessionId"]?.asString,

            direction = "IN",
            eventType = "SERVERRECEIPT",

            requestUuid = env["requestUuid"]?.asString,
            correlationUuid = originalRequestUuid,           // 指向原始请求
            jsonRaw = plainJsonRaw,

            status = if (ok) "SIGOK" else "SIGBAD",
            createdAtMs = nowMs()
        )
    )
}
