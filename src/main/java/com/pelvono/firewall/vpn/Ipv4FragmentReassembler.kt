/*
 * Rebuilds IPv4 datagrams from their fragments, and returns copies of unfragmented and non-IPv4
 * packets directly. process stores fragment payloads by byte offset in a shared insertion-ordered
 * map. It returns a rebuilt packet only after the last fragment has fixed the length and the
 * stored pieces cover it without gaps. Pending datagrams expire after ttlMillis or, when the map
 * is full, are evicted oldest first.
 */
package com.pelvono.firewall.vpn

class Ipv4FragmentReassembler(
    private val maxPendingDatagrams: Int = 64,
    private val ttlMillis: Long = 15_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val pending = LinkedHashMap<String, Assembly>()

    @Synchronized
    fun process(packet: ByteArray, length: Int): ByteArray? {
        if (length < 20) return null
        if (((packet[0].toInt() ushr 4) and 0xf) != 4) return packet.copyOf(length)
        val ihl = (packet[0].toInt() and 0xf) * 4
        if (ihl < 20 || length < ihl) return null
        val total = u16(packet, 2)
        if (total < ihl || total > length) return null
        val flags = u16(packet, 6)
        val moreFragments = flags and 0x2000 != 0
        // Offset counts 8-byte units: flags 0x2005 means more fragments follow and this payload
        // starts at byte 40.
        val offset = (flags and 0x1fff) * 8
        if (!moreFragments && offset == 0) return packet.copyOf(total)
        val now = clock()
        pruneExpired(now)
        val payloadLen = total - ihl
        // 65,515 is 65,535 minus a minimum 20-byte header.
        if (payloadLen <= 0 || offset + payloadLen > MAX_IP_PAYLOAD) return null
        val id = u16(packet, 4)
        val protocol = packet[9].toInt() and 0xff
        // Datagrams are keyed by source, destination, identification and protocol
        val key = hex(packet, 12, 4) + ">" + hex(packet, 16, 4) + "#" + id + "/" + protocol
        val assembly = pending.getOrPut(key) {
            // This runs only for a new key. Insertion order makes the first key the oldest
            // datagram.
            if (pending.size >= maxPendingDatagrams) pending.keys.firstOrNull()?.let(pending::remove)
            // The first-arriving fragment's header becomes the rebuilt datagram's header.
            Assembly(packet.copyOfRange(0, ihl), ihl, protocol, now)
        }
        val chunk = packet.copyOfRange(ihl, total)
        // An overlap is accepted only if the shared bytes match. A mismatch drops this fragment
        // but keeps the datagram pending.
        if (assembly.chunks.overlapsDifferently(offset, chunk)) return null
        // A fragment at an offset that is already stored replaces the earlier piece.
        assembly.chunks[offset] = chunk
        if (!moreFragments) assembly.totalPayloadLen = offset + payloadLen
        val expected = assembly.totalPayloadLen
        if (expected <= 0) return null
        // The payload is complete only when the fragments cover it without gaps
        var contiguousEnd = 0
        for (start in assembly.chunks.keys.sorted()) {
            if (start > contiguousEnd) return null
            contiguousEnd = maxOf(contiguousEnd, start + assembly.chunks.getValue(start).size)
        }
        if (contiguousEnd < expected) return null
        // The entry is removed before the size check, so a datagram that turns out too long is
        // discarded.
        pending.remove(key)
        val outputLength = assembly.headerLen + expected
        if (outputLength > 65_535) return null
        val out = ByteArray(outputLength)
        assembly.header.copyInto(out, 0)
        // Flags and offset are cleared so the result is no longer a fragment. The checksum is
        // zeroed before it is recomputed.
        out[0] = ((4 shl 4) or (assembly.headerLen / 4)).toByte()
        put16(out, 2, outputLength)
        put16(out, 6, 0)
        put16(out, 10, 0)
        for ((start, bytes) in assembly.chunks) {
            // Any piece that runs past the length set by the last fragment is truncated.
            val count = minOf(bytes.size, expected - start)
            if (count > 0) bytes.copyInto(out, assembly.headerLen + start, 0, count)
        }
        put16(out, 10, headerChecksum(out, 0, assembly.headerLen))
        return out
    }

    @Synchronized fun pendingCount(): Int = pending.size

    // Pieces that only touch at an edge don't count as overlapping.
    private fun Map<Int, ByteArray>.overlapsDifferently(offset: Int, chunk: ByteArray): Boolean {
        val end = offset + chunk.size
        return any { (start, data) ->
            val stop = start + data.size
            if (offset >= stop || start >= end) return@any false
            val from = maxOf(offset, start); val to = minOf(end, stop)
            !chunk.copyOfRange(from - offset, to - offset).contentEquals(data.copyOfRange(from - start, to - start))
        }
    }
    // Age is measured from the first fragment, so later fragments don't extend it.
    private fun pruneExpired(now: Long) {
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            if (now - iterator.next().value.createdAt > ttlMillis) iterator.remove()
        }
    }
    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)
    private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = (v ushr 8).toByte(); b[o + 1] = v.toByte() }
    private fun hex(b: ByteArray, off: Int, len: Int) = (off until off + len).joinToString("") { "%02x".format(b[it].toInt() and 0xff) }
    // Ones' complement sum of 16-bit words, folded to 16 bits
    private fun headerChecksum(buf: ByteArray, offset: Int, len: Int): Int { var sum = 0L; var i = offset; while (i + 1 < offset + len) { sum += ((buf[i].toInt() and 0xff) shl 8 or (buf[i+1].toInt() and 0xff)).toLong(); i += 2 }; while ((sum ushr 16) != 0L) sum = (sum and 0xffff) + (sum ushr 16); return (sum.toInt().inv()) and 0xffff }

    // totalPayloadLen stays -1 until a fragment without the more-fragments flag arrives.
    private data class Assembly(
        val header: ByteArray,
        val headerLen: Int,
        val protocol: Int,
        val createdAt: Long,
        var totalPayloadLen: Int = -1,
        val chunks: MutableMap<Int, ByteArray> = LinkedHashMap(),
    )

    companion object { private const val MAX_IP_PAYLOAD = 65_515 }
}
