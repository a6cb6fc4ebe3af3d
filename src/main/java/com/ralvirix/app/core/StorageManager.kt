package com.ralvirix.app.core

import android.content.Context
import java.io.File

/**
 * Where the app keeps its files: the database, the photos and their downsample thumbnails.
 * The folders are made when the manager is built.
 */
class StorageManager(context: Context) {
    private val appContext = context.applicationContext

    val thumbsDir: File = File(appContext.filesDir, "thumbs").apply { mkdirs() }

    private val photosDir: File = File(appContext.getExternalFilesDir(null), "photos").apply { mkdirs() }

    fun getDatabasePath(): String = appContext.getDatabasePath(DATABASE_NAME).absolutePath

    fun getPhotosDir(): File = photosDir

    companion object {
        private const val DATABASE_NAME = "ccam.db"
    }
}
