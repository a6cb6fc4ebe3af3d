/*
 * Opens a local file in another app. It turns the absolute path into a content URI through
 * FileProvider, using the authority packageName + ".provider", grants read access and shows a
 * chooser for ACTION_VIEW. The MIME type is guessed from the file extension, and a file that does
 * not exist is ignored silently.
 */
package com.ralvirix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.util.Locale

object FileOpenHelper {

    fun openAbsolutePathViaFileProvider(context: Context, absolutePath: String) {
        val f = File(absolutePath)
        if (!f.exists()) return

        // FileProvider throws IllegalArgumentException when the file is outside the paths
        // configured for this authority, and that exception is not caught here.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            f
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, guessMime(f.name))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // If starting the typed chooser throws, a second intent without a MIME type is tried. That
        // second attempt is unguarded, so its failure reaches the caller.
        try {
            context.startActivity(Intent.createChooser(intent, "Open file"))
        } catch (_: Exception) {
            // fallback
            val fallback = Intent(Intent.ACTION_VIEW).apply {
                data = uri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(fallback, "Open file"))
        }
    }

    private fun guessMime(fileName: String): String {
        val name = fileName.lowercase(Locale.ROOT)
        return when {
            name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
            name.endsWith(".png") -> "image/png"
            name.endsWith(".pdf") -> "application/pdf"
            name.endsWith(".txt") -> "text/plain"
            name.endsWith(".mp4") -> "video/mp4"
            else -> "*/*"
        }
    }
}
