/*
 * Keeps a process-wide, in-memory map from an IP address string to a domain, capped at
 * MAX_ENTRIES. recordDnsAnswer walks a raw DNS response past its header and questions, then calls
 * put for each IN-class A or AAAA answer. lookup returns the domain until it expires, and removes
 * expired entries only when they are read.
 */
package com.pelvono.firewall.vpn

import java.net.InetAddress
import java.util.Collections
import kotlin.math.min

/**
 * Maps IP addresses taken from DNS answers to the domain they were resolved for,
 * until the answer's TTL runs out.
 */
object DnsDomainCache {
    private const val MAX_ENTRIES = 2048
    private const val DEFAULT_TTL_SECONDS = 300
    private const val MAX_TTL_SECONDS = 86_400

    private data class Entry(val domain: String, val expiresAt: Long)

    /**
     * With access order set to true, a get also moves the entry to the end, so the least recently
     * used address is evicted. Because a read changes the map too, every access goes through the
     * synchronized wrapper.
     */
    private val cache = Collections.synchronizedMap(object : LinkedHashMap<String, Entry>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean = size > MAX_ENTRIES
    })

    fun put(ipLiteral: String, domain: String, ttlSeconds: Int = DEFAULT_TTL_SECONDS) {
        if (ipLiteral.isBlank() || domain.isBlank() || domain == "?") return
        // A TTL of zero or below becomes 1 second, and a TTL above 86,400 is capped at that. For
        // example, a TTL of 0 expires one second later.
        val ttl = ttlSeconds.takeIf { it > 0 } ?: 1
        val expiresAt = System.currentTimeMillis() + min(ttl, MAX_TTL_SECONDS) * 1_000L
        cache[ipLiteral] = Entry(domain, expiresAt)
    }

    fun lookup(ipLiteral: String): String? {
        val entry = cache[ipLiteral] ?: return null
        // An entry whose expiry equals the current time already counts as expired.
        if (entry.expiresAt <= System.currentTimeMillis()) {
            cache.remove(ipLiteral)
            return null
        }
        return entry.domain
    }

    fun clear() = cache.clear()

    /** Records the addresses of A/AAAA answers in a DNS response together with their TTL. */
    fun recordDnsAnswer(domain: String, dnsResponse: ByteArray) {
        // A DNS header is 12 bytes. The question count is at offset 4 and the answer count at
        // offset 6, both big-endian.
        if (domain.isBlank() || domain == "?" || dnsResponse.size < 12) return
        val questionCount = u16(dnsResponse, 4)
        val answerCount = u16(dnsResponse, 6)
        if (answerCount == 0) return

        var offset = 12
        repeat(questionCount) {
            offset = skipName(dnsResponse, offset)
            // Each question is a name followed by 4 bytes of type and class. If the packet is
            // truncated, parsing stops.
            if (offset < 0 || offset + 4 > dnsResponse.size) return
            offset += 4
        }

        repeat(answerCount) {
            offset = skipName(dnsResponse, offset)
            // The fixed part of an answer is 10 bytes: type, class, a 4-byte TTL and the data
            // length. Returning early keeps any addresses already stored from earlier answers.
            if (offset < 0 || offset + 10 > dnsResponse.size) return
            val type = u16(dnsResponse, offset)
            val clazz = u16(dnsResponse, offset + 2)
            // The TTL is an unsigned 32-bit value and is clamped so it fits in an Int.
            val ttl = u32(dnsResponse, offset + 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val dataLength = u16(dnsResponse, offset + 8)
            val dataOffset = offset + 10
            if (dataOffset + dataLength > dnsResponse.size) return
            // Class 1 is IN, type 1 is A with 4 bytes, and type 28 is AAAA with 16. Other records,
            // such as CNAME, are skipped, and every address is stored under the queried domain.
            if (clazz == 1 && type == 1 && dataLength == 4) {
                runCatching {
                    val address = InetAddress.getByAddress(dnsResponse.copyOfRange(dataOffset, dataOffset + 4)).hostAddress
                    if (address != null) put(address, domain, ttl)
                }
            } else if (clazz == 1 && type == 28 && dataLength == 16) {
                runCatching {
                    val address = InetAddress.getByAddress(dnsResponse.copyOfRange(dataOffset, dataOffset + 16)).hostAddress
                    if (address != null) put(address, domain, ttl)
                }
            }
            offset = dataOffset + dataLength
        }
    }

    /**
     * Returns the offset just past a name, or -1 if the name is malformed or truncated. A
     * compression pointer, marked by the top two bits being set, ends the name after 2 bytes and
     * is not followed. The 128-label limit bounds the loop.
     */
    private fun skipName(packet: ByteArray, start: Int): Int {
        var offset = start
        var labels = 0
        while (offset < packet.size && labels++ < 128) {
            val length = packet[offset].toInt() and 0xff
            if (length == 0) return offset + 1
            // For example, the bytes 0xC0 0x0C at offset 30 give 32.
            if ((length and 0xc0) == 0xc0) return if (offset + 1 < packet.size) offset + 2 else -1
            if (length > 63 || offset + 1 + length > packet.size) return -1
            offset += 1 + length
        }
        return -1
    }

    /**
     * Reads a big-endian value. The caller must make sure offset + 1 is in range.
     */
    private fun u16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)

    /**
     * Returns a Long so that values above Int.MAX_VALUE stay positive.
     */
    private fun u32(packet: ByteArray, offset: Int): Long =
        ((packet[offset].toLong() and 0xff) shl 24) or ((packet[offset + 1].toLong() and 0xff) shl 16) or
            ((packet[offset + 2].toLong() and 0xff) shl 8) or (packet[offset + 3].toLong() and 0xff)
}
