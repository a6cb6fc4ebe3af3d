/*
 * Returns a latitude/longitude pair from the first location source that yields one: the Play
 * Services fused client, then the GPS provider's last known fix, then the network provider's. Each
 * source checks its own permission and turns exceptions and missing fixes into null. So the public
 * call gets no exception from those sources and returns null only when all three come up empty.
 * The fused client is created once at construction and may stay null, in which case that source is
 * skipped.
 */
package com.ralvirix.app.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * ✅ УНИВЕРСАЛЬНЫЙ ПОЛУЧАТЕЛЬ ГЕОЛОКАЦИИ
 * Использует Google Play Services (приоритет), fallback на GPS/Network
 */
class MultiLocationProvider(private val context: Context) {
    
    private val logger = Logger.getInstance()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Stays null when creating the client throws; getFusedLocation then returns null at once.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    
    init {
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        } catch (e: Exception) {
            logger.warn("MultiLocationProvider", "Fused Location недоступен: ${e.message}")
        }
    }
    
    /**
     * Runs on the main dispatcher and tries the sources in order; the first non-null pair returns
     * early, so later sources are not queried.
     */
    suspend fun getCurrentLocation(): Pair<Double, Double>? = withContext(Dispatchers.Main) {
        logger.info("MultiLocationProvider", "Запрос геолокации из всех источников")
        
        // 1️⃣ ПЕРВИЧНЫЙ: Fused Location
        getFusedLocation()?.let { (lat, lng) ->
            logger.info("MultiLocationProvider", "✓ Получена локация из Fused: $lat, $lng")
            return@withContext Pair(lat, lng)
        }
        
        // 2️⃣ FALLBACK 1: GPS
        getGPSLocation()?.let { (lat, lng) ->
            logger.info("MultiLocationProvider", "✓ Получена локация из GPS: $lat, $lng")
            return@withContext Pair(lat, lng)
        }
        
        // 3️⃣ FALLBACK 2: Network
        getNetworkLocation()?.let { (lat, lng) ->
            logger.info("MultiLocationProvider", "✓ Получена локация из Network: $lat, $lng")
            return@withContext Pair(lat, lng)
        }
        
        logger.warn("MultiLocationProvider", "Не удалось получить локацию ни из одного источника")
        null
    }
    
    /**
     * Wraps the Task callbacks in a coroutine: success resumes with the cached location, which can
     * itself be null, and failure resumes with null. Requires fine location permission.
     */
    private suspend fun getFusedLocation(): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        try {
            val client = fusedLocationClient ?: return@withContext null
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
                return@withContext null
            }
            
            val location = suspendCoroutine<Location?> { continuation ->
                client.lastLocation
                    ?.addOnSuccessListener { continuation.resume(it) }
                    ?.addOnFailureListener { continuation.resume(null) }
            }
            
            // Only the coordinates are kept; accuracy and the time of the fix are dropped.
            location?.let { Pair(it.latitude, it.longitude) }
        } catch (e: Exception) {
            logger.error("MultiLocationProvider", "Ошибка Fused: ${e.message}")
            null
        }
    }
    
    /**
     * Reads only the cached GPS fix and requests no new one, so a device that has not recorded a
     * fix yields null.
     */
    private fun getGPSLocation(): Pair<Double, Double>? {
        return try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
                return null
            }
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) {
                logger.info("MultiLocationProvider", "GPS доступен")
                Pair(location.latitude, location.longitude)
            } else {
                logger.warn("MultiLocationProvider", "GPS нет результата")
                null
            }
        } catch (e: Exception) {
            logger.error("MultiLocationProvider", "Ошибка GPS: ${e.message}")
            null
        }
    }
    
    private fun getNetworkLocation(): Pair<Double, Double>? {
        return try {
            // Either coarse or fine permission is enough here; it returns null only when both are
            // missing.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
                return null
            }
            // Same cached-fix read as the GPS path, but from the network provider.
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                logger.info("MultiLocationProvider", "Network доступен")
                Pair(location.latitude, location.longitude)
            } else {
                logger.warn("MultiLocationProvider", "Network нет результата")
                null
            }
        } catch (e: Exception) {
            logger.error("MultiLocationProvider", "Ошибка Network: ${e.message}")
            null
        }
    }
}
