/*
 * Copies content behind a content Uri into the app cache: queryDisplayName asks the provider for a
 * display name, and copyUriToCache names the cache file from it, streams the content across and
 * returns the file together with the unaltered display name.
 */
package com.ralvirix.app.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object UriFileUtils {
    fun queryDisplayName(context: Context, uri: Uri): String {
        // Fallback kept when the query returns null, the cursor is empty, the column is absent or
        // its value is null.
        var name = "selected_file"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIndex >= 0) {
                name = cursor.getString(nameIndex) ?: name
            }
        }
        return name
    }

    @Throws(IOException::class)
    fun copyUriToCache(context: Context, uri: Uri): Pair<File, String> {
        val displayName = queryDisplayName(context, uri)
        // Keep only the last path segment so the provider's name cannot escape the cache dir
        val outFile = File(context.cacheDir, File(displayName).name)
        // A null stream makes requireNotNull throw IllegalArgumentException; an existing cache
        // file of the same name is overwritten.
        context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Cannot open input stream for uri=$uri" }
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile to displayName
    }
}
