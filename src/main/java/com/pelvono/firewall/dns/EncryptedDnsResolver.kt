/*
 * Answers raw DNS wire-format queries over encrypted transports, DNS-over-HTTPS or DNS-over-TLS,
 * with sockets from the network the tracker reports as physical. resolve reads the selected
 * profile, protocol and custom settings from DnsStore, picks the endpoint, works out bootstrap
 * addresses, then hands off to resolveDoh or resolveDot. DoH shares one cached OkHttpClient keyed
 * by endpoint, network and bootstrap list; a reference count lets requests still running on a
 * replaced client finish before it is shut down. When bootstrap addresses exist they stand in for
 * a lookup of the server's own hostname, and strict bootstrap mode turns their absence into an
 * error.
 */
package com.pelvono.firewall.dns

import android.content.Context
import android.net.Network
import com.pelvono.firewall.vpn.PhysicalNetworkTracker
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class EncryptedDnsResolver(
    context: Context,
    private val networkTracker: PhysicalNetworkTracker
) {
    private val appContext = context.applicationContext
    internal val store = DnsStore(appContext)
    private val clientLock = Any()
    private var cachedClient: CachedClient? = null

    fun resolve(wireQuery: ByteArray): ByteArray {
        // 12 bytes is the fixed DNS header size, and the upper bound keeps the length within the
        // 16-bit prefix that DoT framing writes.
        require(wireQuery.size in 12 until 65536) { "Invalid DNS message size" }
        val profileId = store.selectedProfileId()
        val profile = DnsProfiles.byId(profileId)
        val protocol = store.protocol()
        val endpoint = when {
            // The custom profile uses the stored endpoint for either protocol; built-in profiles
            // supply a URL for DoH and a hostname otherwise.
            profileId == "custom" -> store.customEndpoint().trim()
            protocol == "doh" -> profile.dohUrl
            else -> profile.dotHostname
        }
        val host = if (protocol == "dot") {
            parseDotHost(endpoint)
        } else {
            URI(endpoint).host
        }
        val bootstrap = bootstrapAddresses(profileId, host)
        return if (protocol == "dot") {
            resolveDot(endpoint, wireQuery, bootstrap)
        } else {
            resolveDoh(endpoint, wireQuery, bootstrap)
        }
    }

    private fun resolveDoh(endpoint: String, query: ByteArray, bootstrap: List<InetAddress>): ByteArray {
        val uri = URI(endpoint)
        require(uri.scheme.equals("https", true) && !uri.host.isNullOrBlank()) {
            "DoH endpoint must be an HTTPS URL"
        }
        // Fails the query outright rather than falling back to a default socket when the tracker
        // reports no network.
        val network = physicalNetwork() ?: error("No physical network available for encrypted DNS")
        // dohClient has already acquired the client, so the release in finally keeps the in-flight
        // count balanced even when the request throws.
        val cached = dohClient(endpoint, uri, network, bootstrap)
        try {
            val request = Request.Builder()
                .url(endpoint)
                .header("Accept", "application/dns-message")
                .post(query.toRequestBody("application/dns-message".toMediaType()))
                .build()
            cached.client.newCall(request).execute().use { response ->
                check(response.code == 200) { "DoH server returned HTTP ${response.code}" }
                // Parameters are dropped, so "application/dns-message; charset=x" still matches; a
                // missing header gives null, which fails the check.
                val contentType = response.header("Content-Type")
                    ?.substringBefore(';')
                    ?.trim()
                check(contentType.equals("application/dns-message", true)) {
                    "Unexpected DoH content type"
                }
                val body = response.body ?: error("Empty DoH response")
                // The cap is one byte above the largest allowed size so the range check below can
                // reject a body that reaches it.
                val answer = DohBodyReader.read(body.source(), MAX_DOH_RESPONSE + 1L)
                check(answer.size in 12 until 65536) { "Invalid DoH response size" }
                return answer
            }
        } finally {
            cached.release()
        }
    }

    private fun dohClient(
        endpoint: String,
        uri: URI,
        network: Network,
        bootstrap: List<InetAddress>
    ): CachedClient {
        // Any change of endpoint, network or bootstrap list yields an unequal key and so a new
        // client.
        val key = ClientKey(
            endpoint = endpoint,
            network = network.toString(),
            bootstrap = bootstrap.map { it.hostAddress ?: it.toString() }
        )
        synchronized(clientLock) {
            cachedClient?.takeIf { it.key == key }?.let {
                // Acquiring inside the lock means a concurrent replacement cannot see a zero count
                // and shut this client down before the caller uses it.
                it.acquire()
                return it
            }

            val old = cachedClient
            val client = OkHttpClient.Builder()
                .socketFactory(network.socketFactory)
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> {
                        // Only the endpoint's own host is pinned to the bootstrap list; every
                        // other name resolves through the physical network.
                        if (hostname.equals(uri.host, true)) {
                            if (bootstrap.isNotEmpty()) return bootstrap
                            if (store.strictBootstrap()) {
                                throw UnknownHostException(
                                    "Strict bootstrap is enabled but no bootstrap IP is configured for ${uri.host}"
                                )
                            }
                        }
                        return network.getAllByName(hostname).toList()
                    }
                })
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()
            val cached = CachedClient(key, client)
            cached.acquire()
            cachedClient = cached
            // The replaced client shuts down now if idle, otherwise when its last in-flight
            // request releases it.
            old?.retire()
            return cached
        }
    }

    private fun resolveDot(
        endpoint: String,
        query: ByteArray,
        bootstrap: List<InetAddress>
    ): ByteArray {
        val host = parseDotHost(endpoint)
        val network = physicalNetwork() ?: error("No physical network available for encrypted DNS")
        // An empty list falls back to a lookup on the physical network unless strict bootstrap
        // forbids it.
        val addresses = bootstrap.ifEmpty {
            check(!store.strictBootstrap()) {
                "Strict bootstrap is enabled but no bootstrap IP is configured for $host"
            }
            network.getAllByName(host).toList()
        }
        var lastError: Exception? = null
        // Addresses are tried in order; the first successful exchange returns and each failure
        // replaces lastError, which is rethrown if all fail.
        for (address in addresses) {
            val physicalSocket = network.socketFactory.createSocket()
            try {
                // Port 853 is the DoT port; timeouts match the DoH client's connect and read
                // limits.
                physicalSocket.connect(InetSocketAddress(address, 853), 8_000)
                physicalSocket.soTimeout = 12_000
                val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(physicalSocket, host, 853, true) as SSLSocket
                try {
                    val parameters = socket.sslParameters
                    // HTTPS endpoint identification makes the handshake check the certificate
                    // against host, and SNI announces the same name.
                    parameters.endpointIdentificationAlgorithm = "HTTPS"
                    parameters.serverNames = listOf(SNIHostName(host))
                    socket.sslParameters = parameters
                    socket.startHandshake()

                    // DoT uses TCP framing: a two-byte big-endian length, then the message;
                    // resolve guarantees the size fits in 16 bits.
                    DataOutputStream(socket.outputStream).apply {
                        writeShort(query.size)
                        write(query)
                        flush()
                    }
                    val input = DataInputStream(socket.inputStream)
                    val length = input.readUnsignedShort()
                    check(length in 12 until 65536) { "Invalid DoT response size" }
                    return ByteArray(length).also { input.readFully(it) }
                } finally {
                    socket.close()
                }
            } catch (error: Exception) {
                lastError = error
                // Closes the plain socket when the failure happened before the TLS socket existed;
                // errors from closing are ignored.
                runCatching { physicalSocket.close() }
            }
        }
        // With an empty address list no error was recorded, so error() throws an
        // IllegalStateException instead.
        throw lastError ?: error("Unable to connect to DoT endpoint")
    }

    private fun parseDotHost(endpoint: String): String {
        val withoutScheme = endpoint.trim().removePrefix("tls://")
        // Everything after the first colon, the port included, is discarded; port 853 is always
        // used.
        val host = withoutScheme.substringBefore(':').trim()
        require(host.isNotBlank() && !host.contains('/')) { "DoT endpoint must be a hostname" }
        return host
    }

    /**
     * Precedence: stored custom addresses, then the built-in profile's IPs for non-custom
     * profiles, then an error in strict mode, else an empty list.
     */
    private fun bootstrapAddresses(profileId: String, host: String?): List<InetAddress> {
        val custom = store.bootstrapAddresses()
        val parsedCustom = BootstrapAddressParser.parse(custom)
        if (parsedCustom.isNotEmpty()) return parsedCustom

        val profile = DnsProfiles.byId(profileId)
        val hostForError = host.orEmpty()
        if (profileId != "custom" && profile.bootstrapIps.isNotEmpty()) {
            return BootstrapAddressParser.parse(profile.bootstrapIps.joinToString(","))
        }
        if (store.strictBootstrap()) {
            error("Strict bootstrap is enabled: enter one or more bootstrap IP addresses for $hostForError")
        }
        return emptyList()
    }

    private fun physicalNetwork(): Network? = networkTracker.physicalNetwork()

    private data class ClientKey(
        val endpoint: String,
        val network: String,
        val bootstrap: List<String>
    )

    private class CachedClient(val key: ClientKey, val client: OkHttpClient) {
        // Counts requests that acquired this client; retired is volatile because release reads it
        // on other threads.
        private val inFlight = AtomicInteger(0)
        @Volatile private var retired = false

        fun acquire() {
            inFlight.incrementAndGet()
        }

        fun release() {
            // Shutdown happens only when the last release follows retire; a client still current
            // is never shut down here.
            if (inFlight.decrementAndGet() == 0 && retired) shutdown()
        }

        fun retire() {
            retired = true
            if (inFlight.get() == 0) shutdown()
        }

        private fun shutdown() {
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }

    private companion object {
        /**
         * Largest DNS message a 16-bit length can describe.
         */
        const val MAX_DOH_RESPONSE = 65_535
    }
}
