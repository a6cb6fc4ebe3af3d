/*
 * Defines the Room table "photorecords", one row per stored photo, holding its URI, file size and
 * SHA-256 hash alongside EXIF tags and the device's build and OS details.
 */
package com.ralvirix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id 0, Room assigns the key on insert. Omitted EXIF and device strings are stored as
 * "undefined", the API level as 0 and lastSuccessfulNtpSync as null. createdAt takes the
 * wall-clock millis at construction and drives the DAO's newest-first ordering.
 */
@Entity(tableName = "photorecords")
data class PhotoRecord(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val containerName: String,
    val date: String,
    val time: String,
    val geoCoordinates: String,
    val photoUri: String,
    val fileSize: Long,
    val sha256Hash: String,
    val exifCameraMake: String = "undefined",
    val exifCameraModel: String = "undefined",
    val exifLensModel: String = "undefined",
    val exifFocalLength: String = "undefined",
    val exifFirmwareVersion: String = "undefined",
    val exifSoftwareVersion: String = "undefined",
    val exifDateTime: String = "undefined",
    val exifGeoCoordinates: String = "undefined",
    val deviceModel: String = "undefined",
    val deviceManufacturer: String = "undefined",
    val androidVersion: String = "undefined",
    val androidApiLevel: Int = 0,
    val buildFingerprint: String = "undefined",
    val securityPatchDate: String = "undefined",
    val kernelVersion: String = "undefined",
    val createdAt: Long = System.currentTimeMillis(),
    val lastSuccessfulNtpSync: Long? = null
)
