// Stand-in for the device's document provider: serves the one file the document picker answers with
// (-Dccam.pick), under a content:// URI, as a device's picker does; not a real documents provider.
package com.ralvirix.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/** Serves [picked] file: query gives its name and size, open gives its bytes. */
class DocumentPickerStandIn : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.ralvirix.stubs.documents"

        /** The file chosen in the picker, if any. */
        val picked: File? get() = System.getProperty("ccam.pick")?.let(::File)

        /** The content URI the picker hands the app for [file]. */
        fun uriOf(file: File): Uri = Uri.parse("content://$AUTHORITY/document/${Uri.encode(file.name)}")
    }

    private fun fileOf(uri: Uri): File = picked?.takeIf { it.name == uri.lastPathSegment }
        ?: throw java.io.FileNotFoundException("no document $uri")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(fileOf(uri).name) ?: "application/octet-stream"

    /**
     * The mode is ignored: even "rw" gives a read-only descriptor, whereas a device's provider may
     * grant write access to a picked document.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
