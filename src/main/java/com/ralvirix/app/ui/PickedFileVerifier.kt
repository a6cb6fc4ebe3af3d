/*
 * Runs the user's picked file through verification and reports the outcome. The file is copied to
 * the cache and checked by the activity's photoUploadHandler. Each result variant, or a thrown
 * exception, becomes a single message string, which is then shown in an alert dialog.
 */
package com.ralvirix.app.ui

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.ralvirix.app.core.UriFileUtils
import com.ralvirix.app.crypto.PhotoVerifyResult

/**
 * Копирует выбранный файл во внутренний кеш, проверяет его
 * и показывает результат проверки в диалоге.
 */
internal suspend fun verifyPickedFile(activity: MainActivity, uri: Uri) {
    // msg is the value of either the try or the catch branch, so every path produces text for the
    // dialog.
    val msg = try {
        val (tmpFile, originalName) = UriFileUtils.copyUriToCache(activity, uri)
        val result = activity.photoUploadHandler.verifyFile(tmpFile, originalName)

        // This when is used as an expression without else, so it must cover every
        // PhotoVerifyResult case. A new variant needs a branch here.
        when (result) {
            is PhotoVerifyResult.Authentic          -> "ОРИГИНАЛ - НЕ ИЗМЕНЕНО\nROW:\n${result.row}"
            is PhotoVerifyResult.CollisionFound     -> "КОЛЛИЗИЯ! КАК ВЫИГРАТЬ В ЛОТЕРЕЮ, ОБРАТИТЕСЬ К РАЗРАБОТЧИКУ\nROWS:\n${result.rows.joinToString("\n\n")}"
            // These two variants are matched as singletons, without is, because they carry no
            // data.
            PhotoVerifyResult.NotAuthentic          -> "ИЗМЕНЕНО или Создано не в CCam"
            PhotoVerifyResult.SignatureMismatch     -> "SIGNATURE_MISMATCH"
            is PhotoVerifyResult.Error              -> "ERROR: ${result.message}"
        }
    } catch (e: Exception) {
        // A failure is logged and shown in the same dialog.
        activity.logger.error("MainActivity", "verify picker error: ${e.message}", e)
        "ERROR: ${e.message}"
    }

    // The suspend function may resume off the main thread, so the dialog is built and shown on the
    // UI thread.
    activity.runOnUiThread {
        AlertDialog.Builder(activity)
            .setTitle("Verify result")
            .setMessage(msg)
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .show()
    }
}
