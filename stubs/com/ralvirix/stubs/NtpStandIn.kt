// Stand-in for the public NTP servers: a small NTP server on 127.0.0.1 that answers with its own clock; not a real time service.
package com.ralvirix.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp

/**
 * NTP server on one loopback address. Each client request (mode 3) gets a server reply (mode 4,
 * stratum 2) whose receive and transmit times are System.currentTimeMillis() + [offsetMs] and whose
 * origin time is the request's transmit time. Other packets are ignored.
 *
 * Several servers that share a port: start one instance each on 127.0.0.1, 127.0.0.2, ... (Linux
 * answers on all of 127.0.0.0/8) and list those addresses in "ccam.ntp.servers".
 */
class NtpStandIn(val offsetMs: Long = 0) {
    private var socket: DatagramSocket? = null

    /** The bound UDP port; only after [start]. */
    val port: Int
        get() = checkNotNull(socket) { "NtpStandIn not started" }.localPort

    /** Binds [host]:[port] (0 picks a free port) and answers on a daemon thread. */
    fun start(port: Int = 0, host: String = "127.0.0.1") {
        check(socket == null) { "NtpStandIn already started" }
        val s = DatagramSocket(InetSocketAddress(host, port))
        socket = s
        Thread({ serve(s) }, "NtpStandIn-$host:${s.localPort}").apply { isDaemon = true }.start()
    }

    fun shutdown() {
        socket?.close()
    }

    private fun serve(s: DatagramSocket) {
        val buffer = ByteArray(512)
        while (!s.isClosed) {
            val received = DatagramPacket(buffer, buffer.size)
            try {
                s.receive(received)
            } catch (e: SocketException) {
                return // closed by shutdown()
            }
            val receivedAt = now()
            if (received.length < 48) continue
            val request = NtpV3Impl().apply { datagramPacket = received }
            if (request.mode != NtpV3Packet.MODE_CLIENT) continue

            val reply = NtpV3Impl().apply {
                mode = NtpV3Packet.MODE_SERVER
                version = request.version
                leapIndicator = NtpV3Packet.LI_NO_WARNING
                stratum = 2
                poll = request.poll
                precision = -20
                referenceId = 0x7f000001 // 127.0.0.1
                setReferenceTime(receivedAt)
                originateTimeStamp = request.transmitTimeStamp
                receiveTimeStamp = receivedAt
                setTransmitTime(now())
            }
            val packet = reply.datagramPacket
            packet.socketAddress = received.socketAddress
            try {
                s.send(packet)
            } catch (e: SocketException) {
                return
            }
        }
    }

    private fun now(): TimeStamp = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs)
}
