/*
 * Summarizes a raw IP packet as a TCP or UDP flow (version, addresses, ports, length), or returns
 * null if it can't. parse chooses the IPv4 or IPv6 path from the version nibble. Each path checks
 * header lengths against size before it reads the ports, and it copies the addresses out of the
 * buffer.
 */
package com.pelvono.firewall.vpn

object IpFlowParser {
    const val TCP = 6
    const val UDP = 17
    data class Flow(
        val ipVersion: Int,
        val protocol: Int,
        val sourceAddress: ByteArray,
        val destinationAddress: ByteArray,
        val sourcePort: Int,
        val destinationPort: Int,
        val packetLength: Int,
    ) {
        val protocolName get() = when(protocol) { TCP -> "TCP"; UDP -> "UDP"; else -> "UNKNOWN" }
    }
    /**
     * size lets a buffer be larger than the packet. Zero, or a size above packet.size, gives null.
     */
    fun parse(packet: ByteArray, size: Int = packet.size): Flow? {
        if (size !in 1..packet.size) return null
        return when (packet[0].toInt() ushr 4 and 0xf) {
            4 -> parseV4(packet, size)
            6 -> parseV6(packet, size)
            else -> null
        }
    }
    private fun parseV4(p: ByteArray, size: Int): Flow? {
        if (size < 20) return null
        // The low nibble counts 32-bit words, so 5 gives a 20-byte header and 15 gives the 60-byte
        // maximum.
        val ihl = (p[0].toInt() and 0xf) * 4
        if (ihl !in 20..60 || size < ihl) return null
        val total = u16(p, 2)
        // Bytes past total but within size are ignored, and total becomes packetLength.
        if (total < ihl || total > size) return null
        var sourcePort = 0
        // Fragments (MF flag or non-zero offset) carry no usable transport header
        if (u16(p, 6) and 0x3fff != 0) return null
        val proto = p[9].toInt() and 0xff
        if (proto != TCP && proto != UDP) return null
        if (proto == TCP) {
            val tcpLen = total - ihl
            if (tcpLen < 20) return null
            // The TCP data offset is the high nibble of TCP header byte 12. It must fit in the
            // bytes after the IP header.
            val tcpHeaderLength = ((p[ihl + 12].toInt() ushr 4) and 0xf) * 4
            if (tcpHeaderLength !in 20..tcpLen) return null
            sourcePort = u16(p, ihl)
            val destinationPort = u16(p, ihl + 2)
            return Flow(4, proto, p.copyOfRange(12, 16), p.copyOfRange(16, 20), sourcePort, destinationPort, total)
        }
        val udpLen = total - ihl
        if (udpLen < 8) return null
        val udpLength = u16(p, ihl + 4)
        // The UDP length must cover its own 8-byte header and not exceed what the IP packet holds.
        if (udpLength !in 8..udpLen) return null
        sourcePort = u16(p, ihl)
        val destinationPort = u16(p, ihl + 2)
        return Flow(4, proto, p.copyOfRange(12, 16), p.copyOfRange(16, 20), sourcePort, destinationPort, total)
    }
    private fun parseV6(p: ByteArray, size: Int): Flow? {
        if (size < 40) return null
        val payloadLength = u16(p, 4)
        if (40 + payloadLength > size || payloadLength == 0) return null
        // Only the fixed 40-byte header is read, so any next-header value other than TCP or UDP,
        // extension headers included, gives null.
        val next = p[6].toInt() and 0xff
        if (next != TCP && next != UDP) return null
        if (next == TCP) {
            if (payloadLength < 20) return null
            // Byte 52 is TCP header byte 12, because the TCP header starts at 40.
            val tcpHeaderLength = ((p[52].toInt() ushr 4) and 0xf) * 4
            if (tcpHeaderLength !in 20..payloadLength) return null
            val sourcePort = u16(p, 40)
            val destinationPort = u16(p, 42)
            return Flow(6, next, p.copyOfRange(8, 24), p.copyOfRange(24, 40), sourcePort, destinationPort, 40 + payloadLength)
        }
        if (payloadLength < 8) return null
        val udpLength = u16(p, 44)
        if (udpLength !in 8..payloadLength) return null
        val sourcePort = u16(p, 40)
        val destinationPort = u16(p, 42)
        return Flow(6, next, p.copyOfRange(8, 24), p.copyOfRange(24, 40), sourcePort, destinationPort, 40 + payloadLength)
    }
    /**
     * Reads a big-endian unsigned 16-bit value; for example, bytes 0x01 0xBB give 443.
     */
    private fun u16(p: ByteArray, offset: Int): Int = ((p[offset].toInt() and 0xff) shl 8) or (p[offset + 1].toInt() and 0xff)
}
