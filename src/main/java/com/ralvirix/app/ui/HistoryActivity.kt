/*
 * Shows stored photo records in a grid under a month-and-year heading, and opens a detail screen
 * when a photo is tapped. onCreate binds the database and views, then starts loadPhotoHistory,
 * which collects the records flow in lifecycleScope. Each emission updates the heading, replaces
 * the adapter and replaces the click listener. The heading is taken from the first record in the
 * list.
 */
package com.ralvirix.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ralvirix.app.R
import com.ralvirix.app.core.Logger
import com.ralvirix.app.db.CcamDatabase
import kotlinx.coroutines.launch

class HistoryActivity : AppCompatActivity() {

    private lateinit var database: CcamDatabase
    private lateinit var gvHistory: GridView
    private lateinit var tvMonthYear: TextView
    private val logger = Logger.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        logger.info(TAG, "Инициализация истории")

        database = CcamDatabase.getInstance(this)
        gvHistory = findViewById(R.id.gvHistory)
        tvMonthYear = findViewById(R.id.tvMonthYear)

        loadPhotoHistory()
    }

    private fun loadPhotoHistory() {
        lifecycleScope.launch {
            try {
                // The body runs once per emitted list, so the heading, adapter and listener are
                // rebuilt whenever the records change. Collection stops when the activity's
                // lifecycle scope is cancelled.
                database.photoRecordDao().getAllPhotoRecordsFlow().collect { photos ->
                    logger.info(TAG, "Загружено фотографий: ${photos.size}")

                    if (photos.isEmpty()) {
                        tvMonthYear.text = "Нет фотографий"
                        // This only skips the rest of the current emission. The grid keeps
                        // whatever adapter a previous emission set.
                        return@collect
                    }

                    val firstPhoto = photos.first()

                    // Парсим дату из строки: первые 4 символа - год, следующие 2 - месяц
                    val dateString = firstPhoto.date

                    // Dates shorter than six characters leave the heading unchanged. Otherwise
                    // characters 4–5 are the month; for example "03" gives 3, which maps to
                    // "Март". A non-digit month makes toInt throw, and the catch below handles it.
                    if (dateString.length >= 6) {
                        val year = dateString.substring(0, 4)
                        val month = dateString.substring(4, 6)
                        val monthName = getMonthName(month.toInt())
                        tvMonthYear.text = "$monthName $year"
                    }

                    val adapter = PhotoHistoryAdapter(this@HistoryActivity, photos)
                    gvHistory.adapter = adapter

                    gvHistory.setOnItemClickListener { _, _, position, _ ->
                        val photo = photos[position]
                        logger.info(TAG, "Клик на фото: ${photo.containerName}")

                        val intent = Intent(this@HistoryActivity, PhotoDetailActivity::class.java).apply {
                            putExtra("photo_id", photo.id)
                            putExtra("photouri", photo.photoUri)
                            putExtra("date", photo.date)
                            putExtra("time", photo.time)
                            putExtra("geo_coordinates", photo.geoCoordinates)
                            putExtra("camera_model", photo.exifCameraModel)
                            putExtra("file_size", photo.fileSize)
                        }
                        startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a bad month parse, ends the collect loop, so later
                // record changes are no longer shown.
                logger.error(TAG, "Ошибка: ${e.message}")
            }
        }
    }

    private fun getMonthName(month: Int): String {
        val months = arrayOf(
            "", "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
        )
        // The array is padded at index 0 so month numbers map straight to names. Values outside
        // 1..12 get the fallback.
        return if (month in 1..12) months[month] else "Неизвестно"
    }

    companion object {
        private const val TAG = "HistoryActivity"
    }
}
