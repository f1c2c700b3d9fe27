/*
 * Reassembles fragmented IPv6 datagrams. process walks the fixed header and any hop-by-hop,
 * routing and destination-options headers to find a fragment header. Packets without one are
 * returned as copies. Each fragment's payload is stored in a per-datagram Assembly until a last
 * fragment has set the total length and the stored chunks cover it without gaps. The saved header
 * is then patched and the chunks are copied after it. The pending map is state shared across calls
 * and guarded by @Synchronized; entries leave it by completion, by expiry after ttlMillis, or
 * oldest-first once maxPendingDatagrams is reached.
 */
package com.pelvono.firewall.vpn

/**
 * IPv6 fragment reassembler.
 *
 * IPv6 puts fragment info in extension header `44`. Fragments of one datagram
 * are collected until the whole fragmentable part is present, then rebuilt
 * into a single unfragmented datagram.
 */
class Ipv6FragmentReassembler(
    private val maxPendingDatagrams: Int = 64,
    private val ttlMillis: Long = 15_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Header bytes and link offset come from whichever fragment of the datagram arrived first.
    // totalFragmentableLen stays -1 until a fragment with the M flag clear arrives. chunks is
    // keyed by byte offset, so a repeated offset replaces the earlier chunk.
    private data class Assembly(
        val unfragmentableHeader: ByteArray,
        val nextHeaderLinkOffset: Int,
        val payloadNextHeader: Int,
        val createdAt: Long,
        var totalFragmentableLen: Int = -1,
        val chunks: MutableMap<Int, ByteArray> = mutableMapOf(),
    )

    private val pending = LinkedHashMap<String, Assembly>()

    /**
     * Returns:
     *   - the original packet if it isn't a fragmented IPv6 datagram
     *   - a reassembled datagram when this fragment completed one
     *   - null while a datagram is incomplete or the fragment is invalid
     */
    @Synchronized
    fun process(packet: ByteArray, length: Int): ByteArray? {
        if (length < IPV6_HEADER_LENGTH) return packet.copyOf(length)
        val version = (packet[0].toInt() ushr 4) and 0x0f
        if (version != 6) return packet.copyOf(length)

        val payloadLength = u16(packet, 4)
        val packetEnd = IPV6_HEADER_LENGTH + payloadLength
        if (payloadLength <= 0 || packetEnd > length) return null

        var nextHeader = packet[6].toInt() and 0xff
        // Position of the next-header byte that points at the fragment header.
        var nextHeaderLinkOffset = 6
        var offset = IPV6_HEADER_LENGTH
        var extensionCount = 0

        // Skip hop-by-hop (0), routing (43), and destination options (60) until
        // we reach fragment (44). Packets without a fragment header are returned as is.
        while (nextHeader == 0 || nextHeader == 43 || nextHeader == 60) {
            // The length byte counts 8-byte units beyond the first, so 0 means 8 bytes and 1 means
            // 16.
            if (offset + 2 > packetEnd || extensionCount >= MAX_EXTENSION_HEADERS) return null
            nextHeader = packet[offset].toInt() and 0xff
            val hdrLen = ((packet[offset + 1].toInt() and 0xff) + 1) * 8
            val next = offset + hdrLen
            if (next > packetEnd) return null
            extensionCount++
            nextHeaderLinkOffset = offset
            offset = next
        }
        if (nextHeader != PROTO_FRAGMENT) return packet.copyOf(packetEnd)

        val fhStart = offset
        if (fhStart + 8 > packetEnd) return null
        val now = clock()
        pruneExpired(now)

        val payloadNext = packet[fhStart].toInt() and 0xff
        val fragUnits = u16(packet, fhStart + 2)
        /**
         * The 13-bit offset sits above three flag bits, so masking yields bytes directly. For
         * example, field 0x00B9 gives offset 184 with M set.
         */
        val offsetBytes = fragUnits and 0xfff8
        val moreFragments = (fragUnits and 0x0001) != 0
        val identification = u32(packet, fhStart + 4)
        val chunkOff = fhStart + 8
        val chunkLen = packetEnd - chunkOff
        /**
         * An empty fragment at offset zero is refused. An empty one at a later offset can still
         * mark the end.
         */
        if (chunkLen < 0 || (chunkLen == 0 && offsetBytes == 0)) return null
        val chunkEnd = offsetBytes + chunkLen
        if (chunkEnd > MAX_IPV6_PAYLOAD) return null

        val key = "${hex(packet, 8, 16)}>${hex(packet, 24, 16)}#$identification"
        val assembly = pending.getOrPut(key) {
            if (pending.size >= maxPendingDatagrams) pending.keys.firstOrNull()?.let { pending.remove(it) }
            Assembly(
                unfragmentableHeader = packet.copyOfRange(0, fhStart),
                nextHeaderLinkOffset = nextHeaderLinkOffset,
                payloadNextHeader = payloadNext,
                createdAt = now,
            )
        }

        val chunk = packet.copyOfRange(chunkOff, chunkOff + chunkLen)
        /**
         * A conflicting fragment is dropped, but the assembly is kept.
         */
        if (overlapsDifferently(assembly.chunks, offsetBytes, chunk)) return null
        assembly.chunks[offsetBytes] = chunk
        /**
         * A later final fragment overwrites an earlier total.
         */
        if (!moreFragments) assembly.totalFragmentableLen = chunkEnd

        val total = assembly.totalFragmentableLen
        if (total <= 0) return null

        /**
         * Sorted starts must leave no gap. For example, chunks 0+8 and 8+16 move cursor to 8 then
         * 24, which completes a total of 24.
         */
        var cursor = 0
        for (start in assembly.chunks.keys.sorted()) {
            if (start > cursor) return null
            val part = assembly.chunks[start] ?: continue
            val end = start + part.size
            if (end > cursor) cursor = end
        }
        if (cursor < total) return null

        /**
         * Removed before the size check, so an oversized result discards the datagram.
         */
        pending.remove(key)
        val headerLen = assembly.unfragmentableHeader.size
        /**
         * The 8-byte fragment header is not counted, since it is left out of the output.
         */
        val newPayloadLen = (headerLen - IPV6_HEADER_LENGTH) + total
        if (newPayloadLen > MAX_IPV6_PAYLOAD) return null

        val out = ByteArray(headerLen + total)
        assembly.unfragmentableHeader.copyInto(out, 0)
        put16(out, 4, newPayloadLen)
        out[assembly.nextHeaderLinkOffset] = assembly.payloadNextHeader.toByte()
        for ((start, part) in assembly.chunks) {
            // Bytes beyond the final fragment's end are truncated.
            val count = minOf(part.size, total - start)
            if (count > 0) part.copyInto(out, headerLen + start, 0, count)
        }
        return out
    }

    @Synchronized
    fun pendingCount(): Int = pending.size

    // Overlaps are allowed only where the shared bytes match exactly.
    private fun overlapsDifferently(
        chunks: Map<Int, ByteArray>,
        offset: Int,
        chunk: ByteArray,
    ): Boolean {
        val end = offset + chunk.size
        for ((existingOffset, existing) in chunks) {
            val existingEnd = existingOffset + existing.size
            if (offset >= existingEnd || existingOffset >= end) continue
            val overlapStart = maxOf(offset, existingOffset)
            val overlapEnd = minOf(end, existingEnd)
            val newSlice = chunk.copyOfRange(overlapStart - offset, overlapEnd - offset)
            val oldSlice = existing.copyOfRange(overlapStart - existingOffset, overlapEnd - existingOffset)
            if (!newSlice.contentEquals(oldSlice)) return true
        }
        return false
    }

    // Entries older than ttlMillis are dropped. The comparison is strict, so an entry exactly
    // ttlMillis old survives.
    private fun pruneExpired(now: Long) {
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            if (now - iterator.next().value.createdAt > ttlMillis) iterator.remove()
        }
    }

    private fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    // Returned as Long so identifiers with the top bit set stay non-negative.
    private fun u32(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xffL) shl 24) or
            ((bytes[offset + 1].toLong() and 0xffL) shl 16) or
            ((bytes[offset + 2].toLong() and 0xffL) shl 8) or
            (bytes[offset + 3].toLong() and 0xffL)

    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }

    private fun hex(bytes: ByteArray, offset: Int, length: Int): String =
        (offset until offset + length).joinToString("") { i ->
            "%02x".format(bytes[i].toInt() and 0xff)
        }

    companion object {
        private const val IPV6_HEADER_LENGTH = 40
        private const val PROTO_FRAGMENT = 44
        private const val MAX_EXTENSION_HEADERS = 8
        /**
         * The largest value of the 16-bit payload length field.
         */
        private const val MAX_IPV6_PAYLOAD = 65_535
    }
}
