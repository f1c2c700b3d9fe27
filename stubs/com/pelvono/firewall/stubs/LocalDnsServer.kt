package com.pelvono.firewall.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * Stand-in for the public encrypted DNS resolvers and blocklist hosts the app reaches on a phone,
 * on 127.0.0.1 with [StubTls]'s certificate and the JDK alone: DNS over HTTPS (POST
 * application/dns-message at [dohUrl]), DNS over TLS on port 853 (the port the app's resolver
 * always dials; binding it needs root, as CI runs) and file downloads ([serveFile], [url]).
 * Both DNS transports answer A and AAAA questions from a hosts-style [zone] ("address name..."
 * lines) and NXDOMAIN for any other name. Point the app at it with its DNS "Custom" setting.
 */
class LocalDnsServer(zone: String) : AutoCloseable {
    private val records: Map<String, List<InetAddress>> = zone.lines()
        .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
        .filter { it.size >= 2 }
        // Literal addresses only: getByName does no lookup for them.
        .flatMap { fields -> fields.drop(1).map { it.lowercase() to InetAddress.getByName(fields[0]) } }
        .groupBy({ it.first }, { it.second })

    /** Queries answered over each transport. */
    val dohQueries = AtomicInteger()
    val dotQueries = AtomicInteger()

    private val loopback = InetAddress.getByName("127.0.0.1")
    private val workers = Executors.newCachedThreadPool { Thread(it, "LocalDnsServer").apply { isDaemon = true } }

    private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(StubTls.serverContext)
        executor = workers
        createContext("/dns-query") { exchange ->
            exchange.use {
                val type = exchange.requestHeaders.getFirst("Content-Type")
                if (exchange.requestMethod != "POST" || type != "application/dns-message") {
                    exchange.sendResponseHeaders(415, -1)
                    return@use
                }
                val query = exchange.requestBody.readBytes()
                dohQueries.incrementAndGet()
                respond(exchange, "application/dns-message", answer(query))
            }
        }
        start()
    }

    private val dot = (StubTls.serverContext.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
        reuseAddress = true
        bind(InetSocketAddress(loopback, 853))
    }

    init {
        thread(isDaemon = true, name = "LocalDnsServer-DoT") {
            while (!dot.isClosed) {
                val socket = runCatching { dot.accept() }.getOrNull() ?: break
                workers.execute {
                    runCatching {
                        socket.use {
                            socket.soTimeout = 5_000
                            val input = DataInputStream(socket.inputStream)
                            val output = DataOutputStream(socket.outputStream)
                            while (true) {
                                val length = try { input.readUnsignedShort() } catch (_: EOFException) { break }
                                val query = ByteArray(length).also(input::readFully)
                                dotQueries.incrementAndGet()
                                val reply = answer(query)
                                output.writeShort(reply.size)
                                output.write(reply)
                                output.flush()
                            }
                        }
                    }
                }
            }
        }
    }

    val dohUrl: String get() = url("/dns-query")

    fun url(path: String) = "https://localhost:${https.address.port}$path"

    /** Serves [body] as a text file at [path]. */
    fun serveFile(path: String, body: String) {
        https.createContext(path) { exchange -> exchange.use { respond(exchange, "text/plain", body.toByteArray()) } }
    }

    private fun respond(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The reply to one wire-format query: its id and question, then the zone's records. */
    private fun answer(query: ByteArray): ByteArray {
        var offset = 12
        val labels = ArrayList<String>()
        while (query[offset].toInt() != 0) {
            val length = query[offset].toInt() and 0xff
            labels += String(query, offset + 1, length, Charsets.US_ASCII)
            offset += 1 + length
        }
        val qtype = ((query[offset + 1].toInt() and 0xff) shl 8) or (query[offset + 2].toInt() and 0xff)
        val questionEnd = offset + 5
        val known = records[labels.joinToString(".").lowercase()]
        val matching = known.orEmpty().filter { (qtype == 1 && it is Inet4Address) || (qtype == 28 && it is Inet6Address) }
        return ByteArrayOutputStream().apply {
            write(query, 0, 2)
            // QR set and RD copied; RA set and RCODE 3 (NXDOMAIN) for a name outside the zone.
            write(0x80 or (query[2].toInt() and 0x01))
            write(0x80 or if (known == null) 3 else 0)
            write(byteArrayOf(0, 1, 0, matching.size.toByte(), 0, 0, 0, 0))
            write(query, 12, questionEnd - 12)
            for (address in matching) {
                // Name as a pointer to the question, type, class IN, TTL 60 s, then the address.
                write(byteArrayOf(0xc0.toByte(), 12, 0, qtype.toByte(), 0, 1, 0, 0, 0, 60, 0, address.address.size.toByte()))
                write(address.address)
            }
        }.toByteArray()
    }

    override fun close() {
        dot.close()
        https.stop(0)
        workers.shutdownNow()
        workers.awaitTermination(2, TimeUnit.SECONDS)
    }
}
