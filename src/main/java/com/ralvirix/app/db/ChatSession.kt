package com.ralvirix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 聊天会话表实体 - chatsessions
 * 仅INSERT：每次建立会话写一行
 */
@Entity(tableName = "chatsessions")
data class ChatSession(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    val peerUuid: String,

    val sessionId: String,

    val peerPublicKeyPem: String,

    val status: String,

    val tsMs: Long
)
