/*
 * Reads the EXIF orientation tag of an image file and rotates a bitmap to match. A missing tag or
 * any read error gives 1, the normal orientation, which leads to no rotation.
 */
package com.ralvirix.app.core

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

object PhotoOrientationUtils {
    fun getExifOrientation(filePath: String): Int {
        return try {
            val exif = ExifInterface(filePath)
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Разворачивает Bitmap согласно EXIF-ориентации
     */
    fun rotateBitmapByExif(bitmap: Bitmap, filePath: String): Bitmap {
        val orientation = getExifOrientation(filePath)
        // Each orientation maps to a rotation angle alone, and the flip and transpose values get
        // no mirroring; for example, FLIP_VERTICAL rotates by 180.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> 0f
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
            ExifInterface.ORIENTATION_TRANSPOSE -> 90f
            ExifInterface.ORIENTATION_TRANSVERSE -> 270f
            else -> 0f
        }
        
        // Returns the same instance unchanged, so callers cannot assume they receive a new bitmap.
        if (rotation == 0f) return bitmap
        
        val matrix = Matrix().apply {
            postRotate(rotation, bitmap.width / 2f, bitmap.height / 2f)
        }
        
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
    }
}
