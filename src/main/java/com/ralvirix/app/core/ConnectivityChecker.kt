package com.ralvirix.app.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

/**
 * ConnectivityChecker - Проверка подключения к интернету и GPS
 * 
 * Проверяет:
 * - Доступность интернета
 * - Включен ли GPS/локация
 */
class ConnectivityChecker(private val context: Context) {
    
    private val logger = Logger.getInstance()
    
    /**
     * Проверить, включён ли GPS/локация
     * 
     * @return true если GPS доступен, false otherwise
     */
    fun isLocationEnabled(): Boolean {
        // Both conditions must hold. Permission is checked first, so the location manager is not
        // queried without it.
        return hasLocationPermission() && isLocationProviderEnabled()
    }
    
    /**
     * Получить сообщение об ошибке, если локация недоступна
     * 
     * @return Текст сообщения или null если всё в порядке
     */
    fun getLocationErrorMessage(): String? {
        // The permission message wins over the settings message. Null comes back only when
        // isLocationEnabled would return true.
        if (!hasLocationPermission()) {
            return "❌ Включите разрешение на определение местоположения"
        }
        if (!isLocationProviderEnabled()) {
            return "❌ Включите определение местоположения в настройках телефона"
        }
        return null
    }
    
    /**
     * Проверить, есть ли интернет соединение
     * 
     * @return true если интернет доступен, false otherwise
     */
    fun isInternetAvailable(): Boolean {
        return checkInternetConnection()
    }
    
    /**
     * Получить сообщение об ошибке, если интернета нет
     * 
     * @return Текст сообщения или null если всё в порядке
     */
    fun getInternetErrorMessage(): String? {
        // This repeats the isInternetAvailable check, so null here always means that check passed.
        if (!checkInternetConnection()) {
            return "❌ Нужен доступ в интернет, иначе подпись не будет проверена корректно"
        }
        return null
    }
    
    /**
     * Проверить разрешение на локацию
     */
    private fun hasLocationPermission(): Boolean {
        // Only ACCESS_FINE_LOCATION counts, so a coarse-only grant is reported as no permission.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        return hasPermission
    }
    
    /**
     * Проверить, включена ли локация в системе (GPS или сетевой провайдер)
     */
    private fun isLocationProviderEnabled(): Boolean {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            isGpsProviderEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            // Any failure, such as the service not being a LocationManager, is logged and reported
            // as location disabled.
            logger.error("ConnectivityChecker", "Ошибка проверки GPS: ${e.message}")
            false
        }
    }
    
    /**
     * Проверить интернет соединение через getNetworkCapabilities
     */
    private fun checkInternetConnection(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            val activeNetwork = connectivityManager.activeNetwork
            // No active network means offline; capabilities are not queried.
            if (activeNetwork == null) {
                return false
            }
            
            // Capabilities can be null if the network disappears after activeNetwork was read.
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities == null) {
                return false
            }
            
            // This is the network's declared internet capability; reachability is not probed here.
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            
            hasInternet
        } catch (e: Exception) {
            logger.error("ConnectivityChecker", "Ошибка проверки интернета: ${e.message}")
            false
        }
    }
}
