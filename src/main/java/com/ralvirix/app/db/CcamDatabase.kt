/*
 * Opens one shared Room database over the photo record, chat event and chat session tables, built
 * lazily under a lock on first request. The file location comes from StorageManager. When the file
 * is first created, a callback installs SQLite triggers that abort any UPDATE or DELETE on those
 * three tables, so rows can only be inserted.
 */
package com.ralvirix.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralvirix.app.core.StorageManager

/**
 * CCAM数据库
 */
@Database(
    entities = [
        PhotoRecord::class,
        ChatEvent::class,
        ChatSession::class
    ],
    version = 1,
    exportSchema = false
)
abstract class CcamDatabase : RoomDatabase() {
    
    /**
     * Room generates the DAO bodies. Any UPDATE or DELETE they run on these tables is aborted by
     * the triggers, so callers should only insert and query.
     */
    abstract fun photoRecordDao(): PhotoRecordDao
    abstract fun chatDao(): ChatDao
    
    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a reference another
         * thread has fully published.
         */
        @Volatile
        private var INSTANCE: CcamDatabase? = null
        
        /**
         * 获取数据库实例
         */
        fun getInstance(context: Context): CcamDatabase {
            // The fast path reads without locking. Only a null result enters the block
            // synchronized on the companion object.
            return INSTANCE ?: synchronized(this) {
                // The context given here is kept by the builder for the instance's lifetime. A
                // thread that waited for the lock takes the instance the first one made.
                val instance = INSTANCE ?: createDatabase(context)
                // Storing the instance inside the lock sends every later call down the fast path,
                // so at most one builder runs.
                INSTANCE = instance
                instance
            }
        }
        
        /**
         * 创建数据库
         */
        private fun createDatabase(context: Context): CcamDatabase {
            val storageManager = StorageManager(context)
            // The result is passed as Room's database name, so StorageManager alone decides where
            // the file lives.
            val databasePath = storageManager.getDatabasePath()
            
            return Room.databaseBuilder(
                context,
                CcamDatabase::class.java,
                databasePath
            )
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs only when the database file is newly created, not on every open, so the
                    // triggers are installed once per file. IF NOT EXISTS keeps a repeated run
                    // from failing.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // 创建不可变触发器
                        createImmutabilityTriggers(db)
                    }
                })
                .fallbackToDestructiveMigration()
                .build()
        }
        
        /**
         * 创建不可变触发器
         * 确保photorecords、chatevents和chatsessions只能INSERT，不能UPDATE或DELETE
         */
        private fun createImmutabilityTriggers(db: SupportSQLiteDatabase) {
            // photorecords - 禁止UPDATE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_update_photorecords
                BEFORE UPDATE ON photorecords
                BEGIN
                    SELECT RAISE(ABORT, 'Updates not allowed');
                END
            """.trimIndent())
            
            // photorecords - 禁止DELETE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_delete_photorecords
                BEFORE DELETE ON photorecords
                BEGIN
                    SELECT RAISE(ABORT, 'Deletes not allowed');
                END
            """.trimIndent())
            
            // chatevents - 禁止UPDATE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_update_chatevents
                BEFORE UPDATE ON chatevents
                BEGIN
                    SELECT RAISE(ABORT, 'Updates not allowed');
                END
            """.trimIndent())
            
            // chatevents - 禁止DELETE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_delete_chatevents
                BEFORE DELETE ON chatevents
                BEGIN
                    SELECT RAISE(ABORT, 'Deletes not allowed');
                END
            """.trimIndent())
            
            // chatsessions - 禁止UPDATE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_update_chatsessions
                BEFORE UPDATE ON chatsessions
                BEGIN
                    SELECT RAISE(ABORT, 'Updates not allowed');
                END
            """.trimIndent())
            
            // chatsessions - 禁止DELETE
            db.execSQL("""
                CREATE TRIGGER IF NOT EXISTS prevent_delete_chatsessions
                BEFORE DELETE ON chatsessions
                BEGIN
                    SELECT RAISE(ABORT, 'Deletes not allowed');
                END
            """.trimIndent())
        }
    }
}
