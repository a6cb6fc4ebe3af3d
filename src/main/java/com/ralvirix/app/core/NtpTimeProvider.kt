package com.ralvirix.app.core

import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.commons.net.ntp.NTPUDPClient
import org.apache.commons.net.ntp.NtpV3Packet

/**
 * Time from NTP. Until a sync is accepted it reads the device clock.
 *
 * A sync asks every server in parallel and is accepted only when at least
 * [NtpConfig.getRequiredVotes] of them agree: their offsets from the device clock lie within
 * [AGREEMENT_TOLERANCE_MS] of each other. The accepted offset is the median of the agreeing ones.
 *
 * The offset and the time of the last accepted sync are shared by every instance, so a sync made
 * by one serves all. A failed sync keeps the last accepted offset.
 *
 * The system properties [SERVERS_PROPERTY] (comma-separated host names) and [PORT_PROPERTY]
 * replace [NtpConfig.NTP_SERVERS] and [NtpConfig.NTP_PORT]; they are read at each sync.
 */
class NtpTimeProvider : TimeProvider {

    override val lastSyncTime: Long?
        get() = accepted.value?.atMs

    override fun getCurrentTimeMillis(): Long =
        System.currentTimeMillis() + (accepted.value?.offsetMs ?: 0L)

    /**
     * Runs one vote; true when it was accepted. Only one sync runs at a time: a call that cannot
     * take the lock within [NtpConfig.SYNC_LOCK_TIMEOUT_SEC] returns false.
     */
    override suspend fun syncTime(): Boolean {
        val locked = withTimeoutOrNull(NtpConfig.SYNC_LOCK_TIMEOUT_SEC * 1000) { syncLock.lock() } != null
        if (!locked) {
            logger.warn(TAG, "Sync skipped: another sync holds the lock")
            return false
        }
        try {
            val servers = servers()
            val port = port()
            val required = NtpConfig.getRequiredVotes(servers.size).coerceAtLeast(1)
            val offsets = collectOffsets(servers, port)
            val agreeing = agreeingOffsets(offsets)
            logger.info(TAG, "Vote: ${offsets.size}/${servers.size} answered, offsets=$offsets, agreeing=${agreeing.size}, required=$required")
            if (agreeing.size < required) {
                logger.warn(TAG, "Sync rejected: not enough servers agree")
                return false
            }
            val offset = median(agreeing)
            if (abs(offset) > NtpConfig.MAX_TIME_DIFF_HOURS * 3_600_000) {
                logger.warn(TAG, "Device clock is off by more than ${NtpConfig.MAX_TIME_DIFF_HOURS} h: offset=$offset ms")
            }
            accepted.value = Sync(offset, System.currentTimeMillis() + offset)
            logger.info(TAG, "Sync accepted: offset=$offset ms")
            return true
        } finally {
            syncLock.unlock()
        }
    }

    override suspend fun waitForSync(timeoutMs: Long): Boolean {
        if (accepted.value != null) return true
        return withTimeoutOrNull(timeoutMs) { accepted.first { it != null } } != null
    }

    /**
     * Asks every server in parallel and returns the offsets of those that answered before
     * [NtpConfig.VOTING_SYNC_TIMEOUT_SEC]. Late answers are dropped.
     */
    private suspend fun collectOffsets(servers: List<String>, port: Int): List<Long> {
        val offsets = ConcurrentLinkedQueue<Long>()
        // Blocking name look-ups cannot be cancelled, so the queries run outside the caller's
        // scope and the vote does not wait for them past its timeout.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val jobs = servers.map { host ->
                scope.launch { queryOffset(scope, host, port)?.let { offsets.add(it) } }
            }
            withTimeoutOrNull(NtpConfig.VOTING_SYNC_TIMEOUT_SEC * 1000) { jobs.joinAll() }
        } finally {
            scope.cancel()
        }
        return offsets.toList()
    }

    /**
     * One server's offset in ms, or null. The name look-up is bounded by
     * [NtpConfig.CONNECTION_TIMEOUT_SEC], the answer by [NtpConfig.READ_TIMEOUT_SEC].
     */
    private suspend fun queryOffset(scope: CoroutineScope, host: String, port: Int): Long? {
        val client = NTPUDPClient()
        try {
            val address = withTimeoutOrNull(NtpConfig.CONNECTION_TIMEOUT_SEC * 1000L) {
                scope.async { InetAddress.getByName(host) }.await()
            } ?: run {
                logger.warn(TAG, "$host: name look-up timed out")
                return null
            }
            client.setDefaultTimeout(Duration.ofSeconds(NtpConfig.READ_TIMEOUT_SEC.toLong()))
            client.open()
            val info = client.getTime(address, port)
            val packet = info.message
            if (packet.mode != NtpV3Packet.MODE_SERVER || packet.stratum !in 1..15 ||
                packet.leapIndicator == NtpV3Packet.LI_ALARM_CONDITION
            ) {
                logger.warn(TAG, "$host: unusable answer (mode=${packet.mode} stratum=${packet.stratum} leap=${packet.leapIndicator})")
                return null
            }
            info.computeDetails()
            logger.debug(TAG, "$host: offset=${info.offset} ms delay=${info.delay} ms")
            return info.offset
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.warn(TAG, "$host: ${e.javaClass.simpleName}: ${e.message}")
            return null
        } finally {
            client.close()
        }
    }

    /** The time of one accepted sync: the offset from the device clock and when it was made. */
    private data class Sync(val offsetMs: Long, val atMs: Long)

    companion object {
        private const val TAG = "NtpTimeProvider"

        /** System property with the comma-separated server host names. */
        const val SERVERS_PROPERTY = "ccam.ntp.servers"

        /** System property with the server port. */
        const val PORT_PROPERTY = "ccam.ntp.port"

        /**
         * Servers agree when their offsets are at most this far apart: room for network delay
         * asymmetry and leap-second smearing (up to 0.5 s) while still catching a wrong server.
         */
        const val AGREEMENT_TOLERANCE_MS = 1_000L

        private val logger = Logger.getInstance()
        private val syncLock = Mutex()

        /** The last accepted sync, shared by every instance; null before one. */
        private val accepted = MutableStateFlow<Sync?>(null)

        private fun servers(): List<String> =
            System.getProperty(SERVERS_PROPERTY)
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() }
                ?: NtpConfig.NTP_SERVERS

        private fun port(): Int =
            System.getProperty(PORT_PROPERTY)?.trim()?.toIntOrNull() ?: NtpConfig.NTP_PORT

        /**
         * The largest group of offsets within [AGREEMENT_TOLERANCE_MS] of each other, sorted.
         * Empty when two separate groups are equally large, since then no answer wins.
         */
        internal fun agreeingOffsets(offsets: List<Long>): List<Long> {
            val sorted = offsets.sorted()
            var best = emptyList<Long>()
            var bestEnd = -1
            var tie = false
            var start = 0
            for (end in sorted.indices) {
                while (sorted[end] - sorted[start] > AGREEMENT_TOLERANCE_MS) start++
                val size = end - start + 1
                if (size > best.size) {
                    best = sorted.subList(start, end + 1)
                    bestEnd = end
                    tie = false
                } else if (size == best.size && start > bestEnd) {
                    tie = true
                }
            }
            return if (tie) emptyList() else best
        }

        private fun median(sorted: List<Long>): Long {
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        }

        /** Forgets the accepted sync, so the device clock is read again. For tests. */
        internal fun resetSync() {
            accepted.value = null
        }
    }
}
