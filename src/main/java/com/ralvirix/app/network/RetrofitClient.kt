package com.ralvirix.app.network

import android.content.Context

import com.ralvirix.app.core.Logger

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Синглтон для Retrofit клиента
 */
object RetrofitClient {

    // URL бэкенда
    private val BASE_URL = System.getProperty("ccam.backend.url", "http://203.0.113.10:8000") + "/"

    private var retrofit: Retrofit? = null
    private val logger = Logger.getInstance()

    /**
     * Возвращает экземпляр Retrofit
     */
    fun getRetrofit(context: Context): Retrofit {
        if (retrofit == null) {
            retrofit = createRetrofit(context)
            logger.info("RetrofitClient", "✅ Retrofit инициализирован: $BASE_URL")
        }
        return retrofit!!
    }

    /**
     * Создает настроенный Retrofit
     */
    private fun createRetrofit(context: Context): Retrofit {
        // OkHttp клиент с таймаутами
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor { message ->
                logger.debug("OkHttp", message)
            }.apply {
                // Тела запросов не логируются: в них передаётся секрет устройства
                level = HttpLoggingInterceptor.Level.HEADERS
            })
            .build()

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Возвращает API сервис
     */
    fun getApiService(context: Context): ApiService {
        return getRetrofit(context).create(ApiService::class.java)
    }

    /**
     * Сброс Retrofit
     */
    fun reset() {
        retrofit = null
        logger.info("RetrofitClient", "🔄 Retrofit сброшен")
    }
}
