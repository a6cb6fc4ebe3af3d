/*
 * Builds a camera capture intent that writes to a new temp JPEG in the StorageManager photos
 * directory, and finds the newest file in that directory. createCameraIntent first checks for
 * camera hardware and then for the camera permission. On any failed check or exception it logs and
 * returns null. The target file is passed as a FileProvider URI. getPhotoPath returns whichever
 * file in the directory was modified last.
 */
package com.ralvirix.app.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class CameraManager(private val context: Context) {
    private val logger = Logger.getInstance()
    private val storageManager = StorageManager(context)

    companion object {
        const val REQUEST_IMAGE_CAPTURE = 1
    }

    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasCamera(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    fun createCameraIntent(): Intent? {
        if (!hasCamera()) {
            logger.error("CameraManager", "На устройстве нет камеры")
            return null
        }

        if (!hasCameraPermission()) {
            logger.error("CameraManager", "Нет разрешения на доступ к камере")
            return null
        }

        // Any failure in creating the file or looking up the URI is logged and turns into null,
        // for example when no provider matches packageName + ".provider".
        return try {
            val photoFile = createImageFile()
            val photoUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                photoFile
            )

            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            }
        } catch (e: Exception) {
            logger.error("CameraManager", "Ошибка при создании Intent: ${e.message}")
            null
        }
    }

    private fun createImageFile(): File {
        val storageDir = storageManager.getPhotosDir()
        // createTempFile inserts a random number between prefix and suffix, so each call creates a
        // new CCAM_…jpg file.
        return File.createTempFile(
            "CCAM_",
            ".jpg",
            storageDir
        )
    }

    fun getPhotoPath(): String? {
        return try {
            val photosDir = storageManager.getPhotosDir()
            // Gives null when listFiles returns null or the directory is empty. If several files
            // share the latest lastModified, the first one listed wins.
            photosDir.listFiles()?.maxByOrNull { it.lastModified() }?.absolutePath
        } catch (e: Exception) {
            logger.error("CameraManager", "Ошибка при получении пути к фото: ${e.message}")
            null
        }
    }
}
