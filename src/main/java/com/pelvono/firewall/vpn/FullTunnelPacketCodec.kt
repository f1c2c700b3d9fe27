/*
 * Decodes raw IPv4 and IPv6 packets into TransportPacket values and encodes reply packets that go
 * back to the client. parse checks the IP header and skips IPv4 options or up to eight IPv6
 * extension headers. It then passes the transport offset and end bound to parseTransport, which
 * reads the TCP, UDP or ICMP fields and copies the payload. The build functions write a fixed
 * 20-byte IPv4 or 40-byte IPv6 header, with the server as source and the client as destination.
 * They fill in checksums last, through sumBytes and finishChecksum. The object keeps no state
 * between calls.
 */
package com.pelvono.firewall.vpn

/**
 * Minimal stateless IPv4/IPv6 packet codec for TCP, UDP and ICMP echo packets.
 */
internal object FullTunnelPacketCodec {
    const val PROTO_ICMPV4 = 1
    const val PROTO_TCP = 6
    const val PROTO_UDP = 17
    const val PROTO_ICMPV6 = 58

    /**
     * Bit masks for the TCP flags byte, which parseTransport reads and the builders write
     * unchanged; for example, FLAG_SYN or FLAG_ACK gives 0x12.
     */
    const val FLAG_FIN = 0x01
    const val FLAG_SYN = 0x02
    const val FLAG_RST = 0x04
    const val FLAG_PSH = 0x08
    const val FLAG_ACK = 0x10

    const val ICMPV4_ECHO_REPLY = 0
    const val ICMPV4_ECHO_REQUEST = 8
    const val ICMPV6_ECHO_REQUEST = 128
    const val ICMPV6_ECHO_REPLY = 129

    /**
     * For UDP, sequence, acknowledgment, flags and window are zero, ICMP packets also have zero
     * ports, and icmpType and icmpCode are set only for ICMP. Because this is a data class with
     * ByteArray fields, equals and hashCode compare those arrays by identity rather than by
     * content.
     */
    data class TransportPacket(
        val ipVersion: Int,
        val protocol: Int,
        val sourceAddress: ByteArray,
        val destinationAddress: ByteArray,
        val sourcePort: Int,
        val destinationPort: Int,
        val sequence: Long,
        val acknowledgment: Long,
        val flags: Int,
        val window: Int,
        val icmpType: Int = 0,
        val icmpCode: Int = 0,
        val payload: ByteArray
    )

    /**
     * Returns null for a packet under 20 bytes, a version other than 4 or 6, inconsistent lengths,
     * a fragment or an unknown transport protocol. The payload never reaches past the IP total or
     * payload length, so trailing padding is dropped.
     */
    fun parse(packet: ByteArray, length: Int): TransportPacket? {
        if (length < 20) return null
        val first = packet[0].toInt() and 0xff
        val version = (first ushr 4) and 0x0f

        var offset: Int
        val nextHeader: Int
        val source: ByteArray
        val destination: ByteArray

        when (version) {
            4 -> {
                // IHL counts 32-bit words, so 0x45 gives 20 bytes, and a larger value skips the
                // IPv4 options because offset becomes ihl.
                val ihl = (packet[0].toInt() and 0x0f) * 4
                if (ihl < 20 || length < ihl) return null
                val totalLength = u16(packet, 2)
                if (totalLength < ihl || totalLength > length) return null
                val fragmentBits = u16(packet, 6)
                // Mask 0x3fff keeps the more-fragments bit and the fragment offset but not the
                // don't-fragment bit. A packet with only DF (0x4000) passes, and any fragment is
                // rejected.
                if ((fragmentBits and 0x3fff) != 0) return null
                nextHeader = packet[9].toInt() and 0xff
                source = packet.copyOfRange(12, 16)
                destination = packet.copyOfRange(16, 20)
                offset = ihl
                return parseTransport(version, nextHeader, offset, totalLength, packet, source, destination)
            }
            6 -> {
                val payloadLength = u16(packet, 4)
                // A payload length of zero is rejected, and end = 40 + payloadLength must fit
                // within the bytes that were read.
                if (length < 40 || payloadLength == 0 || 40 + payloadLength > length) return null
                source = packet.copyOfRange(8, 24)
                destination = packet.copyOfRange(24, 40)
                nextHeader = packet[6].toInt() and 0xff
                offset = 40
                val end = 40 + payloadLength
                var next = nextHeader
                var depth = 0
                // Skip hop-by-hop, routing and destination options headers, at most eight of them.
                while (next == 0 || next == 43 || next == 60) {
                    // The next-header byte and the length byte must both lie inside end before
                    // they are read.
                    if (offset + 2 > end || depth >= 8) return null
                    val inner = packet[offset].toInt() and 0xff
                    // The length is counted in 8-byte units, not counting the first 8, so a length
                    // byte of 0 advances 8 bytes and a value of 1 advances 16.
                    val extLen = ((packet[offset + 1].toInt() and 0xff) + 1) * 8
                    offset += extLen
                    if (offset > end) return null
                    next = inner
                    depth++
                }
                // Fragment headers are not handled.
                if (next == 44) return null
                return parseTransport(version, next, offset, end, packet, source, destination)
            }
            else -> return null
        }
    }

    /**
     * Swaps the request's addresses and echoes its body after the type and code. Because the
     * parsed payload starts at the identifier, the identifier, sequence and data all come back
     * unchanged. Any ipVersion other than 4 is built as IPv6.
     */
    fun buildIcmpEchoReply(request: TransportPacket): ByteArray {
        val icmpLen = 4 + request.payload.size
        return if (request.ipVersion == 4) {
            val packetLen = 20 + icmpLen
            val packet = ByteArray(packetLen)
            // 0x45 means version 4 with a 20-byte header. The identification and checksum fields
            // stay zero from the new array, 0x4000 sets don't-fragment, and the TTL is 64.
            packet[0] = 0x45
            put16(packet, 2, packetLen)
            put16(packet, 6, 0x4000)
            packet[8] = 64
            packet[9] = PROTO_ICMPV4.toByte()
            // Server-originated reply: source is the ping destination, dest is client.
            request.destinationAddress.copyInto(packet, 12)
            request.sourceAddress.copyInto(packet, 16)
            // The header checksum is computed after both addresses are written and while its own
            // field is still zero.
            put16(packet, 10, checksum(packet, 0, 20))
            packet[20] = ICMPV4_ECHO_REPLY.toByte()
            packet[21] = 0
            request.payload.copyInto(packet, 24)
            // The ICMPv4 checksum covers only the ICMP message, with no pseudo-header, and is
            // computed after the payload copy.
            put16(packet, 22, checksum(packet, 20, icmpLen))
            packet
        } else {
            val packetLen = 40 + icmpLen
            val packet = ByteArray(packetLen)
            packet[0] = 0x60
            put16(packet, 4, icmpLen)
            packet[6] = PROTO_ICMPV6.toByte()
            packet[7] = 64
            request.destinationAddress.copyInto(packet, 8)
            request.sourceAddress.copyInto(packet, 24)
            packet[40] = ICMPV6_ECHO_REPLY.toByte()
            packet[41] = 0
            request.payload.copyInto(packet, 44)
            // ICMPv6 includes the IPv6 pseudo-header, given here in the same source and
            // destination order as the addresses written above.
            put16(packet, 42, transportChecksumV6(packet, 40, icmpLen, PROTO_ICMPV6, request.destinationAddress, request.sourceAddress))
            packet
        }
    }

    /**
     * Produces a 20-byte TCP header with no options and a fixed window of 65535. Only the low byte
     * of flags and the low 32 bits of sequence and acknowledgment are kept.
     */
    fun buildTcpToClient(
        ipVersion: Int,
        clientAddr: ByteArray,
        clientPort: Int,
        serverAddr: ByteArray,
        serverPort: Int,
        sequence: Long,
        acknowledgment: Long,
        flags: Int,
        payload: ByteArray = ByteArray(0)
    ): ByteArray {
        val tcpLen = 20 + payload.size
        return if (ipVersion == 4) {
            val totalLen = 20 + tcpLen
            val p = ByteArray(totalLen)
            p[0] = 0x45
            put16(p, 2, totalLen)
            put16(p, 6, 0x4000)
            p[8] = 64
            p[9] = PROTO_TCP.toByte()
            serverAddr.copyInto(p, 12)
            clientAddr.copyInto(p, 16)
            put16(p, 10, checksum(p, 0, 20))
            put16(p, 20, serverPort)
            put16(p, 22, clientPort)
            put32(p, 24, sequence)
            put32(p, 28, acknowledgment)
            // Data offset 5 in the high nibble means 20 header bytes, which matches tcpLen.
            p[32] = (5 shl 4).toByte()
            p[33] = flags.toByte()
            put16(p, 34, 65535)
            payload.copyInto(p, 40)
            // Computed last, over the header and payload while the checksum field is still zero,
            // plus a pseudo-header with serverAddr as source.
            put16(p, 36, transportChecksumV4(p, 20, tcpLen, PROTO_TCP, serverAddr, clientAddr))
            p
        } else {
            val totalLen = 40 + tcpLen
            val p = ByteArray(totalLen)
            p[0] = 0x60
            put16(p, 4, tcpLen)
            p[6] = PROTO_TCP.toByte()
            p[7] = 64
            serverAddr.copyInto(p, 8)
            clientAddr.copyInto(p, 24)
            put16(p, 40, serverPort)
            put16(p, 42, clientPort)
            put32(p, 44, sequence)
            put32(p, 48, acknowledgment)
            p[52] = (5 shl 4).toByte()
            p[53] = flags.toByte()
            put16(p, 54, 65535)
            payload.copyInto(p, 60)
            put16(p, 56, transportChecksumV6(p, 40, tcpLen, PROTO_TCP, serverAddr, clientAddr))
            p
        }
    }

    /**
     * Uses the same IP layout as buildTcpToClient. udpLen is the 8-byte header plus the payload,
     * and it goes into both the UDP length field and the pseudo-header sum.
     */
    fun buildUdpToClient(
        ipVersion: Int,
        clientAddr: ByteArray,
        clientPort: Int,
        serverAddr: ByteArray,
        serverPort: Int,
        payload: ByteArray
    ): ByteArray {
        val udpLen = 8 + payload.size
        return if (ipVersion == 4) {
            val totalLen = 20 + udpLen
            val p = ByteArray(totalLen)
            p[0] = 0x45
            put16(p, 2, totalLen)
            put16(p, 6, 0x4000)
            p[8] = 64
            p[9] = PROTO_UDP.toByte()
            serverAddr.copyInto(p, 12)
            clientAddr.copyInto(p, 16)
            put16(p, 10, checksum(p, 0, 20))
            put16(p, 20, serverPort)
            put16(p, 22, clientPort)
            put16(p, 24, udpLen)
            payload.copyInto(p, 28)
            var sum = transportChecksumV4(p, 20, udpLen, PROTO_UDP, serverAddr, clientAddr)
            // A computed checksum of zero is sent as 0xffff, its ones'-complement equal, because a
            // zero in this field means no checksum was sent.
            if (sum == 0) sum = 0xffff
            put16(p, 26, sum)
            p
        } else {
            val totalLen = 40 + udpLen
            val p = ByteArray(totalLen)
            p[0] = 0x60
            put16(p, 4, udpLen)
            p[6] = PROTO_UDP.toByte()
            p[7] = 64
            serverAddr.copyInto(p, 8)
            clientAddr.copyInto(p, 24)
            put16(p, 40, serverPort)
            put16(p, 42, clientPort)
            put16(p, 44, udpLen)
            payload.copyInto(p, 48)
            var sum = transportChecksumV6(p, 40, udpLen, PROTO_UDP, serverAddr, clientAddr)
            if (sum == 0) sum = 0xffff
            put16(p, 46, sum)
            p
        }
    }

    /**
     * Gives the signed distance from b to a with 32-bit wraparound, for inputs from 0 to
     * 0xffffffff. For a = 5 and b = 0xffffffff, a - b is -4294967290, whose low 32 bits read as 6,
     * so a counts as 6 ahead of b.
     */
    fun tcpSeqCompare(a: Long, b: Long): Int = (a - b).toInt()

    /**
     * end is one past the last valid byte, and each branch checks its minimum header size against
     * end before reading.
     */
    private fun parseTransport(
        version: Int,
        protocol: Int,
        offset: Int,
        end: Int,
        packet: ByteArray,
        source: ByteArray,
        destination: ByteArray
    ): TransportPacket? {
        return when (protocol) {
            PROTO_TCP -> {
                if (end < offset + 20) return null
                // The data offset is the high nibble of byte 12, in words, so 0x50 gives 20 and
                // 0x80 gives 32. TCP options are skipped and not returned.
                val headerLen = ((packet[offset + 12].toInt() ushr 4) and 0x0f) * 4
                if (headerLen < 20 || offset + headerLen > end) return null
                TransportPacket(
                    ipVersion = version,
                    protocol = protocol,
                    sourceAddress = source,
                    destinationAddress = destination,
                    sourcePort = u16(packet, offset),
                    destinationPort = u16(packet, offset + 2),
                    sequence = u32(packet, offset + 4),
                    acknowledgment = u32(packet, offset + 8),
                    flags = packet[offset + 13].toInt() and 0xff,
                    window = u16(packet, offset + 14),
                    payload = if (end > offset + headerLen) packet.copyOfRange(offset + headerLen, end) else ByteArray(0)
                )
            }
            PROTO_UDP -> {
                if (end < offset + 8) return null
                val len = u16(packet, offset + 4)
                // UDP's own length field bounds the payload, so any bytes between offset + len and
                // end are dropped.
                if (len < 8 || offset + len > end) return null
                TransportPacket(
                    ipVersion = version,
                    protocol = protocol,
                    sourceAddress = source,
                    destinationAddress = destination,
                    sourcePort = u16(packet, offset),
                    destinationPort = u16(packet, offset + 2),
                    sequence = 0,
                    acknowledgment = 0,
                    flags = 0,
                    window = 0,
                    payload = packet.copyOfRange(offset + 8, offset + len)
                )
            }
            PROTO_ICMPV4, PROTO_ICMPV6 -> {
                // The payload starts after the type, code and checksum, so it begins with the
                // identifier and sequence, which buildIcmpEchoReply relies on.
                if (end < offset + 8) return null
                TransportPacket(
                    ipVersion = version,
                    protocol = protocol,
                    sourceAddress = source,
                    destinationAddress = destination,
                    sourcePort = 0,
                    destinationPort = 0,
                    sequence = 0,
                    acknowledgment = 0,
                    flags = 0,
                    window = 0,
                    icmpType = packet[offset].toInt() and 0xff,
                    icmpCode = packet[offset + 1].toInt() and 0xff,
                    payload = packet.copyOfRange(offset + 4, end)
                )
            }
            else -> null
        }
    }

    private fun u16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)
    /**
     * Returns a Long so that values above 0x7fffffff stay positive.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xff) shl 24) or
            ((b[o + 1].toLong() and 0xff) shl 16) or
            ((b[o + 2].toLong() and 0xff) shl 8) or
            (b[o + 3].toLong() and 0xff)

    /**
     * Writes the low 16 bits of v in big-endian order and drops the higher bits, as put32 does
     * with 32 bits.
     */
    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, o: Int, v: Long) {
        b[o] = (v ushr 24).toByte()
        b[o + 1] = (v ushr 16).toByte()
        b[o + 2] = (v ushr 8).toByte()
        b[o + 3] = v.toByte()
    }

    private fun checksum(buf: ByteArray, offset: Int, len: Int): Int {
        val sum = sumBytes(0, buf, offset, len)
        return finishChecksum(sum)
    }

    /**
     * Adds the pseudo-header to the segment sum. Protocol and length are added as plain values,
     * because their zero high bytes contribute nothing.
     */
    private fun transportChecksumV4(buf: ByteArray, offset: Int, len: Int, proto: Int, src: ByteArray, dst: ByteArray): Int {
        var sum = 0L
        sum = sumBytes(sum, src, 0, 4)
        sum = sumBytes(sum, dst, 0, 4)
        sum += proto.toLong()
        sum += len.toLong()
        sum = sumBytes(sum, buf, offset, len)
        return finishChecksum(sum)
    }

    private fun transportChecksumV6(buf: ByteArray, offset: Int, len: Int, proto: Int, src: ByteArray, dst: ByteArray): Int {
        var sum = 0L
        sum = sumBytes(sum, src, 0, 16)
        sum = sumBytes(sum, dst, 0, 16)
        sum += len.toLong()
        sum += proto.toLong()
        sum = sumBytes(sum, buf, offset, len)
        return finishChecksum(sum)
    }

    /**
     * Adds big-endian 16-bit words into a Long and leaves carry folding to finishChecksum. An odd
     * last byte is padded with a zero byte, so a lone 0xab adds 0xab00.
     */
    private fun sumBytes(initial: Long, buf: ByteArray, offset: Int, len: Int): Long {
        var sum = initial
        var i = offset
        val end = offset + len
        while (i + 1 < end) {
            sum += (((buf[i].toInt() and 0xff) shl 8) or (buf[i + 1].toInt() and 0xff)).toLong()
            i += 2
        }
        if (i < end) {
            sum += ((buf[i].toInt() and 0xff) shl 8).toLong()
        }
        return sum
    }

    private fun finishChecksum(sumIn: Long): Int {
        var sum = sumIn
        // Folds the carries back in until none remain: 0x12345 becomes 0x2345 + 1 = 0x2346. The
        // loop repeats in case a fold produces a new carry.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        // The ones' complement of the folded sum is the checksum, so 0x2346 gives 0xdcb9.
        return sum.toInt().inv() and 0xffff
    }
}
