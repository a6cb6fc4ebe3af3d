/*
 * Gets a one-shot device position for callers and also converts coordinates to and from a compact
 * string. getCurrentLocation checks the fine-location permission first. It then tries a recent
 * last known fix from the platform LocationManager. If there is none, it requests a single Fused
 * Location Provider update bounded by a timeout, and as a last resort returns zero coordinates
 * with the device time zone. No outcome of that path is thrown to the caller, and the update
 * callback and its timeout share a flag on the main looper.
 */
package com.ralvirix.app.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Needs a Context that can answer permission checks and supply LOCATION_SERVICE; the fused client
 * is created from it once per instance.
 */
class GeoLocationManager(private val context: Context) {

    private val logger = Logger.getInstance()
    /**
     * Shared by the update request, the callback's unsubscribe and the timeout's unsubscribe, so
     * one client removes the same callback it registered.
     */
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    data class Coordinates(
        val latitude: Double,
        val longitude: Double
    ) {
        companion object {
            /**
             * Fallback value used by every failure path in getCurrentLocation and by
             * parseFormattedCoordinates when no match is found.
             */
            fun zero() = Coordinates(0.0, 0.0)
        }
    }

    /**
     * accuracy is the provider's reported radius in metres; the fallback paths set it to 0f.
     */
    data class LocationInfo(
        val coordinates: Coordinates,
        val timeZone: String,
        val accuracy: Float
    )

    /**
     * Получает текущую геолокацию через Fused Location Provider.
     *
     * Стратегия:
     * 1. Сначала пробуем getLastKnownLocation (мгновенно, но может быть устаревшим)
     * 2. Если нет свежей локации — ждём результат requestLocationUpdates с таймаутом
     * 3. Если ничего не получено — возвращаем нулевые координаты
     */
    suspend fun getCurrentLocation(timeoutMs: Long = 8000): LocationInfo = withContext(Dispatchers.IO) {
        logger.info("GeoLocation", "Получение текущей локации (Fused Location Provider)")

        /**
         * Both the cached lookup and the update request check permission again themselves, but
         * this early exit skips the logging and work when it is missing.
         */
        if (!hasLocationPermission()) {
            logger.warn("GeoLocation", "Нет разрешения ACCESS_FINE_LOCATION")
            return@withContext LocationInfo(
                coordinates = Coordinates.zero(),
                timeZone = TimeZone.getDefault().id,
                accuracy = 0f
            )
        }

        /**
         * Any exception from the lookup or the update, including a failed cast of the system
         * service, ends in the same zero-coordinate fallback as a timeout.
         */
        try {
            // Шаг 1: Пробуем взять кэшированную локацию (мгновенно)
            val cachedLocation = getLastKnownLocationSafe()
            // A fix only counts if it is under five minutes old; an older one drops through to a
            // live request rather than being returned.
            if (cachedLocation != null && isLocationFresh(cachedLocation)) {
                logger.info("GeoLocation",
                    "✓ Использую кэшированную локацию: ${cachedLocation.latitude}, ${cachedLocation.longitude}")
                return@withContext LocationInfo(
                    coordinates = Coordinates(cachedLocation.latitude, cachedLocation.longitude),
                    timeZone = getTimeZoneForCoordinates(cachedLocation.latitude, cachedLocation.longitude),
                    accuracy = cachedLocation.accuracy
                )
            }

            // Шаг 2: Кэша нет или он устарел — запрашиваем новую локацию
            logger.info("GeoLocation", "🔄 Кэша нет, запрашиваю новую локацию...")
            // Suspends for up to timeoutMs; a null result means the timeout fired, permission was
            // missing, or the request threw.
            val newLocation = requestLocationUpdate(timeoutMs)
            if (newLocation != null) {
                logger.info("GeoLocation",
                    "✓ Получена новая локация: ${newLocation.latitude}, ${newLocation.longitude} (accuracy: ${newLocation.accuracy}m)")
                return@withContext LocationInfo(
                    coordinates = Coordinates(newLocation.latitude, newLocation.longitude),
                    timeZone = getTimeZoneForCoordinates(newLocation.latitude, newLocation.longitude),
                    accuracy = newLocation.accuracy
                )
            }

            // Шаг 3: Ничего не вышло — возвращаем нулевые координаты
            logger.warn("GeoLocation", "⏱️ Таймаут при получении новой локации")
            LocationInfo(
                coordinates = Coordinates.zero(),
                timeZone = TimeZone.getDefault().id,
                accuracy = 0f
            )
        } catch (e: Exception) {
            logger.error("GeoLocation", "Ошибка при получении локации: ${e.message}")
            LocationInfo(
                coordinates = Coordinates.zero(),
                timeZone = TimeZone.getDefault().id,
                accuracy = 0f
            )
        }
    }

    /**
     * Запрашивает обновление локации с таймаутом.
     * requestLocationUpdates заставляет сервис постоянно пытаться получить локацию.
     */
    @Suppress("DEPRECATION")
    private suspend fun requestLocationUpdate(timeoutMs: Long): Location? {
        // Оборачиваем в coroutine, чтобы можно было отменить по таймауту
        return suspendCancellableCoroutine { continuation ->
            var locationFound = false

            // Failures while building or registering the request resume with null, so the caller
            // never waits for a timeout that was never scheduled.
            try {
                // High accuracy with a 5000 ms interval, and setWaitForAccurateLocation delays
                // delivery until an accurate fix is available, which can use up much of timeoutMs.
                val locationRequest = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    5_000 // желаемый интервал
                ).setWaitForAccurateLocation(true).build()

                val locationCallback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        val location = result.lastLocation
                        // The flag is set before unsubscribing and resuming, so any later batch
                        // already queued on the looper is ignored.
                        if (location != null && !locationFound) {
                            locationFound = true
                            logger.info("GeoLocation",
                                "📍 LocationCallback получил координаты: ${location.latitude}, ${location.longitude}")
                            // Удаляем подписку после первого результата
                            try {
                                fusedLocationClient.removeLocationUpdates(this)
                            } catch (e: Exception) {
                                logger.error("GeoLocation", "Ошибка удаления обновлений: ${e.message}")
                            }
                            continuation.resume(location)
                        }
                    }
                }

                // Запускаем обновления локации
                if (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    logger.info("GeoLocation", "🟢 Запуск requestLocationUpdates...")
                    // The callback is delivered on the main looper, the same thread as the timeout
                    // Runnable, so reads and writes of locationFound are not concurrent.
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.getMainLooper()
                    )

                    // Таймаут: если через N мс ничего не пришло — отдаём null
                    Handler(Looper.getMainLooper()).postDelayed({
                        // On success the delayed Runnable still runs, but the flag is already true
                        // and it does nothing.
                        if (!locationFound) {
                            logger.warn("GeoLocation", "⏱️ Таймаут requestLocationUpdates (${timeoutMs}ms)")
                            try {
                                fusedLocationClient.removeLocationUpdates(locationCallback)
                            } catch (e: Exception) {
                                logger.error("GeoLocation", "Ошибка при отмене: ${e.message}")
                            }
                            // Guards against resuming a continuation that was already cancelled by
                            // the caller's scope.
                            if (continuation.isActive) {
                                continuation.resume(null)
                            }
                        }
                    }, timeoutMs)
                } else {
                    logger.warn("GeoLocation", "Нет разрешения ACCESS_FINE_LOCATION")
                    continuation.resume(null)
                }
            } catch (e: Exception) {
                logger.error("GeoLocation", "Ошибка requestLocationUpdate: ${e.message}")
                continuation.resume(null)
            }
        }
    }

    /**
     * Безопасно пытается получить getLastKnownLocation (без краша).
     * Пробует GPS и NETWORK провайдеры, берёт самую точную.
     */
    @Suppress("DEPRECATION")
    private fun getLastKnownLocationSafe(): Location? {
        // Runs on the IO dispatcher inherited from getCurrentLocation.
        return try {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return null

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Пробуем GPS и NETWORK
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            var bestLocation: Location? = null

            // Disabled providers are skipped, and a provider with no stored fix returns null and
            // is ignored.
            for (provider in providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    val loc = locationManager.getLastKnownLocation(provider)
                    // A smaller accuracy value means a tighter radius, so with GPS at 20 m and
                    // network at 50 m the GPS fix is kept; on equal accuracy the strict comparison
                    // keeps the GPS fix because it is checked first.
                    if (loc != null && (bestLocation == null || loc.accuracy < bestLocation.accuracy)) {
                        bestLocation = loc
                    }
                }
            }
            bestLocation
        } catch (e: Exception) {
            logger.error("GeoLocation", "Ошибка getLastKnownLocationSafe: ${e.message}")
            null
        }
    }

    /**
     * Проверяет, что локация свежее 5 минут
     */
    private fun isLocationFresh(location: Location): Boolean {
        // 300000 ms; a fix taken 240000 ms ago is fresh, one taken 360000 ms ago is not. A fix
        // time later than the device clock gives a negative difference and counts as fresh.
        val fiveMinutes = 5 * 60 * 1000L
        return System.currentTimeMillis() - location.time < fiveMinutes
    }

    /**
     * Форматирование координат в строку вида la<широта>lo<долгота>
     */
    fun formatCoordinates(latitude: Double, longitude: Double): String {
        // Locale.US fixes the decimal point before it is replaced, and %.4f rounds, so 55.75123
        // becomes "55.7512" and then "55_7512".
        val latFormatted = String.format(Locale.US, "%.4f", latitude).replace(".", "_")
        val lngFormatted = String.format(Locale.US, "%.4f", longitude).replace(".", "_")
        // For 55.75123 and 37.61789 the result is "la55_7512lo37_6179"; a negative latitude such
        // as -12.5 yields "la-12_5000lo…".
        return "la${latFormatted}lo${lngFormatted}"
    }

    /**
     * Извлечение координат из форматированной строки
     */
    fun parseFormattedCoordinates(formatted: String): Coordinates {
        return try {
            // Matches the format produced by formatCoordinates, with an optional minus sign and
            // exactly one underscore per number. find accepts the pattern anywhere inside a longer
            // string.
            val regex = """la(-?\d+_\d+)lo(-?\d+_\d+)""".toRegex()
            val match = regex.find(formatted)
            if (match != null) {
                // Underscores are turned back into decimal points, so "55_7512" parses to 55.7512
                // and the precision lost in formatting is not recovered.
                val lat = match.groupValues[1].replace("_", ".").toDouble()
                val lng = match.groupValues[2].replace("_", ".").toDouble()
                Coordinates(lat, lng)
            } else {
                Coordinates.zero()
            }
        } catch (e: Exception) {
            logger.error("GeoLocation", "Ошибка при парсинге координат: ${e.message}")
            Coordinates.zero()
        }
    }

    /**
     * Часовой пояс для координат (сейчас всегда часовой пояс устройства)
     */
    private fun getTimeZoneForCoordinates(latitude: Double, longitude: Double): String {
        // Both arguments are ignored; the result is the device's default zone id, the same value
        // the fallback paths use.
        return TimeZone.getDefault().id
    }

    private fun hasLocationPermission(): Boolean {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as no
        // permission here.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
