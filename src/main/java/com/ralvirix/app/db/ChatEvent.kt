package com.ralvirix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 聊天事件表实体 - chatevents
 * 仅INSERT，不执行UPDATE或DELETE
 */
@Entity(tableName = "chatevents")
data class ChatEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    
    val peerUuid: String,
    
    val sessionId: String? = null,
    
    val direction: String,
    
    val kind: String,
    
    val requestUuid: String? = null,
    
    val originalRequestUuid: String? = null,
    
    val payloadText: String? = null,
    
    val payloadFilePath: String? = null,
    
    val fileId: String? = null,
    
    val status: String? = null,
    
    val tsMs: Long
)
