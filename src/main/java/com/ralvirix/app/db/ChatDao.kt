package com.ralvirix.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Chat events and sessions: insert and query only.
 */
@Dao
interface ChatDao {
    @Insert
    suspend fun insertEvent(event: ChatEvent)

    @Insert
    suspend fun insertSession(session: ChatSession)

    @Query("SELECT * FROM chatevents WHERE requestUuid = :requestUuid ORDER BY id LIMIT 1")
    suspend fun getEventByRequestUuid(requestUuid: String): ChatEvent?

    @Query("SELECT * FROM chatevents ORDER BY id DESC LIMIT :limit")
    suspend fun getLastEvents(limit: Int): List<ChatEvent>

    /** Peers that have stored events, the most recent first. */
    @Query("SELECT peerUuid FROM chatevents GROUP BY peerUuid ORDER BY MAX(id) DESC")
    fun peerUuidsFlow(): Flow<List<String>>

    /** One peer's events, oldest first. */
    @Query("SELECT * FROM chatevents WHERE peerUuid = :peerUuid ORDER BY id")
    fun eventsByPeerFlow(peerUuid: String): Flow<List<ChatEvent>>
}
