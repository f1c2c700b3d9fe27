/*
 * Turns raw IP packets read from a packet buffer into DNS query records, and turns DNS answers
 * back into IP packets addressed to the original sender. parseUdpDns and parseTcpDns check the IP
 * and transport headers and produce QueryPacket or TcpPacket. buildUdpResponse and
 * buildTcpResponse take those records and swap the addresses and ports. fitDnsResponse should run
 * before buildUdpResponse so the packet fits the MTU, while errorResponse, questionMatches and
 * readQuestionName work on bare DNS messages. The object keeps no state, and every header and
 * checksum is built with the same big-endian helpers at the end.
 */
package com.pelvono.firewall.vpn

/**
 * Recognizes DNS requests carried over UDP or TCP in raw IPv4/IPv6 packets and
 * builds the matching response packets. Fragmented, non-DNS and malformed
 * packets yield null.
 */
object DnsPacketCodec {
    /**
     * Addresses hold 4 bytes for IPv4 or 16 for IPv6. dnsMessage is a copy of the UDP payload and,
     * as parseUdpDns guarantees, holds at least the 12-byte DNS header with QR clear.
     */
    data class QueryPacket(val ipVersion: Int, val sourceAddress: ByteArray, val destinationAddress: ByteArray, val sourcePort: Int, val destinationPort: Int, val dnsMessage: ByteArray)

    /**
     * sequence and acknowledgment are unsigned 32-bit values kept in Long. flags is the raw TCP
     * flags byte, and payload may be empty, as in handshake or pure ACK segments.
     */
    data class TcpPacket(val ipVersion: Int, val sourceAddress: ByteArray, val destinationAddress: ByteArray, val sourcePort: Int, val destinationPort: Int, val sequence: Long, val acknowledgment: Long, val flags: Int, val payload: ByteArray)

    /**
     * length is the count of valid bytes in packet, which may be a larger reused buffer. The
     * minimum of 28 is a 20-byte IPv4 header plus an 8-byte UDP header.
     */
    fun parseUdpDns(packet: ByteArray, length: Int): QueryPacket? {
        if (length < 28) return null
        val version = packet[0].toInt() ushr 4 and 0x0F
        val source: ByteArray
        val destination: ByteArray
        val udpOffset: Int
        val ipHeaderEnd: Int
        when (version) {
            4 -> {
                val ihl = (packet[0].toInt() and 0x0F) * 4
                if (ihl < 20 || length < ihl + 8 || packet[9].toInt() and 0xFF != 17) return null
                // The mask covers the More Fragments bit and the 13-bit fragment offset but not
                // Don't Fragment, so 0x4000 passes while 0x2000 or any nonzero offset is rejected.
                if (u16(packet, 6) and 0x3FFF != 0) return null
                // The IPv4 total length becomes the end of usable data, so trailing buffer bytes
                // past it are ignored.
                ipHeaderEnd = u16(packet, 2).also { if (it < ihl + 8 || it > length) return null }
                source = packet.copyOfRange(12, 16)
                destination = packet.copyOfRange(16, 20)
                udpOffset = ihl
            }
            6 -> {
                // 48 is the 40-byte fixed IPv6 header plus the UDP header. A payload length of
                // zero, as used for jumbograms, is refused below.
                if (length < 48) return null
                val payloadLength = u16(packet, 4)
                if (payloadLength == 0) return null
                ipHeaderEnd = 40 + payloadLength
                if (ipHeaderEnd > length) return null
                udpOffset = ipv6TransportOffset(packet, ipHeaderEnd, 17) ?: return null
                source = packet.copyOfRange(8, 24)
                destination = packet.copyOfRange(24, 40)
            }
            else -> return null
        }
        if (length < udpOffset + 8) return null
        val udpLength = u16(packet, udpOffset + 4)
        /**
         * The UDP length must fit inside the IP payload. For example, udpOffset 20 and udpLength
         * 40 give DNS bytes 28 to 60.
         */
        if (udpLength < 8 || udpOffset + udpLength > ipHeaderEnd) return null
        val sourcePort = u16(packet, udpOffset)
        val destinationPort = u16(packet, udpOffset + 2)
        /**
         * Only packets to port 53 count. The source port is kept so the response can be sent back
         * to it.
         */
        if (destinationPort != 53) return null
        val dns = packet.copyOfRange(udpOffset + 8, udpOffset + udpLength)
        // Reject messages that are already responses (QR bit set).
        if (dns.size < 12 || dns[2].toInt() and 0x80 != 0) return null
        return QueryPacket(version, source, destination, sourcePort, destinationPort, dns)
    }

    /**
     * The minimum of 40 is a 20-byte IPv4 header plus a 20-byte TCP header. Unlike the UDP path,
     * the payload is not checked for a DNS header, because segments without data must also reach
     * the caller.
     */
    fun parseTcpDns(packet: ByteArray, length: Int): TcpPacket? {
        if (length < 40) return null
        val version = packet[0].toInt() ushr 4 and 0x0F
        val source: ByteArray
        val destination: ByteArray
        val tcpOffset: Int
        val ipHeaderEnd: Int
        when (version) {
            4 -> {
                val ihl = (packet[0].toInt() and 0x0F) * 4
                if (ihl < 20 || length < ihl + 20 || packet[9].toInt() and 0xFF != 6) return null
                if (u16(packet, 6) and 0x3FFF != 0) return null
                ipHeaderEnd = u16(packet, 2).also { if (it < ihl + 20 || it > length) return null }
                source = packet.copyOfRange(12, 16)
                destination = packet.copyOfRange(16, 20)
                tcpOffset = ihl
            }
            6 -> {
                // 60 is the fixed IPv6 header plus a minimal TCP header.
                if (length < 60) return null
                val payloadLength = u16(packet, 4)
                if (payloadLength == 0) return null
                ipHeaderEnd = 40 + payloadLength
                if (ipHeaderEnd < 20 + 40 || ipHeaderEnd > length) return null
                tcpOffset = ipv6TransportOffset(packet, ipHeaderEnd, 6) ?: return null
                if (tcpOffset + 20 > ipHeaderEnd) return null
                source = packet.copyOfRange(8, 24)
                destination = packet.copyOfRange(24, 40)
            }
            else -> return null
        }
        // This resolves to the same end as ipHeaderEnd in both branches.
        val transportEnd = if (version == 4) u16(packet, 2) else 40 + u16(packet, 4)
        // The data offset is the upper nibble of header byte 12 in 32-bit words: 0x50 gives 20
        // bytes, and 0x80 gives 32 bytes including options, which are skipped.
        val dataOffset = (packet[tcpOffset + 12].toInt() ushr 4 and 0x0F) * 4
        if (dataOffset < 20 || tcpOffset + dataOffset > transportEnd) return null
        val sourcePort = u16(packet, tcpOffset)
        val destinationPort = u16(packet, tcpOffset + 2)
        if (destinationPort != 53) return null
        val payloadEnd = transportEnd.coerceAtMost(length)
        // The payload is whatever lies between the end of the TCP header and the IP end. When
        // those meet, an empty array is used.
        return TcpPacket(version, source, destination, sourcePort, destinationPort, u32(packet, tcpOffset + 4), u32(packet, tcpOffset + 8), packet[tcpOffset + 13].toInt() and 0xFF, if (payloadEnd > tcpOffset + dataOffset) packet.copyOfRange(tcpOffset + dataOffset, payloadEnd) else byteArrayOf())
    }

    // Walks hop-by-hop, routing and destination-options headers until the expected protocol.
    private fun ipv6TransportOffset(packet: ByteArray, limit: Int, expectedNextHeader: Int): Int? {
        // The chain starts at the Next Header byte of the fixed header, and the first extension
        // header, if any, begins at byte 40.
        var nextHeader = packet[6].toInt() and 0xFF
        var offset = 40
        // At most eight extension headers are followed, so a longer chain yields null.
        repeat(8) {
            if (nextHeader == expectedNextHeader) return offset
            // Only hop-by-hop (0), routing (43) and destination options (60) are skipped. Any
            // other value, including the fragment header, rejects the packet.
            if (nextHeader != 0 && nextHeader != 43 && nextHeader != 60) return null
            if (offset + 8 > limit) return null
            // The length byte counts 8-byte units beyond the first 8, so 0 means 8 bytes and 2
            // means 24.
            val length = ((packet[offset + 1].toInt() and 0xFF) + 1) * 8
            if (length < 8 || offset + length > limit) return null
            nextHeader = packet[offset].toInt() and 0xFF
            offset += length
        }
        return if (nextHeader == expectedNextHeader) offset else null
    }

    /**
     * The codec keeps no connection state, so the caller supplies sequence, acknowledgment and
     * flags. The reply comes from port 53 to the query's source port, with a 5-word header (no
     * options) and a window of 65535.
     */
    fun buildTcpResponse(query: TcpPacket, sequence: Long, acknowledgment: Long, flags: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        val tcpLength = 20 + payload.size
        val packet = if (query.ipVersion == 4) {
            ByteArray(20 + tcpLength).also { packet ->
                packet[0] = 0x45
                put16(packet, 2, packet.size)
                put16(packet, 6, 0x4000)
                packet[8] = 64
                packet[9] = 6
                query.destinationAddress.copyInto(packet, 12)
                query.sourceAddress.copyInto(packet, 16)
                // The header checksum is computed only after every other IPv4 header field is set,
                // while its own bytes are still zero.
                put16(packet, 10, checksum(packet, 0, 20))
                put16(packet, 20, 53)
                put16(packet, 22, query.sourcePort)
                put32(packet, 24, sequence)
                put32(packet, 28, acknowledgment)
                packet[32] = (5 shl 4).toByte()
                packet[33] = flags.toByte()
                put16(packet, 34, 65_535)
                payload.copyInto(packet, 40)
                // Written last, after the payload is copied, so bytes 36–37 are still zero while
                // summing. The pseudo-header uses the swapped addresses.
                put16(packet, 36, tcpChecksumV4(packet, 20, tcpLength, query.destinationAddress, query.sourceAddress))
            }
        } else {
            ByteArray(40 + tcpLength).also { packet ->
                packet[0] = 0x60
                // The payload length equals the TCP length because no extension headers are
                // written.
                put16(packet, 4, tcpLength)
                packet[6] = 6
                packet[7] = 64
                query.destinationAddress.copyInto(packet, 8)
                query.sourceAddress.copyInto(packet, 24)
                put16(packet, 40, 53)
                put16(packet, 42, query.sourcePort)
                put32(packet, 44, sequence)
                put32(packet, 48, acknowledgment)
                packet[52] = (5 shl 4).toByte()
                packet[53] = flags.toByte()
                put16(packet, 54, 65_535)
                payload.copyInto(packet, 60)
                put16(packet, 56, tcpChecksumV6(packet, 40, tcpLength, query.destinationAddress, query.sourceAddress))
            }
        }
        return packet
    }

    /**
     * require throws IllegalArgumentException when the answer lacks a full 12-byte DNS header.
     */
    fun buildUdpResponse(query: QueryPacket, dnsResponse: ByteArray): ByteArray {
        require(dnsResponse.size >= 12)
        val udpLength = 8 + dnsResponse.size
        val packet = if (query.ipVersion == 4) {
            val totalLength = 20 + udpLength
            // The IPv4 total length is a 16-bit field, so larger answers cannot be represented.
            require(totalLength <= 65_535)
            ByteArray(totalLength).also { packet ->
                packet[0] = 0x45; packet[1] = 0
                put16(packet, 2, packet.size); put16(packet, 4, 0); put16(packet, 6, 0x4000)
                packet[8] = 64; packet[9] = 17
                query.destinationAddress.copyInto(packet, 12)
                query.sourceAddress.copyInto(packet, 16)
                put16(packet, 10, checksum(packet, 0, 20))
                put16(packet, 20, 53); put16(packet, 22, query.sourcePort)
                put16(packet, 24, udpLength)
                dnsResponse.copyInto(packet, 28)
                // The UDP checksum covers the pseudo-header, the UDP header with its checksum
                // bytes still zero, and the DNS payload.
                val udpChecksum = udpChecksumV4(packet, 20, udpLength, query.destinationAddress, query.sourceAddress)
                // A computed checksum of zero is transmitted as all ones.
                put16(packet, 26, if (udpChecksum == 0) 0xFFFF else udpChecksum)
            }
        } else {
            // The IPv6 payload length here equals the UDP length, so the limit applies to
            // udpLength alone.
            require(udpLength <= 65_535)
            val totalLength = 40 + udpLength
            ByteArray(totalLength).also { packet ->
                packet[0] = 0x60; put16(packet, 4, udpLength); packet[6] = 17; packet[7] = 64
                query.destinationAddress.copyInto(packet, 8)
                query.sourceAddress.copyInto(packet, 24)
                put16(packet, 40, 53); put16(packet, 42, query.sourcePort)
                put16(packet, 44, udpLength)
                dnsResponse.copyInto(packet, 48)
                val udpChecksum = udpChecksumV6(packet, 40, udpLength, query.destinationAddress, query.sourceAddress)
                // As with IPv4, a computed zero is sent as 0xFFFF.
                put16(packet, 46, if (udpChecksum == 0) 0xFFFF else udpChecksum)
            }
        }
        return packet
    }

    // Responses too large for the MTU are cut back to the question section and marked truncated (TC).
    fun fitDnsResponse(query: QueryPacket, response: ByteArray, mtu: Int = 1_500): ByteArray {
        // The header sizes match what buildUdpResponse emits: with mtu 1500, IPv4 allows 1500−20−8
        // = 1472 DNS bytes and IPv6 allows 1452.
        val maxDns = mtu - (if (query.ipVersion == 4) 20 else 40) - 8
        if (response.size <= maxDns) return response
        val questionEnd = questionEnd(response)
        // The cut point is the end of the first question, clamped to between 12 and maxDns. An
        // unparsable question leaves only the header, and an overlong question is cut mid-name.
        val truncated = response.copyOf(questionEnd.coerceAtMost(maxDns).coerceAtLeast(12))
        put16(truncated, 2, u16(truncated, 2) or 0x0200)
        // The answer, authority and additional counts are zeroed to match the removed records,
        // while QDCOUNT is kept.
        put16(truncated, 6, 0); put16(truncated, 8, 0); put16(truncated, 10, 0)
        return truncated
    }

    /**
     * Reads only the first question's name as uncompressed labels from offset 12, then adds 4 for
     * QTYPE and QCLASS, clamped to the message size. For example, 3 "www" 0 gives 17 + 4 = 21.
     * Compression pointers, overruns and missing terminators return 12.
     */
    private fun questionEnd(message: ByteArray): Int {
        if (message.size < 13) return 12
        var index = 12
        while (index < message.size) {
            val labelLength = message[index++].toInt() and 0xFF
            when {
                labelLength == 0 -> return (index + 4).coerceAtMost(message.size)
                labelLength and 0xC0 != 0 || labelLength > 63 -> return 12
                else -> {
                    index += labelLength
                    if (index > message.size) return 12
                }
            }
        }
        return 12
    }

    fun errorResponse(query: ByteArray, rcode: Int): ByteArray {
        // A short query gets a bare header with ID zero, QR set and the 4-bit rcode. For example,
        // rcode 0x13 becomes 3.
        if (query.size < 12) return ByteArray(12).also { put16(it, 2, 0x8000 or (rcode and 0x0F)) }
        return query.copyOf().also {
            // Only RD (0x0100) is kept from the query flags. QR and RA are set, and opcode, AA and
            // TC are cleared.
            put16(it, 2, (u16(it, 2) and 0x0100) or 0x8080 or (rcode and 0x0F))
            put16(it, 6, 0); put16(it, 8, 0); put16(it, 10, 0)
        }
    }

    fun questionMatches(query: ByteArray, response: ByteArray): Boolean {
        if (query.size < 12 || response.size < 12) return false
        // 0x78 selects the opcode bits, so the two messages must share an opcode.
        if ((query[2].toInt() and 0x78) != (response[2].toInt() and 0x78)) return false
        val qdCount = u16(query, 4)
        // A query with no questions matches any response that passes the header and opcode checks.
        if (qdCount == 0) return true
        if (u16(response, 4) != qdCount) return false
        val queryEnd = questionEnd(query); val responseEnd = questionEnd(response)
        // Only the first question's raw bytes (name, type and class) are compared,
        // case-sensitively. A question that cannot be parsed on either side never matches.
        return queryEnd > 12 && responseEnd > 12 && queryEnd == responseEnd &&
            query.copyOfRange(12, queryEnd).contentEquals(response.copyOfRange(12, responseEnd))
    }

    /**
     * Decodes the first question name as dotted US-ASCII, so 1 "a" 1 "b" 0 yields "a.b". Pointers,
     * labels over 63 bytes, overruns, names over 255 bytes and the root name yield "?".
     */
    fun readQuestionName(message: ByteArray): String {
        if (message.size < 13) return "?"
        val labels = mutableListOf<String>()
        var index = 12
        var totalLength = 0
        while (index < message.size) {
            val length = message[index++].toInt() and 0xFF
            if (length == 0) return labels.joinToString(".").ifBlank { "?" }
            if (length and 0xC0 != 0 || length > 63) return "?"
            if (index + length > message.size) return "?"
            // Each label adds its length byte, so the 255 limit covers the name's wire size apart
            // from the terminating zero.
            totalLength += length + 1
            if (totalLength > 255) return "?"
            labels += String(message, index, length, Charsets.US_ASCII)
            index += length
        }
        return labels.joinToString(".").ifBlank { "?" }
    }

    private fun udpChecksumV4(packet: ByteArray, offset: Int, length: Int, source: ByteArray, destination: ByteArray): Int {
        // The IPv4 pseudo-header is source, destination, a zero byte, protocol 17 and the 16-bit
        // UDP length.
        var sum = addWords(addWords(addWords(0L, source), destination), byteArrayOf(0, 17, (length ushr 8).toByte(), length.toByte()))
        sum = addWords(sum, packet, offset, length)
        return finishChecksum(sum)
    }

    private fun udpChecksumV6(packet: ByteArray, offset: Int, length: Int, source: ByteArray, destination: ByteArray): Int {
        // The IPv6 pseudo-header uses a 32-bit length, then three zero bytes and next header 17.
        var sum = addWords(addWords(addWords(0L, source), destination), byteArrayOf((length ushr 24 and 0xFF).toByte(), (length ushr 16 and 0xFF).toByte(), (length ushr 8).toByte(), length.toByte(), 0, 0, 0, 17))
        sum = addWords(sum, packet, offset, length)
        return finishChecksum(sum)
    }

    private fun tcpChecksumV4(packet: ByteArray, offset: Int, length: Int, source: ByteArray, destination: ByteArray): Int {
        // Adding 6 and length as plain numbers gives the same sum as the pseudo-header words (0,
        // 6) and the length.
        var sum = addWords(addWords(0L, source), destination) + 6 + length
        sum = addWords(sum, packet, offset, length)
        return finishChecksum(sum)
    }

    private fun tcpChecksumV6(packet: ByteArray, offset: Int, length: Int, source: ByteArray, destination: ByteArray): Int {
        var sum = addWords(addWords(addWords(0L, source), destination), byteArrayOf((length ushr 24 and 0xFF).toByte(), (length ushr 16 and 0xFF).toByte(), (length ushr 8).toByte(), length.toByte(), 0, 0, 0, 6))
        sum = addWords(sum, packet, offset, length)
        return finishChecksum(sum)
    }

    private fun checksum(bytes: ByteArray, offset: Int, length: Int): Int = finishChecksum(addWords(0L, bytes, offset, length))

    private fun addWords(initial: Long, bytes: ByteArray): Long = addWords(initial, bytes, 0, bytes.size)

    // Sums big-endian 16-bit words; an odd trailing byte is padded with zero.
    private fun addWords(initial: Long, bytes: ByteArray, offset: Int, length: Int): Long {
        var sum = initial; var index = offset; val end = offset + length
        // A Long accumulator lets carries build up without overflow until finishChecksum folds
        // them.
        while (index + 1 < end) { sum += u16(bytes, index); index += 2 }
        // A trailing odd byte such as 0xAB adds 0xAB00.
        if (index < end) sum += (bytes[index].toInt() and 0xFF) shl 8
        return sum
    }

    private fun u16(bytes: ByteArray, offset: Int): Int = (bytes[offset].toInt() and 0xFF shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    /**
     * Only the low 16 bits of value are written, and put32 likewise keeps the low 32.
     */
    private fun put16(bytes: ByteArray, offset: Int, value: Int) { bytes[offset] = (value ushr 8).toByte(); bytes[offset + 1] = value.toByte() }
    private fun u32(bytes: ByteArray, offset: Int): Long = (bytes[offset].toLong() and 0xFF shl 24) or (bytes[offset + 1].toLong() and 0xFF shl 16) or (bytes[offset + 2].toLong() and 0xFF shl 8) or (bytes[offset + 3].toLong() and 0xFF)
    private fun put32(bytes: ByteArray, offset: Int, value: Long) {
        bytes[offset] = (value ushr 24).toByte(); bytes[offset + 1] = (value ushr 16).toByte()
        bytes[offset + 2] = (value ushr 8).toByte(); bytes[offset + 3] = value.toByte()
    }

    // Folds carries back into the low 16 bits and returns the ones' complement.
    private fun finishChecksum(sum: Long): Int {
        var value = sum
        // Folding repeats because one fold can carry again: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF,
        // which inverts to 0.
        while (value ushr 16 != 0L) value = (value and 0xFFFFL) + (value ushr 16)
        return value.toInt().inv() and 0xFFFF
    }
}
