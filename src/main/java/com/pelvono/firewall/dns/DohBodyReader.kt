/*
 * Reads a response body into memory, stopping at the end of the stream or after maxBytes,
 * whichever comes first.
 */
package com.pelvono.firewall.dns

import java.io.IOException
import okio.Buffer
import okio.BufferedSource

object DohBodyReader {
    @Throws(IOException::class)
    fun read(source: BufferedSource, maxBytes: Long): ByteArray {
        val sink = Buffer()
        var remaining = maxBytes
        // A limit of zero or less returns an empty array.
        while (remaining > 0L) {
            val read = source.read(sink, remaining)
            if (read <= 0L) break
            remaining -= read
        }
        return sink.readByteArray()
    }
}
