/*
 * Writes an in-memory JPEG into the shared images collection under DCIM/CCAM/ and returns its
 * content Uri. The entry is inserted as pending, filled through an output stream, then marked as
 * no longer pending. If anything fails after the insert, the entry is deleted and the original
 * exception is rethrown.
 */
package com.ralvirix.app.core

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

class MediaStoreImageSaver(
    private val context: Context
) {

    @Throws(IOException::class)
    fun saveJpegToDcimCCAM(displayName: String, jpegBytes: ByteArray): Uri {
        val resolver = context.contentResolver

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            // MediaStore => DCIM/CCAM/
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/CCAM/"
            )

            // Pending keeps the half-written entry hidden from other apps until the update after
            // the write clears the flag.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore insert failed")

        try {
            // A null stream reaches the elvis throw inside the try, so the catch block still
            // removes the inserted row.
            resolver.openOutputStream(uri, "w")?.use { os ->
                os.write(jpegBytes)
                os.flush()
            } ?: throw IllegalStateException("Cannot openOutputStream for $uri")

            val done = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            resolver.update(uri, done, null, null)

            return uri

        } catch (e: Exception) {
            // попытка удалить "пустой" файл при ошибке
            try {
                resolver.delete(uri, null, null)
            } catch (_: Exception) {
                // игнорируем
            }
            throw e
        }
    }
}
