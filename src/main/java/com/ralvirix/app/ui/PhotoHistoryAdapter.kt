/*
 * Fills a GridView with one thumbnail per PhotoRecord. Each cell takes the downsample file name
 * that FileIdGenerator builds from the record's containerName, looks for it in
 * StorageManager.thumbsDir and decodes it on the spot. When the file is absent, cannot be decoded
 * or throws, the launcher icon is shown instead.
 */
package com.ralvirix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.ralvirix.app.R
import com.ralvirix.app.core.FileIdGenerator
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.NtpTimeProvider
import com.ralvirix.app.core.StorageManager
import com.ralvirix.app.db.PhotoRecord
import java.io.File

/**
 * Простой адаптер для GridView истории фото.
 * Показывает downsample thumbnails (из StorageManager.thumbsDir).
 */
class PhotoHistoryAdapter(
    private val context: Context,
    private val photos: List<PhotoRecord>
) : BaseAdapter() {

    private val logger = Logger.getInstance()
    private val storageManager = StorageManager(context)
    private val fileIdGenerator = FileIdGenerator(NtpTimeProvider())

    override fun getCount(): Int = photos.size
    override fun getItem(position: Int): PhotoRecord = photos[position]
    /**
     * The position serves as the id, so an id names a slot, not a photo, and changes if the list
     * changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled cell when the grid offers one, and inflates a new one only otherwise.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.grid_item_photo, parent, false)
        val iv: ImageView = view.findViewById(R.id.ivPhoto)

        val photo = photos[position]
        // The name is worked out again on every bind; the adapter keeps no cache of names or
        // bitmaps.
        val downsampleName = fileIdGenerator.generateDownsampleName(photo.containerName)
        val downsampleFile = File(storageManager.thumbsDir, downsampleName)

        // если есть downsample, декодируем и показываем
        if (downsampleFile.exists()) {
            try {
                // The file is decoded at full size with no sampling options, inside getView; a
                // null result means the file could not be decoded.
                val bmp: Bitmap? = BitmapFactory.decodeFile(downsampleFile.absolutePath)
                if (bmp != null) {
                    // Every branch sets an image, which a recycled cell needs, or it would keep
                    // showing the previous photo.
                    iv.setImageBitmap(bmp)
                } else {
                    // fallback иконка
                    iv.setImageResource(R.drawable.ic_launcher_foreground)
                }
            } catch (e: Exception) {
                logger.error("PhotoHistoryAdapter", "decode downsample error: ${e.message}", e)
                iv.setImageResource(R.drawable.ic_launcher_foreground)
            }
        } else {
            // если downsample нет — placeholder
            iv.setImageResource(R.drawable.ic_launcher_foreground)
        }

        return view
    }
}
