/*
 * Reads and writes photorecords rows: suspend calls do one-shot inserts and lookups, while Flow
 * queries re-emit whenever the table changes.
 */
package com.ralvirix.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoRecordDao {
    /**
     * Uses Room's default ABORT conflict strategy, so inserting a record whose id already exists
     * throws.
     */
    @Insert
    suspend fun insertPhotoRecord(record: PhotoRecord)

    /**
     * Both columns are text, so time DESC sorts lexically and matches clock order only for
     * fixed-width times.
     */
    @Query("SELECT * FROM photorecords WHERE date = :date ORDER BY time DESC")
    fun getPhotosByDateFlow(date: String): Flow<List<PhotoRecord>>

    @Query("SELECT COUNT(*) FROM photorecords")
    suspend fun getPhotoCount(): Int

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM photorecords WHERE id = :id LIMIT 1")
    suspend fun getPhotoRecordById(id: Int): PhotoRecord?

    @Query("SELECT * FROM photorecords WHERE containerName = :containerName LIMIT 1")
    suspend fun getPhotoRecordByContainerName(containerName: String): PhotoRecord?

    @Query("SELECT * FROM photorecords ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLastPhotoRecord(): PhotoRecord?

    @Query("SELECT * FROM photorecords ORDER BY createdAt DESC")
    fun getAllPhotoRecordsFlow(): Flow<List<PhotoRecord>>
}
