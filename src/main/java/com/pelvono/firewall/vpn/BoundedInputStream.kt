/*
 * Wraps a stream and throws IOException once more than limit bytes have been read. Both
 * single-byte and bulk reads are counted.
 */
package com.pelvono.firewall.vpn

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal class BoundedInputStream(
    stream: InputStream,
    private val limit: Long
) : FilterInputStream(stream) {

    private var count = 0L

    override fun read(): Int {
        val next = super.read()
        if (next >= 0) {
            count++
            if (count > limit) throw IOException("List exceeds 20 MB limit")
        }
        return next
    }

    /**
     * The check runs after the underlying read. With a limit of 20,971,520, a read that brings
     * count to 20,971,521 throws, but the bytes have already been copied into target.
     */
    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        val read = super.read(target, offset, length)
        if (read > 0) {
            count += read
            if (count > limit) throw IOException("List exceeds 20 MB limit")
        }
        return read
    }
}
