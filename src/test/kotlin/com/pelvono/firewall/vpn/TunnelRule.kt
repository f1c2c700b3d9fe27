package com.pelvono.firewall.vpn

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelvono.firewall.dns.DnsStore
import com.pelvono.firewall.stubs.LocalDnsServer
import com.pelvono.firewall.stubs.StubTls
import com.pelvono.firewall.stubs.TunDevice
import com.pelvono.firewall.stubs.WifiNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Runs FirewallVpnService on the stand-ins in stubs/: the TUN device, a validated Wi-Fi network and
 * [LocalDnsServer] chosen as the app's custom DNS over HTTPS. Tests play the apps on the phone by
 * writing raw IPv4 packets, built with the app's own codec, into the tunnel.
 */
class TunnelRule : ExternalResource() {
    val context: Application = ApplicationProvider.getApplicationContext()
    lateinit var dns: LocalDnsServer
    private var service: ServiceController<FirewallVpnService>? = null
    private var startId = 0
    private val closers = ArrayList<AutoCloseable>()

    override fun before() {
        // StubsPlugin has done this before the test; repeated so the rule also works on its own.
        StubTls.install()
        WifiNetwork.connect(context)
        // The user has granted VPN consent (Robolectric's default is a pending consent dialog).
        ShadowVpnService.setPrepareResult(null)
        // The monitor's database stays open across the tests of one JVM: each test starts with none.
        ConnectionMonitorStore(context).clear()
        dns = LocalDnsServer("192.0.2.10 app.example\n2001:db8::10 app.example\n192.0.2.20 blocked.example ads.example\n")
        DnsStore(context).apply {
            setSelectedProfile("custom")
            setProtocol("doh")
            setCustomEndpoint(dns.dohUrl)
            setBootstrapAddresses("127.0.0.1")
        }
    }

    override fun after() {
        service?.destroy()
        TunDevice.closeAll()
        closers.forEach { runCatching { it.close() } }
        dns.close()
    }

    val device: TunDevice get() = TunDevice.current!!

    fun useDot() = DnsStore(context).apply { setProtocol("dot"); setCustomEndpoint("localhost") }

    /** Hands [intent] to the service as the system does: a service that stopped itself is replaced. */
    fun deliver(intent: Intent): FirewallVpnService {
        val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
        if (running == null) service?.destroy()
        val controller = running ?: Robolectric.buildService(FirewallVpnService::class.java, intent).create()
        service = controller
        controller.get().onStartCommand(intent, 0, ++startId)
        ShadowLooper.idleMainLooper()
        return controller.get()
    }

    fun send(action: String) = deliver(Intent(context, FirewallVpnService::class.java).setAction(action))

    /** Delivers the next service intent the app started, which must carry [action]. */
    fun deliverStarted(action: String): FirewallVpnService {
        val intent = shadowOf(context).nextStartedService
        assertEquals(action, intent?.action)
        return deliver(intent)
    }

    fun eventually(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(check())
    }

    fun udpPacket(port: Int, server: ByteArray, serverPort: Int, payload: ByteArray) =
        FullTunnelPacketCodec.buildUdpToClient(4, server, serverPort, TUN_ADDRESS, port, payload)

    fun tcpPacket(port: Int, server: ByteArray, serverPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0)) =
        FullTunnelPacketCodec.buildTcpToClient(4, server, serverPort, TUN_ADDRESS, port, seq, ack, flags, payload)

    /** An ICMP echo request from the tunnel address to [server]. */
    fun icmpEcho(server: ByteArray, data: ByteArray): ByteArray {
        val echoBody = byteArrayOf(0x12, 0x34, 0, 1) + data
        val request = FullTunnelPacketCodec.TransportPacket(4, 1, server, TUN_ADDRESS, 0, 0, 0, 0, 0, 0, payload = echoBody)
        // The app's codec builds replies only: turn one around and make it a request (type 8).
        val packet = FullTunnelPacketCodec.buildIcmpEchoReply(request)
        packet[20] = 8
        packet[22] = 0
        packet[23] = 0
        var sum = 0L
        for (i in 20 until packet.size step 2) {
            sum += ((packet[i].toInt() and 0xff) shl 8) + if (i + 1 < packet.size) packet[i + 1].toInt() and 0xff else 0
        }
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
        val checksum = sum.inv().toInt() and 0xffff
        packet[22] = (checksum ushr 8).toByte()
        packet[23] = checksum.toByte()
        return packet
    }

    /** The next packet the service sends to [port] of the tunnel address (0 for ICMP) that [accept] takes. */
    fun receive(port: Int, accept: (FullTunnelPacketCodec.TransportPacket) -> Boolean = { true }): FullTunnelPacketCodec.TransportPacket {
        val raw = device.read { raw -> FullTunnelPacketCodec.parse(raw, raw.size)?.let { it.destinationPort == port && accept(it) } == true }
        return FullTunnelPacketCodec.parse(raw ?: throw AssertionError("no packet for port $port"), raw.size)!!
    }

    fun dnsQuery(name: String, id: Int): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf((id ushr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    /** "RCODE n" for an error reply, else the first A record's address. */
    fun dnsAnswer(reply: ByteArray): String {
        val rcode = reply[3].toInt() and 0x0f
        return if (rcode != 0) "RCODE $rcode" else InetAddress.getByAddress(reply.copyOfRange(reply.size - 4, reply.size)).hostAddress!!
    }

    fun udpDns(name: String, port: Int): String {
        device.write(udpPacket(port, DNS_ADDRESS, 53, dnsQuery(name, port)))
        return dnsAnswer(receive(port).payload)
    }

    fun tcpDns(name: String, port: Int): String {
        val client = TcpClient(port, DNS_ADDRESS, 53)
        client.connect()
        val query = dnsQuery(name, port)
        client.send(byteArrayOf((query.size ushr 8).toByte(), query.size.toByte()) + query)
        val framed = client.receive { it.size >= 2 && it.size >= 2 + (((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff)) }
        return dnsAnswer(framed.copyOfRange(2, framed.size))
    }

    /** The client side of one TCP connection from the tunnel address. */
    inner class TcpClient(private val port: Int, private val server: ByteArray, private val serverPort: Int) {
        private var seq = 1000L
        private var ack = 0L

        /** Sends a SYN and returns the reply; a SYN-ACK is acknowledged. */
        fun connect(): FullTunnelPacketCodec.TransportPacket {
            device.write(tcpPacket(port, server, serverPort, seq, 0, SYN))
            val reply = receive(port)
            seq++
            if (reply.flags == SYN or ACK) {
                ack = reply.sequence + 1
                device.write(tcpPacket(port, server, serverPort, seq, ack, ACK))
            }
            return reply
        }

        fun send(data: ByteArray) {
            device.write(tcpPacket(port, server, serverPort, seq, ack, PSH or ACK, data))
            seq += data.size
        }

        /** The server's data, read until [complete] holds. */
        fun receive(complete: (ByteArray) -> Boolean): ByteArray {
            var data = ByteArray(0)
            while (!complete(data)) {
                val segment = receive(port) { it.payload.isNotEmpty() }
                data += segment.payload
                ack = segment.sequence + segment.payload.size
            }
            return data
        }

        /** Sends a FIN and waits for the server's. */
        fun finish() {
            device.write(tcpPacket(port, server, serverPort, seq, ack, FIN or ACK))
            seq++
            receive(port) { it.flags and FIN != 0 }
        }
    }

    /** A TCP echo server on 127.0.0.1 counting the connections it accepts. */
    fun tcpEcho(): Pair<Int, AtomicInteger> {
        val server = ServerSocket(0, 5, LOOPBACK).also { closers += it }
        val accepted = AtomicInteger()
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                accepted.incrementAndGet()
                thread(isDaemon = true) {
                    runCatching { socket.use { it.soTimeout = 5_000; it.getInputStream().copyTo(it.getOutputStream()) } }
                }
            }
        }
        return server.localPort to accepted
    }

    /** A UDP echo server on 127.0.0.1; returns its port. */
    fun udpEcho(): Int {
        val socket = DatagramSocket(0, LOOPBACK).also { closers += it }
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (runCatching { socket.receive(packet) }.isSuccess) {
                socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
                packet.length = 2048
            }
        }
        return socket.localPort
    }

    companion object {
        val TUN_ADDRESS = byteArrayOf(10, 111, 0, 1)
        val DNS_ADDRESS = byteArrayOf(10, 111, 0, 2)
        val LOCAL_ADDRESS = byteArrayOf(127, 0, 0, 1)
        val LOOPBACK: InetAddress = InetAddress.getByAddress(LOCAL_ADDRESS)
        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10
    }
}
