package com.ralvirix.app.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * FileIdGenerator - Генерация уникальных имён файлов для CCAM контейнеров
 * 
 * Генерирует имена контейнеров в формате:
 * YYYYMMDDHHMMSS_UUUUUla[Широта]lo[Долгота]
 * 
 * Пример: 20250101234644_00232la55_9691lo37_6170
 */
class FileIdGenerator(
    private val timeProvider: TimeProvider
) {
    private val logger = Logger.getInstance()
    
    /**
     * Генерировать имя контейнера (без расширения .jpg)
     * 
     * @param latitude Широта
     * @param longitude Долгота
     * @return Имя контейнера, например, "20250101234644_00232la55_9691lo37_6170"
     */
    fun generateContainerName(
        latitude: Double,
        longitude: Double
    ): String {
        val timeMs = timeProvider.getCurrentTimeMillis()
        
        // Дата и время с точностью до секунды: YYYYMMDDHHMMSS
        val date = Date(timeMs)
        // The formatter is built per call. UTC keeps names independent of the device time zone,
        // and Locale.US keeps digits ASCII.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateStr = dateFormat.format(date)
        
        // Миллисекунды: UUUUU (5 цифр)
        val millisStr = (timeMs % 1000).toString().padStart(5, '0')
        
        // Координаты с точностью 4 знака после запятой
        val latStr = String.format(Locale.US, "%.4f", latitude).replace(".", "_")
        // The "%.4f" with Locale.US rounds to 4 decimals with a dot, then the dot becomes an
        // underscore: 55.96912 gives "55_9691", -37.6 gives "-37_6000".
        val lonStr = String.format(Locale.US, "%.4f", longitude).replace(".", "_")
        
        // Формат: YYYYMMDDHHMMSS_UUUUUla[Широта]lo[Долгота]
        return "${dateStr}_${millisStr}la${latStr}lo${lonStr}"
    }
    
    /**
     * Генерировать имя контейнера для определённого времени
     * 
     * @param timeMs Время в миллисекундах
     * @param latitude Широта
     * @param longitude Долгота
     * @return Имя контейнера (без расширения .jpg)
     */
    fun generateContainerNameAt(
        timeMs: Long,
        latitude: Double,
        longitude: Double
    ): String {
        val date = Date(timeMs)
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateStr = dateFormat.format(date)
        
        // This produces the same format as generateContainerName, with the time passed in.
        // 1735775204232 ms gives "20250101234644_00232".
        val millisStr = (timeMs % 1000).toString().padStart(5, '0')
        val latStr = String.format(Locale.US, "%.4f", latitude).replace(".", "_")
        val lonStr = String.format(Locale.US, "%.4f", longitude).replace(".", "_")
        
        return "${dateStr}_${millisStr}la${latStr}lo${lonStr}"
    }
    
    /**
     * Генерировать имя файла для контейнера
     * 
     * @param containerName Имя контейнера (без расширения)
     * @return Имя файла: {containerName}.jpg
     */
    fun generateFileName(containerName: String): String {
        return "$containerName.jpg"
    }
    
    /**
     * Генерировать имя downsample файла для контейнера
     * 
     * @param containerName Имя контейнера (без расширения)
     * @return Имя downsample файла: {containerName}_downsample.jpg
     */
    fun generateDownsampleName(containerName: String): String {
        return "${containerName}_downsample.jpg"
    }
    
    /**
     * Генерировать имя thumbnail файла для контейнера
     * 
     * @param containerName Имя контейнера (без расширения)
     * @return Имя thumbnail файла: {containerName}_thumbnail.jpg
     */
    fun generateThumbnailName(containerName: String): String {
        return "${containerName}_thumbnail.jpg"
    }
    
    /**
     * Обработать дубликаты - если файл с таким именем существует,
     * добавляет счётчик к имени: имя_001.jpg, имя_002.jpg и т.д.
     * 
     * @param targetFile Целевой файл, который может быть дубликатом
     * @return Файл без дубликата (переименованный если необходимо)
     */
    fun handleDuplicates(targetFile: File): File {
        // A free name is returned unchanged.
        if (!targetFile.exists()) {
            return targetFile
        }
        
        logger.warn("FileIdGenerator", "Файл существует: ${targetFile.name}, обработка дубликата")
        
        val baseName = targetFile.nameWithoutExtension
        val extension = targetFile.extension
        // With no parent directory, the existing file is returned as is.
        val parentDir = targetFile.parentFile ?: return targetFile
        
        var counter = 1
        var newFile: File
        do {
            // The counter starts at 1, padded to 3 digits: a.jpg becomes a_001.jpg, then
            // a_002.jpg; past 999 it grows to 4 digits.
            val newName = "${baseName}_${counter.toString().padStart(3, '0')}.$extension"
            newFile = File(parentDir, newName)
            counter++
        } while (newFile.exists())
        
        logger.info("FileIdGenerator", "Переименование в: ${newFile.name}")
        // Only a free name is chosen; no file is created, so the name is free only at the moment
        // of the check.
        return newFile
    }
    
    /**
     * Извлечь дату из имени контейнера
     * 
     * @param containerName Имя контейнера
     * @return Строка с датой в формате YYYYMMDD или пустая строка
     */
    fun extractDateFromContainerName(containerName: String): String {
        // Assumes the name starts with YYYYMMDD as generated. Names shorter than 8 characters give
        // "".
        return if (containerName.length >= 8) {
            containerName.substring(0, 8)
        } else {
            ""
        }
    }
    
    /**
     * Извлечь время из имени контейнера
     * 
     * @param containerName Имя контейнера
     * @return Строка с временем в формате HHMMSS или пустая строка
     */
    fun extractTimeFromContainerName(containerName: String): String {
        // Characters 8 to 13 are HHMMSS. Names shorter than 14 characters give "".
        return if (containerName.length >= 14) {
            containerName.substring(8, 14)
        } else {
            ""
        }
    }
    
    /**
     * Извлечь координаты из имени контейнера
     * 
     * @param containerName Имя контейнера
     * @return Строка с координатами или "0.0000, 0.0000" если не удалось извлечь
     */
    fun extractCoordinatesFromContainerName(containerName: String): String {
        // The first occurrence of each marker is used. Generated names have only digits, '_' and
        // '-' before them.
        val laIndex = containerName.indexOf("la")
        val loIndex = containerName.indexOf("lo")
        
        if (laIndex < 0 || loIndex < 0) {
            return "0.0000, 0.0000"
        }
        
        // If "lo" comes before "la", substring throws and the zero default is returned.
        try {
            // Извлекаем широту: между "la" и "lo"
            val latStr = containerName.substring(laIndex + 2, loIndex)
                .replace("_", ".")
            
            // Извлекаем долготу: после "lo"
            val lonStr = containerName.substring(loIndex + 2)
                .replace("_", ".")
            
            // The text is returned as found, for example "la55_9691lo37_6170" gives "55.9691,
            // 37.6170".
            return "$latStr, $lonStr"
        } catch (e: Exception) {
            return "0.0000, 0.0000"
        }
    }
}
