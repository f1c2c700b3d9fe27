package com.pelvono.firewall.stubs

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone, which a desktop
 * JVM has not got. The device end is one of two connected UDP sockets on 127.0.0.1: every read or
 * write on its descriptor is one datagram, so it carries one raw IP packet at a time like a TUN.
 * The service gets that descriptor (see ShadowTunBuilder); a test reads and writes raw packets on
 * the other end. Needs `--add-opens java.base/sun.nio.ch=ALL-UNNAMED` to reach the channel's
 * descriptor.
 */
class TunDevice private constructor(
    val mtu: Int,
    val addresses: List<String>,
    val routes: List<String>,
    val dnsServers: List<String>,
    val disallowedApps: List<String>,
) : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val deviceEnd = DatagramChannel.open(StandardProtocolFamily.INET).bind(InetSocketAddress(loopback, 0))
    private val testEnd = DatagramChannel.open(StandardProtocolFamily.INET).bind(InetSocketAddress(loopback, 0))
    private val selector = Selector.open()
    private val pending = ArrayList<ByteArray>()

    @Volatile var closedByService = false
        private set

    init {
        deviceEnd.connect(testEnd.localAddress)
        testEnd.connect(deviceEnd.localAddress)
        testEnd.configureBlocking(false)
        testEnd.register(selector, SelectionKey.OP_READ)
    }

    val descriptor: ParcelFileDescriptor = Descriptor(
        deviceEnd.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(deviceEnd) as FileDescriptor
    )

    /** Sends one raw IP packet into the tunnel, as an app on the phone would. */
    fun write(packet: ByteArray) {
        testEnd.write(ByteBuffer.wrap(packet))
    }

    /**
     * Returns the first packet the service writes that [accept] takes, waiting at most
     * [timeoutMs]; packets passed over are kept for later calls.
     */
    fun read(timeoutMs: Long = 5_000, accept: (ByteArray) -> Boolean = { true }): ByteArray? {
        pending.firstOrNull(accept)?.let { pending.remove(it); return it }
        val deadline = System.currentTimeMillis() + timeoutMs
        val buffer = ByteBuffer.allocate(65_535)
        while (true) {
            buffer.clear()
            if (testEnd.read(buffer) > 0) {
                val packet = buffer.array().copyOf(buffer.position())
                if (accept(packet)) return packet
                pending += packet
                continue
            }
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            selector.select(left)
            selector.selectedKeys().clear()
        }
    }

    /** Closes the test's end; the device end is closed by the service through [descriptor]. */
    override fun close() {
        descriptor.close()
        selector.close()
        testEnd.close()
    }

    private inner class Descriptor(fd: FileDescriptor) : ParcelFileDescriptor(fd) {
        override fun close() {
            synchronized(this@TunDevice) {
                if (closedByService) return
                closedByService = true
            }
            // Closing a descriptor does not wake a thread blocked reading it; an empty datagram
            // does, and reads as end of file, as a TUN does once closed.
            runCatching { testEnd.write(ByteBuffer.allocate(0)) }
            deviceEnd.close()
        }
    }

    companion object {
        /** Every device opened in this test, the newest last. */
        val opened = CopyOnWriteArrayList<TunDevice>()
        val current: TunDevice? get() = opened.lastOrNull()

        fun open(mtu: Int, addresses: List<String>, routes: List<String>, dnsServers: List<String>, disallowedApps: List<String>) =
            TunDevice(mtu, addresses, routes, dnsServers, disallowedApps).also { opened += it }

        fun closeAll() {
            opened.forEach { runCatching { it.close() } }
            opened.clear()
        }
    }
}
