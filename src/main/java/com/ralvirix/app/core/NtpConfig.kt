package com.ralvirix.app.core

// Константы в object NtpConfig для доступа из всех классов
object NtpConfig {
    /**
     * Станции времени для синхронизации
     */
    val NTP_SERVERS = listOf(
        "pool.ntp.org",
        "time.google.com",
        "time.cloudflare.com",
        "ntp.ubuntu.com",
        "ntp.msk-ix.ru",
        "ntp.aliyun.com",
        "time-b.nist.gov"
    )
    
    /**
     * Настройки таймаутов (в секундах)
     */
    const val MAX_SINGLE_REQUEST_SEC = 8
    /**
     * Connect plus read timeout is 5 + 3 = 8 seconds, equal to MAX_SINGLE_REQUEST_SEC.
     */
    const val CONNECTION_TIMEOUT_SEC = 5
    const val READ_TIMEOUT_SEC = 3
    
    /**
     * Максимальное время для полной синхронизации (sync lock)
     */
    const val SYNC_LOCK_TIMEOUT_SEC = 30L
    
    /**
     * Максимальное время для голосования синхронизации
     */
    const val VOTING_SYNC_TIMEOUT_SEC = 15L
    
    /**
     * Дополнительные настройки для NTP
     */
    const val NTP_PORT = 123
    
    /**
     * Настройки кэширования и валидации
     */
    const val MAX_TIME_DIFF_HOURS = 24L
    const val SYSTEM_TIME_DIFF_DAYS = 30L
    
    /**
     * Метод для определения необходимого количества подтверждений
     */
    fun getRequiredVotes(totalServers: Int): Int = when {
        // Number of agreeing servers required: 7 or more need 4, 5 to 6 need 3, 2 to 4 need 2, 1
        // needs 1. Zero or a negative count needs 0.
        totalServers >= 7 -> 4
        totalServers >= 5 -> 3
        totalServers >= 3 -> 2
        totalServers >= 2 -> 2
        totalServers == 1 -> 1
        else -> 0
    }
}
