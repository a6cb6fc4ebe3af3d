/*
 * Shows one gallery photo passed in through Intent extras, together with its date, time,
 * coordinates, camera and size, and lets the user share the original file. onCreate reads the
 * extras, closes the screen if there is no Uri, wires the buttons, then calls loadPhoto and
 * renderInfo. Sharing always goes through showShareWarning, whose confirm button is the only
 * caller of sharePhoto. Every load or share failure is logged and shown as a toast instead of
 * being thrown.
 */
package com.ralvirix.app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralvirix.app.R
import com.ralvirix.app.core.Logger

class PhotoDetailActivity : AppCompatActivity() {

    private val logger = Logger.getInstance()

    private lateinit var ivPhoto: ImageView
    private lateinit var tvInfo: TextView
    private lateinit var btnShare: Button
    private lateinit var btnBack: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_detail)

        ivPhoto = findViewById(R.id.ivPhoto)
        tvInfo = findViewById(R.id.tvInfo)
        btnShare = findViewById(R.id.btnShare)
        btnBack = findViewById(R.id.btnBack)

        // A missing extra becomes an empty string or 0, so the info text still renders; only the
        // Uri is required.
        val uriStr = intent.getStringExtra("photouri") ?: ""
        val date = intent.getStringExtra("date") ?: ""
        val time = intent.getStringExtra("time") ?: ""
        val geo = intent.getStringExtra("geo_coordinates") ?: ""
        val camera = intent.getStringExtra("camera_model") ?: ""
        val size = intent.getLongExtra("file_size", 0L)

        // isBlank also rejects a Uri that is only whitespace; finish plus return stops before any
        // listener or load uses an empty Uri.
        if (uriStr.isBlank()) {
            Toast.makeText(this, "Ошибка: нет Uri фото", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val photoUri = Uri.parse(uriStr)
        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { showShareWarning(photoUri) }

        loadPhoto(photoUri)
        renderInfo(date, time, geo, camera, size)
    }

    private fun loadPhoto(photoUri: Uri) {
        try {
            // The photo is decoded at a power-of-two fraction of its size, at most 2048 px a side,
            // so a full camera picture fits in memory and on the screen.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the width and height, consuming the stream, so a second stream
            // is opened below for the real decode; if nothing is read, the sizes are not above
            // 2048 and the sample size stays 1.
            contentResolver.openInputStream(photoUri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // For example, a 4000x3000 photo gives 4000/1 > 2048, so the size doubles to 2; 4000/2
            // = 2000 stops the loop, and the bitmap is decoded at 2000x1500.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2
            contentResolver.openInputStream(photoUri)?.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream, null, options)
                if (bitmap != null) {
                    ivPhoto.setImageBitmap(bitmap)
                    logger.info("PhotoDetailActivity", "✅ Photo loaded: $photoUri")
                    // use is inline, so both returns leave loadPhoto itself, which skips the
                    // "could not open" toast below.
                    return
                } else {
                    Toast.makeText(this, "Не удалось декодировать изображение", Toast.LENGTH_SHORT).show()
                    logger.error("PhotoDetailActivity", "❌ BitmapFactory.decodeStream returned null")
                    return
                }
            }

            // если openInputStream вернул null
            Toast.makeText(this, "Не удалось открыть фото", Toast.LENGTH_SHORT).show()
            // Reached only when the second openInputStream returns null.
            logger.error("PhotoDetailActivity", "❌ openInputStream returned null: $photoUri")

        } catch (e: Exception) {
            logger.error("PhotoDetailActivity", "loadPhoto error: ${e.message}", e)
            Toast.makeText(this, "Ошибка загрузки фото", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showShareWarning(photoUri: Uri) {
        AlertDialog.Builder(this)
            .setTitle("Поделиться фото")
            .setMessage("Вы собираетесь отправить оригинал фотографии из галереи.\n\nОтключите все сжатия в мессенджерах при отправке файла.")
            .setPositiveButton("Поделиться") { d, _ ->
                d.dismiss()
                sharePhoto(photoUri)
            }
            .setNegativeButton("Отмена") { d, _ -> d.dismiss() }
            .show()
    }

    private fun sharePhoto(photoUri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, photoUri)
                // Without this flag the receiving app could not read the content Uri that this
                // activity was given.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Поделиться фото"))
        } catch (e: Exception) {
            logger.error("PhotoDetailActivity", "sharePhoto error: ${e.message}", e)
            Toast.makeText(this, "Ошибка при попытке поделиться", Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderInfo(date: String, time: String, geo: String, camera: String, size: Long) {
        // trimIndent strips the shared leading indent, so each label starts at the line start;
        // empty extras leave a label with nothing after it.
        val info = """
            Дата: $date
            Время: $time
            Координаты: $geo
            Камера: $camera
            Размер: ${formatFileSize(size)}
        """.trimIndent()
        tvInfo.text = info
    }

    private fun formatFileSize(bytes: Long): String {
        return when {
            // 1572864 bytes gives 1572864/1024/1024 = 1.50 MB; 1023 falls through to "1023 B" and
            // 1024 gives "1.00 KB"; String.format uses the default locale, so the decimal
            // separator can be a comma.
            bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / 1024f / 1024f)
            bytes >= 1024 -> String.format("%.2f KB", bytes / 1024f)
            else -> "$bytes B"
        }
    }
}
