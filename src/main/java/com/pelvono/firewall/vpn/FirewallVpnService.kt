/*
 * Runs a VPN service that captures device traffic on a TUN interface and answers DNS queries
 * itself through an encrypted resolver. In full-tunnel mode it also relays TCP, UDP and ICMP echo
 * flows over protected sockets, after checking each new flow against app, domain, IP and blocklist
 * rules. A reader thread takes each packet from the TUN, reassembles fragments, and sends DNS
 * queries to worker pools and other traffic to per-flow relay sessions. These sessions live in
 * concurrent maps keyed by address tuple. All packets bound for the client go through one queue
 * and one writer thread. Network changes and rule reloads clear short-lived network caches and
 * re-check live sessions, closing any that no longer pass.
 */
package com.pelvono.firewall.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.AppRuleEvaluator
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkChannel
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.dns.EncryptedDnsResolver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.TreeMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Started by intents carrying one of the companion actions; any other action, or none, starts the
 * tunnel. The running flag and tunnelGeneration together hold the lifecycle state, and a reader
 * thread uses them to tell whether the tunnel it served is still the current one.
 */
class FirewallVpnService : VpnService() {
    companion object {
        const val ACTION_START = "com.pelvono.firewall.action.START"
        const val ACTION_STOP = "com.pelvono.firewall.action.STOP"
        const val ACTION_RELOAD_RULES = "com.pelvono.firewall.action.RELOAD_RULES"
        const val ACTION_RESTART = "com.pelvono.firewall.action.RESTART"

        /**
         * Process-wide running state for UI observers. saveState is its only writer, so it follows
         * tunnel start and stop rather than the lifetime of the service object.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        private const val CHANNEL_ID = "android_firewall_vpn"
        private const val NOTIFICATION_ID = 4107

        /**
         * The tunnel takes a /32 IPv4 and a /128 IPv6 address and advertises the companion DNS
         * addresses. In split mode only those DNS addresses are routed into the tunnel.
         */
        private const val V4_TUN_ADDRESS = "10.111.0.1"
        private const val V4_DNS_ADDRESS = "10.111.0.2"
        private const val V6_TUN_ADDRESS = "fd12:3456:789a::1"
        private const val V6_DNS_ADDRESS = "fd12:3456:789a::2"
        /**
         * Cap on tcpDnsSessions. handleGeneralTcpPacket also uses it as the cap on
         * tcpRelaySessions.
         */
        private const val MAX_TCP_DNS_SESSIONS = 128
        private const val MAX_UDP_SESSIONS = 128
        /**
         * Upper bound in bytes (262144) on client data buffered for a TCP relay while its upstream
         * connect is still running. Going past it resets the flow.
         */
        private const val MAX_PENDING_OUTBOUND = 256 * 1024
        /**
         * UDP relays with no send or reply for 45 s are closed by the sweep in
         * handleGeneralUdpPacket. That sweep runs at most once per UDP_SWEEP_INTERVAL_MS.
         */
        private const val UDP_IDLE_MS = 45_000L
        /**
         * TCP DNS sessions idle for a minute are dropped by sweepTcpDnsSessions.
         */
        private const val TCP_DNS_IDLE_MS = 60_000L
        private const val UDP_SWEEP_INTERVAL_MS = 5_000L
        /**
         * How long activePhysicalNetwork, activeValidatedNetwork and currentNetworkChannel reuse a
         * cached result before asking the system again.
         */
        private const val NETWORK_CACHE_MS = 2_000L

        // Flags TCP
        private const val TCP_FIN = 0x01
        /**
         * Bit values of the TCP header flag byte. They are tested with `and` against parsed packet
         * flags and combined with `or` for outgoing segments.
         */
        private const val TCP_SYN = 0x02
        private const val TCP_RST = 0x04
        private const val TCP_PSH = 0x08
        private const val TCP_ACK = 0x10
    }


    /**
     * Assigned once in onCreate; every other method assumes onCreate has already run.
     */
    private lateinit var networkTracker: PhysicalNetworkTracker
    private lateinit var resolver: EncryptedDnsResolver
    private lateinit var rules: RuleStore
    private lateinit var domainRules: DomainRuleStore
    private lateinit var networkRules: NetworkFilterRuleStore
    private lateinit var blocklists: BlocklistSubscriptionStore
    private lateinit var dnsLogs: DnsConnectionLogStore
    private lateinit var monitor: ConnectionMonitorStore
    /**
     * The established TUN descriptor. stopTunnelInternal closes it and clears it after closing all
     * sessions.
     */
    private var tun: ParcelFileDescriptor? = null
    private var readerThread: Thread? = null
    /**
     * True between a successful establish and the next stop. Every loop checks it, and so does
     * writeTunPacket, so clearing it stops new output and lets the worker threads leave their
     * loops.
     */
    private val running = AtomicBoolean(false)
    /**
     * Bumped on each start and on each stop. readLoop compares it with the value it was started
     * with, so the reader of an old tunnel never stops a newer one.
     */
    private val tunnelGeneration = AtomicLong(0)
    /**
     * Guards writes to the three cached network values together with their timestamps, so a value
     * and its time are replaced as a pair.
     */
    private val cacheLock = Any()
    /**
     * Incremented by invalidateNetworkCaches. A lookup that began under an older generation still
     * returns its result but does not store it.
     */
    private val networkGeneration = AtomicLong(0)
    /**
     * A cached value is served only while it is non-null and younger than NETWORK_CACHE_MS. A null
     * result may be stored but is never served, so a missing network is queried again on every
     * call.
     */
    @Volatile private var cachedPhysicalNetwork: Network? = null
    @Volatile private var cachedValidatedNetwork: Network? = null
    @Volatile private var cachedChannel: Pair<NetworkChannel, String>? = null
    @Volatile private var cachedPhysicalNetworkAt = 0L
    @Volatile private var cachedValidatedNetworkAt = 0L
    @Volatile private var cachedChannelAt = 0L
    /**
     * Held so unregisterNetworkMonitorCallback can remove exactly the callback registered for the
     * current tunnel.
     */
    @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Four threads answer UDP DNS queries in parallel, off the reader thread.
     */
    private val dnsWorkers: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * One thread answers TCP DNS queries, so the tasks queued for the same connection run in the
     * order they were submitted.
     */
    private val tcpDnsWorkers: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Unbounded pool for blocking relay work: upstream connects and reads, UDP reply listeners,
     * outbound drains, ICMP reachability probes and session re-checks.
     */
    private val tunnelWorkers: ExecutorService = Executors.newCachedThreadPool()
    /**
     * TCP DNS sessions answered locally, keyed by tcpDnsKey. Removal here uses the key alone.
     */
    private val tcpDnsSessions = ConcurrentHashMap<String, TcpDnsSession>()
    /**
     * Relay maps keyed by IP version, addresses and ports. Sessions remove themselves with
     * remove(key, session), so an ending old session cannot evict a newer one that took its key.
     */
    private val tcpRelaySessions = ConcurrentHashMap<String, TcpRelaySession>()
    private val udpRelaySessions = ConcurrentHashMap<String, UdpRelaySession>()
    /**
     * Lets readLoop run the unexpected-end stop on the main thread instead of the reader thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cola acotada de escrituras al TUN: los lectores de socket nunca bloquean
    // escribiendo al file descriptor; si se satura, se descarta.
    private val tunWriteQueue = ArrayBlockingQueue<ByteArray>(2048)
    /**
     * Shared stream to the TUN descriptor. writeTunPacket queues nothing once it is null, and
     * stopTunWriter closes and clears it.
     */
    @Volatile private var tunOutput: FileOutputStream? = null
    /**
     * The single thread that drains tunWriteQueue. stopTunWriter interrupts it and joins it.
     */
    @Volatile private var tunWriterThread: Thread? = null

    // MTU efectivo del túnel para esta sesión.
    @Volatile private var activeMtu: Int = 1500

    /**
     * Time of the last idle UDP sweep. It limits sweeps to one per UDP_SWEEP_INTERVAL_MS.
     */
    @Volatile private var lastUdpSweep = 0L
    /**
     * Source of the random initial server sequence numbers for TCP DNS and TCP relay sessions.
     */
    private val random = SecureRandom()
    /**
     * Used only from the reader thread. The IPv4 stage runs first and its output passes through
     * the IPv6 stage; a null from either ends the handling of that read.
     */
    private val ipv4Reassembler = Ipv4FragmentReassembler()
    private val ipv6Reassembler = Ipv6FragmentReassembler()

    /**
     * Builds the network tracker first because the resolver takes it as an argument. If there is
     * no ConnectivityManager, creation fails with an exception. The tunnel itself is not started
     * here.
     */
    override fun onCreate() {
        super.onCreate()
        networkTracker = PhysicalNetworkTracker(
            getSystemService(ConnectivityManager::class.java) ?: throw IllegalStateException("ConnectivityManager unavailable")
        )
        resolver = EncryptedDnsResolver(this, networkTracker)
        rules = RuleStore(this)
        domainRules = DomainRuleStore(this)
        networkRules = NetworkFilterRuleStore(this)
        blocklists = BlocklistSubscriptionStore(this)
        dnsLogs = DnsConnectionLogStore(this)
        monitor = ConnectionMonitorStore(this)
        createNotificationChannel()
        // The default "Daily" sync is scheduled here unless a sync job is already pending.
        if (getSystemService(JobScheduler::class.java)?.allPendingJobs.isNullOrEmpty()) {
            // Reached when JobScheduler lists no pending job at all for this app, or is not
            // available. The sync interval comes from the blocklist store's auto-sync setting.
            BlocklistSyncManager.schedulePeriodicSync(this, blocklists.autoSyncHours())
        }
    }

    /**
     * Always returns START_STICKY. A null intent, as on a sticky restart, or an unknown action
     * falls through to startTunnel, which does nothing while the tunnel is already running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTunnel()
                return START_STICKY
            }
            ACTION_RELOAD_RULES -> {
                // A rule reload does not rebuild the tunnel. It only re-checks the live relay
                // sessions against the current rules.
                enforceActiveSessions()
                return START_STICKY
            }
            ACTION_RESTART -> {
                // Stops the tunnel without stopping the service and then builds a new one, so
                // changed settings such as MTU and full-tunnel mode take effect.
                stopTunnelInternal(stopService = false)
                startTunnel()
                return START_STICKY
            }
        }
        startTunnel()
        return START_STICKY
    }

    /**
     * Called when the system withdraws the VPN; this tears down the tunnel and stops the service.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    /**
     * The executors are shut down only here, after the tunnel is stopped, because a tunnel rebuilt
     * by ACTION_RESTART keeps using them. Once shut down they reject new tasks.
     */
    override fun onDestroy() {
        stopTunnel()
        dnsWorkers.shutdownNow()
        tcpDnsWorkers.shutdownNow()
        tunnelWorkers.shutdownNow()
        networkTracker.close()
        super.onDestroy()
    }

    /**
     * Does nothing while already running. It enters the foreground before establish; if establish
     * returns null, it leaves the foreground and stops the service without touching running state.
     */
    private fun startTunnel() {
        if (running.get()) return
        startForeground(NOTIFICATION_ID, buildNotification())

        // MTU and full-tunnel mode are read once per start; changing them needs ACTION_RESTART.
        val fullTunnel = rules.isFullTunnelEnabled()
        activeMtu = rules.tunnelMtu()
        // Both address families are always configured, each with its own DNS address.
        // setBlocking(true) makes reads in readLoop wait for a packet.
        val builder = Builder()
            .setSession(getString(R.string.vpn_session_name))
            .setMtu(activeMtu)
            .addAddress(V4_TUN_ADDRESS, 32)
            .addDnsServer(V4_DNS_ADDRESS)
            .addAddress(V6_TUN_ADDRESS, 128)
            .addDnsServer(V6_DNS_ADDRESS)
            .setBlocking(true)

        // Full tunnel routes all IPv4 and IPv6 traffic. Excluding this app's package keeps its own
        // resolver and relay traffic out of the tunnel, and a failure to exclude it is ignored.
        if (fullTunnel) {
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            // La propia app queda fuera del túnel.
            try { builder.addDisallowedApplication(packageName) } catch (_: Throwable) {}
        } else {
            // Split mode routes only the two DNS addresses, so only packets sent to them reach
            // readLoop.
            builder.addRoute(V4_DNS_ADDRESS, 32)
            builder.addRoute(V6_DNS_ADDRESS, 128)
        }

        val established = builder.establish()
        if (established == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // The order matters. running must be true before the writer and reader start, since both
        // loops exit as soon as it is false. The generation is bumped before the reader starts so
        // the reader holds the current value.
        tun = established
        running.set(true)
        saveState(true)
        registerNetworkMonitorCallback()
        val generation = tunnelGeneration.incrementAndGet()

        // Un único writer hacia el TUN; los lectores de socket sólo encolan.
        val output = FileOutputStream(established.fileDescriptor)
        tunOutput = output
        val writer = Thread({ tunWriteLoop() }, "PelvoNoFirewall-TUN-WRITER")
        writer.isDaemon = true
        writer.start()
        tunWriterThread = writer

        // The reader gets the descriptor and generation of this start. A later restart therefore
        // leaves this reader's exit check comparing against the old generation.
        val thread = Thread({ readLoop(established, output, generation) }, "PelvoNoFirewall-TUN")
        thread.isDaemon = true
        thread.start()
        readerThread = thread
    }

    /**
     * Single consumer of tunWriteQueue. take() blocks until a packet arrives; the interrupt from
     * stopTunWriter makes it throw, and the loop returns. Each packet is written whole and flushed
     * as one datagram. A packet taken after tunOutput was cleared is dropped.
     */
    private fun tunWriteLoop() {
        while (running.get()) {
            val packet = try {
                tunWriteQueue.take()
            } catch (_: Exception) {
                return
            }
            val output = tunOutput ?: continue
            try {
                output.write(packet)
                output.flush()
            } catch (_: Throwable) {
                // Los errores de escritura se ignoran; el bucle termina cuando `running` es false.
            }
        }
    }

    /**
     * Replaces any earlier callback, then listens to every network with the internet capability.
     * Availability, capability changes and loss all lead to the same cache reset and session
     * re-check.
     */
    private fun registerNetworkMonitorCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        unregisterNetworkMonitorCallback()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onNetworkTopologyChanged()
            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) = onNetworkTopologyChanged()
            override fun onLost(network: Network) = onNetworkTopologyChanged()
        }
        networkCallback = callback
        try {
            cm.registerNetworkCallback(request, callback)
        } catch (_: Throwable) {
            // Si el registro falla, el túnel sigue sin monitor de red.
        }
    }

    /**
     * Runs on the callback thread. Caches are cleared right away, and the session re-check is
     * moved to tunnelWorkers.
     */
    private fun onNetworkTopologyChanged() {
        invalidateNetworkCaches()
        // Re-evalúa cada sesión activa contra la red actual.
        tunnelWorkers.execute { enforceActiveSessions() }
    }

    /**
     * Clears the field before unregistering, so a second call returns early. A failure to
     * unregister is ignored.
     */
    private fun unregisterNetworkMonitorCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
        }
    }

    /**
     * Reads one packet per read() into one reused 65535-byte buffer, which the next read
     * overwrites. An exception while handling one packet is swallowed and the loop goes on; end of
     * stream or a failing read ends the loop.
     */
    private fun readLoop(pfd: ParcelFileDescriptor, output: FileOutputStream, generation: Long) {
        val input = FileInputStream(pfd.fileDescriptor)
        val buffer = ByteArray(65535)

        try {
            while (running.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                try {
                    handleRawPacket(buffer, read, output)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        } finally {
            try {
                input.close()
            } catch (_: Throwable) {
            }
            // Si el túnel terminó sin una parada explícita, se detiene el servicio.
            if (running.get() && generation == tunnelGeneration.get()) {
                mainHandler.post {
                    stopTunnelInternal(stopService = true)
                }
            }
        }
    }

    /**
     * Packets are classified in a fixed order: reassembly, then UDP DNS, then TCP DNS, then the
     * generic parser. Because the DNS parsers run first, packets they accept never reach the relay
     * paths. UDP DNS goes to the four-thread pool. TCP DNS runs inline on the reader thread, so
     * segments of one connection update its sequence state in arrival order.
     */
    private fun handleRawPacket(buffer: ByteArray, read: Int, output: FileOutputStream) {
        // Reensamblar fragmentos IPv4 e IPv6 antes de clasificar el paquete.
        val assembledV4 = ipv4Reassembler.process(buffer, read) ?: return
        // The IPv6 stage receives the already reassembled IPv4 output, and the packet length is
        // taken from the array it returns.
        val packet = ipv6Reassembler.process(assembledV4, assembledV4.size) ?: return
        val length = packet.size

        // DNS por UDP y por TCP.
        DnsPacketCodec.parseUdpDns(packet, length)?.let { query ->
            dnsWorkers.execute { processUdpDns(query, output) }
            return
        }
        DnsPacketCodec.parseTcpDns(packet, length)?.let { tcp ->
            handleTcpDnsPacket(tcp, output)
            return
        }

        // Ruta genérica TCP/UDP/ICMP.
        val transport = FullTunnelPacketCodec.parse(packet, length) ?: return
        // Protocols other than TCP, UDP, ICMP and ICMPv6 are dropped silently.
        when (transport.protocol) {
            FullTunnelPacketCodec.PROTO_TCP -> handleGeneralTcpPacket(transport, output)
            FullTunnelPacketCodec.PROTO_UDP -> handleGeneralUdpPacket(transport, output)
            FullTunnelPacketCodec.PROTO_ICMPV4,
            FullTunnelPacketCodec.PROTO_ICMPV6 -> handleGeneralIcmpPacket(transport, output)
            else -> return // Ignorar otros protocolos IP
        }
    }

    /**
     * Worked example: a result cached at t=1000 ms is served until t=2999; a call at 3000 asks the
     * tracker again. The generation is read before the tracker call, so if invalidateNetworkCaches
     * runs in between, the new answer is returned but not cached.
     */
    private fun activePhysicalNetwork(): Network? {
        val now = System.currentTimeMillis()
        val cached = cachedPhysicalNetwork
        if (cached != null && (now - cachedPhysicalNetworkAt < NETWORK_CACHE_MS)) return cached
        val genAtStart = networkGeneration.get()
        val resolved = networkTracker.physicalNetwork()
        synchronized(cacheLock) {
            if (networkGeneration.get() == genAtStart) {
                cachedPhysicalNetwork = resolved
                cachedPhysicalNetworkAt = now
            }
        }
        return resolved
    }

    /**
     * Same caching as activePhysicalNetwork, for the network the tracker reports as validated.
     * evaluateFlowPolicy reads a null here as "no validated network" when the kill switch is on.
     */
    private fun activeValidatedNetwork(): Network? {
        val now = System.currentTimeMillis()
        val cached = cachedValidatedNetwork
        if (cached != null && (now - cachedValidatedNetworkAt < NETWORK_CACHE_MS)) return cached
        val genAtStart = networkGeneration.get()
        val resolved = networkTracker.validatedNetwork()
        synchronized(cacheLock) {
            if (networkGeneration.get() == genAtStart) {
                cachedValidatedNetwork = resolved
                cachedValidatedNetworkAt = now
            }
        }
        return resolved
    }

    /**
     * Same caching scheme for the channel and its display label, which evaluateFlowPolicy and
     * enforceActiveSessions use to pick per-app channel rules.
     */
    private fun currentNetworkChannel(): Pair<NetworkChannel, String> {
        val now = System.currentTimeMillis()
        val cached = cachedChannel
        if (cached != null && (now - cachedChannelAt < NETWORK_CACHE_MS)) return cached
        val genAtStart = networkGeneration.get()
        val computed = computeNetworkChannel()
        synchronized(cacheLock) {
            // Si la topología cambió mientras se computaba, no se cachea el
            // valor calculado con la red anterior.
            if (networkGeneration.get() == genAtStart) {
                cachedChannel = computed
                cachedChannelAt = now
            }
        }
        return computed
    }

    /**
     * Any failure to learn the network falls back to the Wi-Fi channel: no service, no physical
     * network, or no capabilities. Any transport other than Wi-Fi, Ethernet or cellular does the
     * same. Ethernet is grouped with Wi-Fi, and a network reporting both Wi-Fi and cellular counts
     * as Wi-Fi.
     */
    private fun computeNetworkChannel(): Pair<NetworkChannel, String> {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return NetworkChannel.WIFI to "Wi-Fi"
        val network = activePhysicalNetwork() ?: return NetworkChannel.WIFI to "Wi-Fi"
        val caps = cm.getNetworkCapabilities(network) ?: return NetworkChannel.WIFI to "Wi-Fi"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkChannel.WIFI to "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkChannel.MOBILE to "Mobile"
            else -> NetworkChannel.WIFI to "Wi-Fi"
        }
    }

    /**
     * Marca todas las cachés de red como caducadas. Incrementar la generación
     * impide además que un cálculo en curso guarde un valor de la red anterior.
     */
    private fun invalidateNetworkCaches() {
        // The generation is bumped before the lock is taken. A lookup that read the old generation
        // then sees the change when it takes the lock, and skips storing its result.
        networkGeneration.incrementAndGet()
        synchronized(cacheLock) {
            cachedChannel = null
            cachedPhysicalNetwork = null
            cachedValidatedNetwork = null
            cachedChannelAt = 0L
            cachedPhysicalNetworkAt = 0L
            cachedValidatedNetworkAt = 0L
        }
    }

    /**
     * Asks the system which UID owns the socket pair, with the client side as local and the
     * destination as remote. Returns -1 when ConnectivityManager is missing.
     */
    private fun connectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return -1
        return cm.getConnectionOwnerUid(protocol, local, remote)
    }

    /**
     * Builds the full decision for one new flow: the owner UID and its packages, the current
     * channel and label, and four rule sources with short-circuits, all passed to
     * FlowPolicyResolver. `channel` replaces the current network channel; DNS callers pass
     * NetworkChannel.DNS. ICMP callers pass port 0 on both sides.
     */
    private fun evaluateFlowPolicy(
        protocol: Int,
        srcAddr: ByteArray,
        srcPort: Int,
        dstAddr: ByteArray,
        dstPort: Int,
        channel: NetworkChannel? = null,
        hostname: String? = null
    ): PolicyEvaluation {
        val src = runCatching { InetAddress.getByAddress(srcAddr) }.getOrNull()
        val dst = runCatching { InetAddress.getByAddress(dstAddr) }.getOrNull()
        // InetAddress.getByAddress fails only for arrays that are not 4 or 16 bytes long. In that
        // case, or when the lookup throws, the UID is -1 and no packages are found.
        val uid = if (src != null && dst != null) {
            runCatching { connectionOwnerUid(protocol, InetSocketAddress(src, srcPort), InetSocketAddress(dst, dstPort)) }.getOrDefault(-1)
        } else {
            -1
        }
        val pkgs = if (uid >= 0) packageManager.getPackagesForUid(uid)?.toList().orEmpty() else emptyList()
        // The first package sharing the UID becomes the logged name. With no packages, the system
        // UID gets a fixed resolver label and anything else "unknown". Only `pkgs` reaches the
        // rules, so this name never changes the decision.
        val pkgName = pkgs.firstOrNull() ?: if (uid == Process.SYSTEM_UID) "android-system-resolver" else "unknown"
        val (currentChannel, currentNetworkLabel) = currentNetworkChannel()
        val killSwitchEnabled = rules.isKillSwitchEnabled()
        // Con el kill switch activo y sin red validada se omite la evaluación granular.
        val killActive = killSwitchEnabled && activeValidatedNetwork() == null
        val domainRule = if (killActive) null else domainRules.evaluate(hostname)
        val domainBlocked = domainRule?.action == DomainRuleStore.Action.BLOCK
        val domainAllowed = domainRule?.action == DomainRuleStore.Action.ALLOW
        // Domain blocklists are consulted only when no explicit domain rule matched. Example: a
        // domain that has an ALLOW rule and is also on a blocklist gets blockListMatch null, so
        // the explicit rule wins.
        val blockListMatch = if (killActive || domainBlocked || domainAllowed) null else blocklists.evaluateDomain(hostname)
        val transportType = when (protocol) {
            OsConstants.IPPROTO_TCP -> "TCP"
            OsConstants.IPPROTO_UDP -> "UDP"
            OsConstants.IPPROTO_ICMP,
            OsConstants.IPPROTO_ICMPV6 -> "ICMP"
            else -> "ANY"
        }
        // An explicit domain block skips the IP rule lookup. An explicit domain allow does not, so
        // IP rules still apply to allowed domains.
        val ruleIp = if (killActive || domainBlocked) null else networkRules.evaluate(dst?.hostAddress, dstPort, transportType)
        val ruleIpBlocked = ruleIp?.action == NetworkFilterRuleStore.Action.BLOCK
        val ruleIpAllowed = ruleIp?.action == NetworkFilterRuleStore.Action.ALLOW
        // IP blocklists are checked only when neither a domain block nor an explicit IP rule has
        // decided the flow.
        val blockIpMatch = if (killActive || domainBlocked || ruleIpBlocked || ruleIpAllowed) null else blocklists.evaluateIp(dst?.hostAddress)
        // The second argument tells the resolver whether the detailed lookups ran. It is false
        // exactly when killActive is true.
        val finalDecision = FlowPolicyResolver.evaluate(
            FlowPolicyResolver.Input(
                killSwitchEnabled,
                !killActive,
                domainRule,
                blockListMatch,
                ruleIp,
                blockIpMatch,
                pkgs,
                channel ?: currentChannel,
                currentNetworkLabel,
                AppChannelRuleCheck(rules)
            )
        )
        // attributionKnown means at least one package was found for the UID. Callers use it to log
        // allowed flows as UNATTRIBUTED when no package is known.
        return PolicyEvaluation(
            allowed = finalDecision.allowed,
            attributionKnown = pkgs.isNotEmpty(),
            uid = uid,
            packageName = pkgName,
            packages = pkgs,
            networkLabel = currentNetworkLabel,
            reason = finalDecision.reason
        )
    }

    /**
     * Re-evalúa todas las sesiones TCP/UDP activas contra el estado ACTUAL
     * (reglas de dominio, de red, listas de bloqueo y reglas por app en el
     * canal actual). Se invoca al recargar reglas y ante cambios de red.
     */
    private fun enforceActiveSessions() {
        // Each live session is judged by three tests and closed if any fails. The first is the
        // domain, from DnsDomainCache for its IP, using the explicit rule or else the blocklist.
        // The second is the destination IP with its port, again rule or else blocklist. The third
        // is the app rule for the packages captured when the session began, on the current
        // channel.
        val (currentChannel, _) = currentNetworkChannel()
        val killSwitchEnabled = rules.isKillSwitchEnabled()

        for ((key, session) in tcpRelaySessions) {
            val hostnameForIp = DnsDomainCache.lookup(session.dstIp)
            val domainRule = domainRules.evaluate(hostnameForIp)
            // An explicit ALLOW domain rule shields the domain from blocklists. With no rule, the
            // blocklist decides; a BLOCK rule blocks at once.
            val domainBlocked = domainRule?.action == DomainRuleStore.Action.BLOCK ||
                (domainRule?.action != DomainRuleStore.Action.ALLOW && blocklists.evaluateDomain(hostnameForIp) != null)

            val ipRule = networkRules.evaluate(session.dstIp, session.serverPort, "TCP")
            val ipBlocked = ipRule?.action == NetworkFilterRuleStore.Action.BLOCK ||
                (ipRule?.action != NetworkFilterRuleStore.Action.ALLOW && blocklists.evaluateIp(session.dstIp) != null)

            val appDecision = AppRuleEvaluator.evaluateForChannel(
                session.packages,
                currentChannel,
                killSwitchEnabled,
                AppChannelRuleCheck(rules)
            )
            val stillAllowed = !domainBlocked && !ipBlocked && appDecision.allowed
            if (!stillAllowed) {
                // The TCP session is removed first, then reset, so the client app sees the
                // connection end at once.
                tcpRelaySessions.remove(key, session)
                session.closeWithReset()
            }
        }

        // The same three tests for UDP relays. These are closed without any signal to the client,
        // since UDP has no reset.
        for ((key, session) in udpRelaySessions) {
            val hostnameForIp = DnsDomainCache.lookup(session.dstIp)
            val domainRule = domainRules.evaluate(hostnameForIp)
            val domainBlocked = domainRule?.action == DomainRuleStore.Action.BLOCK ||
                (domainRule?.action != DomainRuleStore.Action.ALLOW && blocklists.evaluateDomain(hostnameForIp) != null)

            val ipRule = networkRules.evaluate(session.dstIp, session.serverPort, "UDP")
            val ipBlocked = ipRule?.action == NetworkFilterRuleStore.Action.BLOCK ||
                (ipRule?.action != NetworkFilterRuleStore.Action.ALLOW && blocklists.evaluateIp(session.dstIp) != null)

            val appDecision = AppRuleEvaluator.evaluateForChannel(
                session.packages,
                currentChannel,
                killSwitchEnabled,
                AppChannelRuleCheck(rules)
            )
            val stillAllowed = !domainBlocked && !ipBlocked && appDecision.allowed
            if (!stillAllowed) {
                udpRelaySessions.remove(key, session)
                session.close()
            }
        }
    }

    /**
     * Only a bare SYN, with SYN set and ACK clear, can create a relay session. Every other segment
     * goes to the session under the same key, or is dropped if there is none. Policy is decided
     * once, at SYN time; after that only enforceActiveSessions can cut the flow.
     */
    private fun handleGeneralTcpPacket(pkt: FullTunnelPacketCodec.TransportPacket, output: FileOutputStream) {
        val dstAddrStr = runCatching { InetAddress.getByAddress(pkt.destinationAddress).hostAddress }.getOrNull() ?: return
        val srcAddrStr = runCatching { InetAddress.getByAddress(pkt.sourceAddress).hostAddress }.getOrNull() ?: return
        
        // Example key: "4:<client ip>:40000-><server ip>:443". A new SYN from a different client
        // port makes a different session.
        val sessionKey = "${pkt.ipVersion}:${srcAddrStr}:${pkt.sourcePort}->${dstAddrStr}:${pkt.destinationPort}"
        val isSyn = (pkt.flags and TCP_SYN) != 0
        val isAck = (pkt.flags and TCP_ACK) != 0

        if (isSyn && !isAck) {
            // Handshake inicial SYN de conexión nueva
            val existingSession = tcpRelaySessions[sessionKey]
            // A retransmitted SYN that arrives while the upstream connect is still running finds
            // synAckPacket null, so nothing is resent until the connect succeeds.
            if (existingSession != null && !existingSession.closed) {
                // SYN repetido de una sesión conocida: se reenvía su SYN-ACK
                existingSession.resendSynAck()
                return
            }

            // The hostname comes only from earlier DNS answers recorded by this service. It is
            // empty when the IP was never resolved through the tunnel.
            val hostname = DnsDomainCache.lookup(dstAddrStr).orEmpty()
            val evaluation = evaluateFlowPolicy(
                protocol = OsConstants.IPPROTO_TCP,
                srcAddr = pkt.sourceAddress,
                srcPort = pkt.sourcePort,
                dstAddr = pkt.destinationAddress,
                dstPort = pkt.destinationPort,
                hostname = hostname
            )

            val flowStatus = if (!evaluation.allowed) "BLOCKED"
            else if (evaluation.attributionKnown) "ALLOWED"
            else "UNATTRIBUTED"
            
            // Registrar la conexión en el monitor
            val logId = monitor.append(
                ConnectionMonitorStore.Entry(
                    packageName = evaluation.packageName,
                    uid = evaluation.uid,
                    protocol = "TCP",
                    destinationIp = dstAddrStr,
                    destinationPort = pkt.destinationPort,
                    domain = hostname,
                    networkType = evaluation.networkLabel,
                    result = flowStatus,
                    reason = evaluation.reason,
                    bytesSent = pkt.payload.size.toLong()
                )
            )

            if (!evaluation.allowed) {
                // Flujo bloqueado: RST inmediato al cliente
                val rst = FullTunnelPacketCodec.buildTcpToClient(
                    ipVersion = pkt.ipVersion,
                    clientAddr = pkt.sourceAddress,
                    clientPort = pkt.sourcePort,
                    serverAddr = pkt.destinationAddress,
                    serverPort = pkt.destinationPort,
                    sequence = 0L,
                    acknowledgment = (pkt.sequence + 1L) and 0xffffffffL,
                    flags = TCP_RST or TCP_ACK
                )
                writeTunPacket(output, rst)
                return
            }

            // Con el tope de sesiones alcanzado, se expulsa la primera sesión del mapa.
            if (tcpRelaySessions.size >= MAX_TCP_DNS_SESSIONS) {
                val firstEntry = tcpRelaySessions.entries.firstOrNull()
                if (firstEntry != null && tcpRelaySessions.remove(firstEntry.key, firstEntry.value)) {
                    firstEntry.value.closeQuietly()
                }
            }

            // Random 32-bit ISN. The session stores ISN+1 as serverNext because the SYN-ACK takes
            // one sequence number, and startConnect sends that SYN-ACK with serverNext - 1.
            // Example: ISN 1000 gives serverNext 1001 and a SYN-ACK with seq 1000.
            val serverIsn = random.nextInt().toLong() and 0xffffffffL
            val relaySession = TcpRelaySession(
                key = sessionKey,
                entryId = logId,
                ipVersion = pkt.ipVersion,
                clientAddr = pkt.sourceAddress,
                clientPort = pkt.sourcePort,
                serverAddr = pkt.destinationAddress,
                serverPort = pkt.destinationPort,
                dstIp = dstAddrStr,
                uid = evaluation.uid,
                packageName = evaluation.packageName,
                packages = evaluation.packages,
                networkLabel = evaluation.networkLabel,
                output = output,
                clientNext = (pkt.sequence + 1L) and 0xffffffffL,
                serverNext = (serverIsn + 1L) and 0xffffffffL
            )
            // Cerrar cualquier sesión vieja con la misma clave antes de reemplazarla
            tcpRelaySessions.put(sessionKey, relaySession)?.closeQuietly()
            
            // Iniciar la conexión al host remoto (socket protegido vía protect)
            relaySession.startConnect()
        } else {
            // Resto de segmentos de una sesión existente
            tcpRelaySessions[sessionKey]?.onClientPacket(pkt)
        }
    }

    /**
     * Datagrams for a live session are forwarded with no new policy check; only the first datagram
     * of a flow is evaluated and logged. A blocked flow is logged and gets no session, so each
     * later datagram of it is evaluated and logged again.
     */
    private fun handleGeneralUdpPacket(pkt: FullTunnelPacketCodec.TransportPacket, output: FileOutputStream) {
        val dstAddrStr = runCatching { InetAddress.getByAddress(pkt.destinationAddress).hostAddress }.getOrNull() ?: return
        val srcAddrStr = runCatching { InetAddress.getByAddress(pkt.sourceAddress).hostAddress }.getOrNull() ?: return
        
        // The key carries a UDP marker, but it lives in its own map, apart from the TCP keys.
        val sessionKey = "${pkt.ipVersion}:UDP:${srcAddrStr}:${pkt.sourcePort}->${dstAddrStr}:${pkt.destinationPort}"
        
        val existing = udpRelaySessions[sessionKey]
        if (existing != null && !existing.closed) {
            existing.send(pkt.payload)
            return
        }

        // Paquete UDP nuevo: consultar UID y reglas de firewall
        val hostname = DnsDomainCache.lookup(dstAddrStr).orEmpty()
        val evaluation = evaluateFlowPolicy(
            protocol = OsConstants.IPPROTO_UDP,
            srcAddr = pkt.sourceAddress,
            srcPort = pkt.sourcePort,
            dstAddr = pkt.destinationAddress,
            dstPort = pkt.destinationPort,
            hostname = hostname
        )
        
        if (!evaluation.allowed) {
            monitor.append(
                ConnectionMonitorStore.Entry(
                    packageName = evaluation.packageName,
                    uid = evaluation.uid,
                    protocol = "UDP",
                    destinationIp = dstAddrStr,
                    destinationPort = pkt.destinationPort,
                    domain = hostname,
                    networkType = evaluation.networkLabel,
                    result = "BLOCKED",
                    reason = evaluation.reason,
                    bytesSent = pkt.payload.size.toLong()
                )
            )
            return
        }

        // Barrido de sesiones UDP inactivas cuando hay presión, y tope duro
        // de sesiones concurrentes.
        val nowUdp = System.currentTimeMillis()
        // Example: with 40 sessions and the last sweep 6 s ago, the sweep runs and closes sessions
        // with no activity for over 45 s. Below 32 sessions, a quarter of 128, no sweep runs
        // however long ago the last one was.
        if (udpRelaySessions.size >= MAX_UDP_SESSIONS / 4 && nowUdp - lastUdpSweep > UDP_SWEEP_INTERVAL_MS) {
            lastUdpSweep = nowUdp
            val idleCutoff = nowUdp - UDP_IDLE_MS
            udpRelaySessions.entries.removeIf { (_, s) ->
                val stale = s.lastSeen < idleCutoff
                if (stale) s.close()
                stale
            }
        }
        // New flows beyond 128 live sessions are dropped, with no log entry.
        if (udpRelaySessions.size >= MAX_UDP_SESSIONS) return // tope duro: descartar

        // The constructor protects, binds and connects the socket, and may throw. A failure logs
        // an ERROR entry and creates no session.
        val relay = try {
            UdpRelaySession(
                key = sessionKey,
                entryId = "", // assigned after append
                ipVersion = pkt.ipVersion,
                clientAddr = pkt.sourceAddress,
                clientPort = pkt.sourcePort,
                serverAddr = pkt.destinationAddress,
                serverPort = pkt.destinationPort,
                dstIp = dstAddrStr,
                packages = evaluation.packages,
                output = output
            )
        } catch (e: Exception) {
            monitor.append(
                ConnectionMonitorStore.Entry(
                    packageName = evaluation.packageName,
                    uid = evaluation.uid,
                    protocol = "UDP",
                    destinationIp = dstAddrStr,
                    destinationPort = pkt.destinationPort,
                    domain = hostname,
                    networkType = evaluation.networkLabel,
                    result = "ERROR",
                    reason = "No se pudo crear el socket UDP: ${e.javaClass.simpleName}",
                    bytesSent = pkt.payload.size.toLong()
                )
            )
            return
        }
        val logId = monitor.append(
            ConnectionMonitorStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                protocol = "UDP",
                destinationIp = dstAddrStr,
                destinationPort = pkt.destinationPort,
                domain = hostname,
                networkType = evaluation.networkLabel,
                result = if (evaluation.attributionKnown) "ALLOWED" else "UNATTRIBUTED",
                reason = evaluation.reason,
                bytesSent = pkt.payload.size.toLong()
            )
        )
        // The ALLOWED or UNATTRIBUTED entry is written only after the socket exists, so a failed
        // socket logs just the ERROR entry. The id is set before listening or sending so that
        // traffic updates go to this entry.
        relay.entryId = logId

        // An older closed session under the same key, or one replaced concurrently, is closed as
        // it is replaced.
        udpRelaySessions.put(sessionKey, relay)?.close()
        
        // Iniciar la escucha de respuestas y enviar el primer paquete
        relay.startListening()
        relay.send(pkt.payload)
    }

    /**
     * Only echo requests are handled; other ICMP types are dropped silently. Blocked echoes are
     * logged and get no reply. For allowed ones, the reply is built locally from the request
     * itself once InetAddress.isReachable succeeds within 2000 ms.
     */
    private fun handleGeneralIcmpPacket(pkt: FullTunnelPacketCodec.TransportPacket, output: FileOutputStream) {
        val isEchoRequest = (pkt.ipVersion == 4 && pkt.icmpType == FullTunnelPacketCodec.ICMPV4_ECHO_REQUEST) ||
                            (pkt.ipVersion == 6 && pkt.icmpType == FullTunnelPacketCodec.ICMPV6_ECHO_REQUEST)
        
        if (!isEchoRequest) return
        
        val dstAddrStr = runCatching { InetAddress.getByAddress(pkt.destinationAddress).hostAddress }.getOrNull() ?: return
        
        val hostname = DnsDomainCache.lookup(dstAddrStr).orEmpty()
        val evaluation = evaluateFlowPolicy(
            protocol = if (pkt.ipVersion == 4) OsConstants.IPPROTO_ICMP else OsConstants.IPPROTO_ICMPV6,
            srcAddr = pkt.sourceAddress,
            srcPort = 0,
            dstAddr = pkt.destinationAddress,
            dstPort = 0,
            hostname = hostname
        )
        
        val logId = monitor.append(
            ConnectionMonitorStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                protocol = if (pkt.ipVersion == 4) "ICMP" else "ICMPv6",
                destinationIp = dstAddrStr,
                destinationPort = 0,
                domain = hostname,
                networkType = evaluation.networkLabel,
                result = if (!evaluation.allowed) "BLOCKED" else if (evaluation.attributionKnown) "ALLOWED" else "UNATTRIBUTED",
                reason = evaluation.reason,
                bytesSent = pkt.payload.size.toLong()
            )
        )

        if (!evaluation.allowed) {
            return
        }

        // Eco ICMP: se responde al cliente sólo si el destino es alcanzable
        // según isReachable.
        tunnelWorkers.execute {
            // Runs on tunnelWorkers because isReachable can block for up to 2000 ms. The reply is
            // written only if the tunnel is still running, and its byte counts are both set to the
            // request's payload size.
            val reachable = runCatching {
                val target = InetAddress.getByAddress(pkt.destinationAddress)
                target.isReachable(2000)
            }.getOrDefault(false)
            if (reachable && running.get()) {
                val reply = FullTunnelPacketCodec.buildIcmpEchoReply(pkt)
                writeTunPacket(output, reply)
                monitor.updateTraffic(logId, bytesSent = pkt.payload.size.toLong(), bytesReceived = pkt.payload.size.toLong())
            }
        }
    }

    /**
     * Address bytes are joined as signed values; for example, a byte 0xC0 appears as -64. The
     * string serves only as a map key, so it matches for every packet of the same connection.
     */
    private fun tcpDnsKey(packet: DnsPacketCodec.TcpPacket): String {
        val client = packet.sourceAddress.joinToString(".")
        val server = packet.destinationAddress.joinToString(".")
        return "${packet.ipVersion}:$client:${packet.sourcePort}:$server:${packet.destinationPort}"
    }

    /**
     * Ends TCP DNS connections locally on the reader thread. It answers the handshake itself,
     * tracks client and server sequence numbers, and rebuilds length-prefixed queries from the
     * byte stream. Each complete query goes to tcpDnsWorkers, where processTcpDns sends the answer
     * and advances serverNext under the same session lock.
     */
    private fun handleTcpDnsPacket(packet: DnsPacketCodec.TcpPacket, output: FileOutputStream) {
        // Idle sessions are swept on every TCP DNS packet before the lookup. An expired session
        // for this key is therefore already gone, and the packet is dropped unless it is a SYN.
        sweepTcpDnsSessions()
        val key = tcpDnsKey(packet)
        val requestSyn = (packet.flags and TCP_SYN) != 0
        val requestAck = (packet.flags and TCP_ACK) != 0
        val requestFin = (packet.flags and TCP_FIN) != 0
        // A client RST removes the session and marks it closed, so a queued answer for it is never
        // sent.
        if ((packet.flags and TCP_RST) != 0) {
            tcpDnsSessions.remove(key)?.let { session ->
                synchronized(session) { session.closed = true }
            }
            return
        }

        if (requestSyn && !requestAck) {
            // At the cap, the session with the oldest lastSeen is marked closed and removed to
            // make room.
            if (tcpDnsSessions.size >= MAX_TCP_DNS_SESSIONS) {
                tcpDnsSessions.entries
                    .minByOrNull { it.value.lastSeen }
                    ?.let { oldest ->
                        synchronized(oldest.value) { oldest.value.closed = true }
                        tcpDnsSessions.remove(oldest.key)
                    }
            }
            // Every bare SYN starts a fresh session and replaces any session under the same key.
            // The SYN-ACK carries the raw ISN as its sequence and acknowledges the client's
            // sequence + 1.
            val localIsn = random.nextInt().toLong() and 0xffff_ffffL
            val session = TcpDnsSession(clientNext = (packet.sequence + 1L) and 0xffff_ffffL, serverNext = (localIsn + 1L) and 0xffff_ffffL)
            tcpDnsSessions.put(key, session)?.let { old ->
                synchronized(old) { old.closed = true }
            }
            writeTcpDns(packet, localIsn, session.clientNext, TCP_SYN or TCP_ACK, ByteArray(0), output)
            return
        }

        // Segments for an unknown session are dropped without a reset.
        val session = tcpDnsSessions[key] ?: return
        synchronized(session) {
            session.lastSeen = System.currentTimeMillis()
            if (packet.payload.isNotEmpty()) {
                var payloadAcceptable = false
                // Only a segment that starts exactly at clientNext is accepted. Out-of-order and
                // retransmitted segments are not buffered; the ACK of the unchanged clientNext
                // that follows asks the client to send again.
                if (packet.sequence == session.clientNext) {
                    payloadAcceptable = true
                    session.clientNext = (session.clientNext + packet.payload.size) and 0xffff_ffffL
                    session.pending.write(packet.payload)
                }
                // ACK siempre, se acepte o no el segmento.
                writeTcpDns(packet, session.serverNext, session.clientNext, TCP_ACK, ByteArray(0), output)
                if (payloadAcceptable) {
                    // El flujo se compone de mensajes DNS con prefijo de longitud de 2 bytes.
                    val stream = session.pending.toByteArray()
                    var offset = 0
                    var streamInvalid = false
                    while (stream.size - offset >= 2) {
                        val length = ((stream[offset].toInt() and 0xff) shl 8) or (stream[offset + 1].toInt() and 0xff)
                        if (length !in 12..65535) {
                            streamInvalid = true
                            break
                        }
                        if (stream.size - offset < 2 + length) break
                        val query = stream.copyOfRange(offset + 2, offset + 2 + length)
                        offset += 2 + length
                        // Messages with the QR bit set in the third header byte are responses and
                        // are skipped; only queries are dispatched.
                        if ((query[2].toInt() and 0x80) == 0) {
                            tcpDnsWorkers.execute { processTcpDns(packet, session, query, output) }
                        }
                    }
                    session.pending.reset()
                    if (!streamInvalid) session.pending.write(stream, offset, stream.size - offset)
                }
            }

            if (requestFin) {
                // The FIN counts only if it sits right after all data, that is, when its sequence
                // plus payload length equals clientNext. It then takes one sequence number.
                val finSequence = (packet.sequence + packet.payload.size) and 0xffff_ffffL
                if (!session.clientFin && FullTunnelPacketCodec.tcpSeqCompare(finSequence, session.clientNext) == 0) {
                    session.clientFin = true
                    session.clientNext = (session.clientNext + 1L) and 0xffff_ffffL
                }
                writeTcpDns(packet, session.serverNext, session.clientNext, TCP_ACK, ByteArray(0), output)
                // El FIN del cliente sólo cierra su mitad: la sesión sigue
                // abierta y no se emite FIN propio.
                if (session.clientFin) session.pending.reset()
            }
        }
    }

    /**
     * Marks each expired session closed under its own lock before removing it, so an answer still
     * being prepared for it is never sent.
     */
    private fun sweepTcpDnsSessions() {
        val cutoff = System.currentTimeMillis() - TCP_DNS_IDLE_MS
        val iterator = tcpDnsSessions.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.lastSeen < cutoff) {
                synchronized(entry.value) { entry.value.closed = true }
                iterator.remove()
            }
        }
    }

    /**
     * Runs on the single tcpDnsWorkers thread. The answer is framed with a 2-byte length and
     * written in 512-byte chunks, each carrying the current serverNext and clientNext, with PSH
     * set only on the last. Example: a 1000-byte response makes a 1002-byte frame, sent as 512
     * then 490 bytes, and serverNext advances by 1002.
     */
    private fun processTcpDns(
        packet: DnsPacketCodec.TcpPacket,
        session: TcpDnsSession,
        dnsQuery: ByteArray,
        output: FileOutputStream
    ) {
        val domain = DnsPacketCodec.readQuestionName(dnsQuery)
        val evaluation = evaluateFlowPolicy(
            protocol = OsConstants.IPPROTO_TCP,
            srcAddr = packet.sourceAddress,
            srcPort = packet.sourcePort,
            dstAddr = packet.destinationAddress,
            dstPort = packet.destinationPort,
            channel = NetworkChannel.DNS,
            hostname = domain
        )
        val (response, status, reason) = resolveDnsWithPolicy(dnsQuery, domain, evaluation)

        val destinationIpStr = runCatching { InetAddress.getByAddress(packet.destinationAddress).hostAddress }.getOrDefault("")

        dnsLogs.append(
            DnsConnectionLogStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                domain = domain,
                protocol = "TCP/53",
                result = status,
                detail = reason,
                bytesSent = dnsQuery.size,
                bytesReceived = response.size
            )
        )

        monitor.append(
            ConnectionMonitorStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                protocol = "DNS/TCP",
                destinationIp = destinationIpStr,
                destinationPort = 53,
                domain = domain,
                networkType = evaluation.networkLabel,
                result = status,
                reason = reason,
                bytesSent = dnsQuery.size.toLong(),
                bytesReceived = response.size.toLong()
            )
        )

        // Respuesta con prefijo de longitud, enviada en segmentos de 512 bytes.
        val frame = ByteArray(2 + response.size)
        frame[0] = ((response.size ushr 8) and 0xff).toByte()
        frame[1] = (response.size and 0xff).toByte()
        response.copyInto(frame, 2)
        // The session lock keeps this answer's sequence numbers contiguous with the ACKs from
        // handleTcpDnsPacket. If an RST, sweep, eviction or stop closed the session meanwhile,
        // nothing is sent.
        synchronized(session) {
            if (session.closed) return
            var offset = 0
            while (offset < frame.size && running.get()) {
                val end = minOf(offset + 512, frame.size)
                val chunk = frame.copyOfRange(offset, end)
                val flags = if (end == frame.size) TCP_PSH or TCP_ACK else TCP_ACK
                writeTcpDns(packet, session.serverNext, session.clientNext, flags, chunk, output)
                session.serverNext = (session.serverNext + chunk.size) and 0xffff_ffffL
                offset = end
            }
        }
    }

    /**
     * Runs on dnsWorkers. Policy and resolution match the TCP path, but the answer is trimmed to
     * the tunnel MTU by DnsPacketCodec.fitDnsResponse and sent back to the querying port as one
     * UDP packet. If the packet cannot be built, the query gets no answer.
     */
    private fun processUdpDns(query: DnsPacketCodec.QueryPacket, output: FileOutputStream) {
        val domain = DnsPacketCodec.readQuestionName(query.dnsMessage)
        val evaluation = evaluateFlowPolicy(
            protocol = OsConstants.IPPROTO_UDP,
            srcAddr = query.sourceAddress,
            srcPort = query.sourcePort,
            dstAddr = query.destinationAddress,
            dstPort = query.destinationPort,
            channel = NetworkChannel.DNS,
            hostname = domain
        )
        val (response, status, reason) = resolveDnsWithPolicy(query.dnsMessage, domain, evaluation)

        val protocolLabel = if (query.ipVersion == 4) "IPv4 UDP/53" else "IPv6 UDP/53"
        val destinationIpStr = runCatching { InetAddress.getByAddress(query.destinationAddress).hostAddress }.getOrDefault("")

        dnsLogs.append(
            DnsConnectionLogStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                domain = domain,
                protocol = protocolLabel,
                result = status,
                detail = reason,
                bytesSent = query.dnsMessage.size,
                bytesReceived = response.size
            )
        )

        monitor.append(
            ConnectionMonitorStore.Entry(
                packageName = evaluation.packageName,
                uid = evaluation.uid,
                protocol = "DNS/UDP",
                destinationIp = destinationIpStr,
                destinationPort = 53,
                domain = domain,
                networkType = evaluation.networkLabel,
                result = status,
                reason = reason,
                bytesSent = query.dnsMessage.size.toLong(),
                bytesReceived = response.size.toLong()
            )
        )

        // Ajustar la respuesta al MTU del túnel.
        val responseToSend = DnsPacketCodec.fitDnsResponse(query, response, activeMtu)
        val packet = runCatching { DnsPacketCodec.buildUdpResponse(query, responseToSend) }.getOrNull() ?: return
        writeTunPacket(
            output,
            packet
        )
    }

    /**
     * Returns the wire response, a status label and a reason. A blocked query gets a locally built
     * REFUSED (rcode 5). An allowed one is sent to the resolver, and the answer is accepted only
     * if all the checks on the next lines pass. Otherwise, or on any resolver exception, the
     * client gets rcode 2 (server failure) with status ERROR.
     */
    private fun resolveDnsWithPolicy(
        dnsQuery: ByteArray,
        domain: String,
        policy: PolicyEvaluation
    ): Triple<ByteArray, String, String> {
        // Fail-closed: una consulta no permitida se responde con REFUSED sin
        // salir a la red.
        if (!policy.allowed) {
            return Triple(
                DnsPacketCodec.errorResponse(dnsQuery, 5),
                "BLOCKED",
                policy.reason
            )
        }
        return try {
            val result = resolver.resolve(dnsQuery)
            // The checks are: at least a 12-byte header, the query's ID in bytes 0–1, the QR bit
            // set, and a question matching the query. A failing check throws and leads to the
            // ERROR branch.
            require(result.size >= 12 && result[0] == dnsQuery[0] && result[1] == dnsQuery[1] && (result[2].toInt() and 0x80) != 0 && DnsPacketCodec.questionMatches(dnsQuery, result)) { "Invalid DNS response or question mismatch" }
            // Only answers that pass these checks feed DnsDomainCache, which later maps
            // destination IPs back to hostnames for the relay paths and for enforcement.
            DnsDomainCache.recordDnsAnswer(domain, result)
            Triple(
                result,
                "RESOLVED",
                if (policy.attributionKnown) policy.reason else "UNATTRIBUTED: UID desconocido"
            )
        } catch (e: Exception) {
            Triple(
                DnsPacketCodec.errorResponse(dnsQuery, 2),
                "ERROR",
                "${e.javaClass.simpleName}: ${e.message ?: "DNS error"}"
            )
        }
    }

    /**
     * If the segment cannot be built, it is dropped silently.
     */
    private fun writeTcpDns(
        packet: DnsPacketCodec.TcpPacket,
        sequence: Long,
        acknowledgment: Long,
        flags: Int,
        payload: ByteArray,
        output: FileOutputStream
    ) {
        val response = runCatching {
            DnsPacketCodec.buildTcpResponse(packet, sequence, acknowledgment, flags, payload)
        }.getOrNull() ?: return
        writeTunPacket(output, response)
    }

    /**
     * Never blocks. offer returns false when the 2048-packet queue is full, and the packet is
     * lost; TCP peers recover by retransmitting. Nothing is queued after a stop has cleared
     * running or tunOutput.
     */
    private fun writeTunPacket(output: FileOutputStream, packet: ByteArray) {
        // En TUN cada escritura es un datagrama completo. Se encola hacia el
        // writer único; si la cola está llena, el paquete se descarta.
        if (!running.get() || tunOutput == null) return
        tunWriteQueue.offer(packet)
    }

    private fun stopTunnel() = stopTunnelInternal(stopService = true)

    /**
     * Safe to call more than once. The callback is removed and the generation bumped first, so
     * readLoop's exit check sees the stop. The writer stops before running is cleared. If running
     * was already false, only the reader join, the state save and the optional service stop
     * remain; otherwise all sessions are closed and the TUN descriptor closed before the reader is
     * joined.
     */
    private fun stopTunnelInternal(stopService: Boolean) {
        unregisterNetworkMonitorCallback()
        tunnelGeneration.incrementAndGet()
        // Hostnames learned from DNS answers are not kept from one tunnel to the next.
        DnsDomainCache.clear()
        stopTunWriter()
        // getAndSet(false) reads and clears running in one step, so only one caller runs the full
        // teardown.
        if (!running.getAndSet(false)) {
            joinReader()
            saveState(false)
            if (stopService) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return
        }
        saveState(false)
        // TCP DNS sessions are marked closed under their locks so workers still holding them send
        // nothing more.
        tcpDnsSessions.values.forEach { session -> synchronized(session) { session.closed = true } }
        tcpDnsSessions.clear()
        tcpRelaySessions.values.forEach { it.closeQuietly() }
        tcpRelaySessions.clear()
        udpRelaySessions.values.forEach { it.close() }
        udpRelaySessions.clear()
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
        joinReader()
        if (stopService) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Closing the stream first makes any write in progress fail. The interrupt wakes a writer
     * blocked in take(), and the join waits at most 250 ms. Packets still queued are discarded.
     */
    private fun stopTunWriter() {
        try { tunOutput?.close() } catch (_: Throwable) {}
        tunOutput = null
        tunWriterThread?.interrupt()
        try { tunWriterThread?.join(250) } catch (_: InterruptedException) {}
        tunWriterThread = null
        tunWriteQueue.clear()
    }

    /**
     * Clears the field before joining, so the reader is waited on only once. The wait lasts at
     * most 300 ms; a reader still blocked in read() exits at its next loop check, since running is
     * already false by then.
     */
    private fun joinReader() {
        val thread = readerThread ?: return
        readerThread = null
        thread.interrupt()
        try { thread.join(300) } catch (_: InterruptedException) {}
    }

    /**
     * Publishes the state in three places: the in-process flow, a private preference, and a sync
     * request to FirewallTileService.
     */
    private fun saveState(active: Boolean) {
        _isRunning.value = active
        getSharedPreferences("vpn_state", MODE_PRIVATE)
            .edit()
            .putBoolean("active", active)
            .apply()
        FirewallTileService.requestSync(this)
    }

    /**
     * IMPORTANCE_LOW shows the ongoing notification without sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.vpn_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Request codes 0 and 1 keep the two PendingIntents separate. The stop action sends
     * ACTION_STOP back to this service, which runs stopTunnel.
     */
    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, FirewallVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val text = if (rules.isFullTunnelEnabled()) {
            getString(R.string.vpn_notification_full)
        } else {
            getString(R.string.vpn_notification_text)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_firewall)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_stat_stop, getString(R.string.vpn_stop_short), stopIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Mutable state of one locally answered TCP DNS connection. Every field except lastSeen is
     * read and written under synchronized(session). `pending` holds stream bytes that do not yet
     * form a complete length-prefixed message.
     */
    private data class TcpDnsSession(
        var clientNext: Long,
        var serverNext: Long,
        val pending: ByteArrayOutputStream = ByteArrayOutputStream(),
        @Volatile var lastSeen: Long = System.currentTimeMillis(),
        var closed: Boolean = false,
        var clientFin: Boolean = false
    )

    /**
     * Ends the client's TCP connection inside the tunnel and mirrors it over a protected socket to
     * the real server. clientNext is the next byte expected from the client; serverNext is the
     * next byte this side will send. The instance monitor guards the sequence and socket fields,
     * while writes to the server run in a separate drain task outside it.
     */
    private inner class TcpRelaySession(
        val key: String,
        val entryId: String,
        val ipVersion: Int,
        val clientAddr: ByteArray,
        val clientPort: Int,
        val serverAddr: ByteArray,
        val serverPort: Int,
        val dstIp: String,
        val uid: Int,
        val packageName: String,
        val packages: List<String>,
        val networkLabel: String,
        val output: FileOutputStream,
        var clientNext: Long,
        var serverNext: Long
    ) {
        /**
         * closed is set by closeQuietly and closeWithReset, and it makes every entry point return.
         * clientFin and serverFin record each half-close; once both are set, the session leaves
         * the map.
         */
        @Volatile var closed: Boolean = false
        @Volatile var clientFin: Boolean = false
        @Volatile var serverFin: Boolean = false
        /**
         * Assigned only after a successful connect, under the monitor; closeQuietly clears it.
         */
        var socket: Socket? = null
        var socketOut: OutputStream? = null
        /**
         * Written under the monitor in startConnect; forwardClientPayload reads it to choose
         * between buffering and queueing.
         */
        var connected: Boolean = false
        /**
         * Kept so a retransmitted SYN gets the same SYN-ACK again. Null until the connect
         * succeeds.
         */
        @Volatile var synAckPacket: ByteArray? = null

        /**
         * Client bytes that arrive before the upstream connect completes. They are handed over as
         * one chunk once connected.
         */
        private val pendingOutbound = ByteArrayOutputStream()
        /**
         * Segments that start beyond clientNext, ordered by tcpSeqCompare and capped at 32 entries
         * by onClientPacket.
         */
        private val outOfOrderQueue = TreeMap<Long, ByteArray>(FullTunnelPacketCodec::tcpSeqCompare)

        // Escritor de salida serializado y FUERA del lock de la sesión: un
        // write() bloqueante al socket remoto nunca retiene el monitor de la
        // sesión.
        private val outboundLock = Any()
        /**
         * outboundDraining is true while one drain task owns the queue, so at most one task writes
         * to the socket and chunks go out in queue order.
         */
        private val outboundChunks = ArrayDeque<ByteArray>()
        private var outboundDraining = false

        // Contadores de tráfico llevados al monitor con throttle: el append es
        // único por conexión, el tráfico se empuja sólo al acumular cambios.
        val bytesSent = AtomicLong(0)
        val bytesReceived = AtomicLong(0)
        /**
         * Total last pushed to the monitor. It is the mark for the 16 KiB throttle.
         */
        @Volatile private var lastFlushedTotal = 0L

        /**
         * Example: after 10 KiB sent and 7 KiB received, the total of 17408 exceeds the last mark
         * of 0 by at least 16384. Both totals are pushed and 17408 becomes the new mark. Smaller
         * growth waits, unless the flush is forced at close.
         */
        private fun maybeFlushMetrics(force: Boolean = false) {
            val sent = bytesSent.get()
            val recv = bytesReceived.get()
            val total = sent + recv
            if (force || total - lastFlushedTotal >= 16 * 1024) {
                lastFlushedTotal = total
                monitor.updateTraffic(entryId, bytesSent = sent, bytesReceived = recv)
            }
        }

        /**
         * Runs with the session monitor held, from onClientPacket or from startConnect, so the
         * connected check and writes to pendingOutbound are ordered with startConnect's hand-over.
         * Before connect, data is buffered up to MAX_PENDING_OUTBOUND, and overflow resets the
         * flow. After connect, chunks are queued, and a drain task starts only if none is running.
         */
        private fun forwardClientPayload(payload: ByteArray) {
            if (payload.isEmpty() || closed) return
            if (!connected) {
                if (pendingOutbound.size() + payload.size > MAX_PENDING_OUTBOUND) {
                    closeWithReset()
                    return
                }
                pendingOutbound.write(payload)
                return
            }
            val startDrain: Boolean
            synchronized(outboundLock) {
                outboundChunks.addLast(payload)
                startDrain = !outboundDraining
                if (startDrain) outboundDraining = true
            }
            if (startDrain) tunnelWorkers.execute { drainOutbound() }
        }

        /**
         * Takes one chunk at a time under outboundLock and writes it with no lock held, so a slow
         * server blocks only this task, never onClientPacket. It clears outboundDraining inside
         * the lock and exits when the queue is empty or the session is closed. A write failure
         * resets the session.
         */
        private fun drainOutbound() {
            while (true) {
                val bytes = synchronized(outboundLock) {
                    if (closed || outboundChunks.isEmpty()) {
                        outboundDraining = false
                        return
                    }
                    outboundChunks.removeFirst()
                }
                val out = socketOut ?: continue
                runCatching {
                    out.write(bytes)
                    out.flush()
                    bytesSent.addAndGet(bytes.size.toLong())
                    maybeFlushMetrics()
                }.onFailure { closeWithReset() ; return }
            }
        }

        /**
         * The connect runs on tunnelWorkers with an 8000 ms timeout. The socket is protected from
         * the tunnel and bound to the current physical network when one is known. On success the
         * session takes the socket under its monitor, hands over buffered client data, and sends
         * the SYN-ACK. This same task then reads from the server until end of stream or error.
         */
        @Synchronized
        fun startConnect() {
            tunnelWorkers.execute {
                var sock: Socket? = null
                try {
                    val physical = activePhysicalNetwork()
                    sock = Socket()
                    protect(sock) // El socket queda fuera del túnel
                    physical?.bindSocket(sock)
                    
                    sock.tcpNoDelay = true
                    // With a zero timeout, reads block with no time limit. The reader ends on end
                    // of stream, on an exception, or when closeQuietly closes the socket.
                    sock.soTimeout = 0
                    sock.connect(InetSocketAddress(InetAddress.getByAddress(serverAddr), serverPort), 8000)
                    
                    // Taking the monitor here orders ownership of the socket against
                    // closeWithReset and closeQuietly, so a socket that the session never took is
                    // closed right here.
                    synchronized(this) {
                        // El cliente pudo cerrar la sesión durante el connect
                        // (hasta 8 s): cerrar el socket y salir sin SYN-ACK.
                        if (closed || !running.get()) {
                            runCatching { sock.close() }
                            return@execute
                        }
                        socket = sock
                        socketOut = sock.getOutputStream()
                        connected = true
                        if (pendingOutbound.size() > 0) {
                            val queued = pendingOutbound.toByteArray()
                            pendingOutbound.reset()
                            forwardClientPayload(queued)
                        }
                    }

                    // The sequence serverNext - 1 is the ISN chosen in handleGeneralTcpPacket. A
                    // connect failure or timeout ends in closeWithReset instead, sending RST to
                    // the client.
                    val synAck = FullTunnelPacketCodec.buildTcpToClient(
                        ipVersion = ipVersion,
                        clientAddr = clientAddr,
                        clientPort = clientPort,
                        serverAddr = serverAddr,
                        serverPort = serverPort,
                        sequence = (serverNext - 1L),
                        acknowledgment = clientNext,
                        flags = TCP_SYN or TCP_ACK
                    )
                    synAckPacket = synAck
                    writeTunPacket(output, synAck)
                    
                    // The connect task becomes the upstream reader, so each session uses one pool
                    // thread for its whole life.
                    readFromUpstream(sock.getInputStream())
                } catch (e: Exception) {
                    // Until the connect succeeds the socket is not the session's, so it is closed here.
                    runCatching { sock?.close() }
                    closeWithReset()
                }
            }
        }

        /**
         * Each read becomes one PSH+ACK segment to the client. The buffer size follows the MTU:
         * 1500 gives 1440 bytes, a small MTU still gets 512, and a large one is capped at 8192.
         */
        private fun readFromUpstream(input: InputStream) {
            val buffer = ByteArray((activeMtu - 60).coerceIn(512, 8192))
            try {
                while (!closed && running.get()) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    
                    // Copiar lo leído y enviarlo al túnel avanzando la secuencia del servidor
                    val dataChunk = buffer.copyOf(read)
                    var segmentSequence = 0L
                    var segmentAcknowledgment = 0L
                    // The sequence is reserved under the monitor before the packet is built, so
                    // these segments and the ACKs from onClientPacket share one consistent
                    // serverNext. Example: with serverNext 5000 and a 1440-byte read, the segment
                    // carries seq 5000 and serverNext becomes 6440.
                    synchronized(this) {
                        if (closed) return
                        segmentSequence = serverNext
                        segmentAcknowledgment = clientNext
                        serverNext = (serverNext + read.toLong()) and 0xffff_ffffL
                    }
                    
                    val packet = FullTunnelPacketCodec.buildTcpToClient(
                        ipVersion = ipVersion,
                        clientAddr = clientAddr,
                        clientPort = clientPort,
                        serverAddr = serverAddr,
                        serverPort = serverPort,
                        sequence = segmentSequence,
                        acknowledgment = segmentAcknowledgment,
                        flags = TCP_ACK or TCP_PSH,
                        payload = dataChunk
                    )
                    writeTunPacket(output, packet)
                    bytesReceived.addAndGet(read.toLong())
                    maybeFlushMetrics()
                }
                
                // Emitir FIN si terminó el flujo servidor
                if (!closed && running.get()) {
                    val finPacket = synchronized(this) {
                        serverFin = true
                        val seq = serverNext
                        serverNext = (serverNext + 1L) and 0xffff_ffffL
                        FullTunnelPacketCodec.buildTcpToClient(
                            ipVersion = ipVersion,
                            clientAddr = clientAddr,
                            clientPort = clientPort,
                            serverAddr = serverAddr,
                            serverPort = serverPort,
                            sequence = seq,
                            acknowledgment = clientNext,
                            flags = TCP_ACK or TCP_FIN
                        )
                    }
                    writeTunPacket(output, finPacket)
                }
            } catch (_: Exception) {
            } finally {
                // A flow leaves the map when its reader ends, except after the server's FIN while
                // the client is still open: it may still send, and its FIN closes the flow.
                if (!serverFin || clientFin) {
                    tcpRelaySessions.remove(key, this)
                    closeQuietly()
                }
            }
        }

        @Synchronized
        fun resendSynAck() {
            // Resends the identical SYN-ACK under the monitor; it does nothing before the connect
            // has succeeded.
            synAckPacket?.let { writeTunPacket(output, it) }
        }

        /**
         * Runs on the reader thread under the session monitor. The steps run in order: an RST ends
         * the session quietly, then payload is placed against clientNext, queued out-of-order
         * segments are released, the new clientNext is acknowledged, and a FIN is handled last. A
         * segment with no payload and no FIN or RST changes nothing.
         */
        @Synchronized
        fun onClientPacket(pkt: FullTunnelPacketCodec.TransportPacket) {
            if (closed) return

            if ((pkt.flags and TCP_RST) != 0) {
                tcpRelaySessions.remove(key, this)
                closeQuietly()
                return
            }
            
            // Enviar payload del cliente al servidor upstream
            if (pkt.payload.isNotEmpty()) {
                // A positive result means the segment starts beyond clientNext, leaving a gap. A
                // negative one means it starts before clientNext and was partly or wholly sent
                // already. Zero means it is exactly in order.
                val seqDiff = FullTunnelPacketCodec.tcpSeqCompare(pkt.sequence, clientNext)
                if (seqDiff > 0) {
                    // Segmento adelantado: se guarda en la cola de fuera de orden
                    if (outOfOrderQueue.size < 32 && !outOfOrderQueue.containsKey(pkt.sequence)) {
                        outOfOrderQueue[pkt.sequence] = pkt.payload.copyOf()
                    }
                    // ACK duplicado para señalar el hueco
                    val ack = FullTunnelPacketCodec.buildTcpToClient(
                        ipVersion = ipVersion,
                        clientAddr = clientAddr,
                        clientPort = clientPort,
                        serverAddr = serverAddr,
                        serverPort = serverPort,
                        sequence = serverNext,
                        acknowledgment = clientNext,
                        flags = TCP_ACK
                    )
                    writeTunPacket(output, ack)
                    return
                } else if (seqDiff < 0) {
                    // Segmento con parte ya procesada: extraer el sub-segmento que extiende clientNext
                    val overlap = (clientNext - pkt.sequence).toInt()
                    if (overlap >= pkt.payload.size) {
                        // Ya procesado; reponer ACK
                        val ack = FullTunnelPacketCodec.buildTcpToClient(
                            ipVersion = ipVersion,
                            clientAddr = clientAddr,
                            clientPort = clientPort,
                            serverAddr = serverAddr,
                            serverPort = serverPort,
                            sequence = serverNext,
                            acknowledgment = clientNext,
                            flags = TCP_ACK
                        )
                        writeTunPacket(output, ack)
                        return
                    }
                    val adjustedPayload = pkt.payload.copyOfRange(overlap, pkt.payload.size)
                    clientNext = (clientNext + adjustedPayload.size) and 0xffff_ffffL
                    forwardClientPayload(adjustedPayload)
                } else {
                    // Secuencia exacta recibida
                    clientNext = (clientNext + pkt.payload.size) and 0xffff_ffffL
                    forwardClientPayload(pkt.payload)
                }

                // Liberar los segmentos de la cola de fuera de orden que ya
                // conectan con clientNext.
                while (outOfOrderQueue.isNotEmpty()) {
                    val keyQueued = outOfOrderQueue.firstKey()
                    if (FullTunnelPacketCodec.tcpSeqCompare(keyQueued, clientNext) > 0) break

                    var bufferedPayload = outOfOrderQueue.remove(keyQueued) ?: break

                    // Descartar la parte ya entregada de un segmento solapado.
                    val overlap = (clientNext - keyQueued).toInt()
                    if (overlap < bufferedPayload.size) {
                        if (overlap > 0) {
                            bufferedPayload = bufferedPayload.copyOfRange(overlap, bufferedPayload.size)
                        }
                        clientNext = (clientNext + bufferedPayload.size) and 0xffff_ffffL
                        forwardClientPayload(bufferedPayload)
                    }
                }

                // Responder ACK con el nuevo clientNext
                val ack = FullTunnelPacketCodec.buildTcpToClient(
                    ipVersion = ipVersion,
                    clientAddr = clientAddr,
                    clientPort = clientPort,
                    serverAddr = serverAddr,
                    serverPort = serverPort,
                    sequence = serverNext,
                    acknowledgment = clientNext,
                    flags = TCP_ACK
                )
                writeTunPacket(output, ack)
            }

            // FIN del cliente
            if ((pkt.flags and TCP_FIN) != 0) {
                // As in TCP DNS, the FIN counts only when it follows all delivered data. The
                // socket's output side is then shut, so the server sees end of stream while its
                // replies can still arrive.
                val finSeq = (pkt.sequence + pkt.payload.size) and 0xffff_ffffL
                if (FullTunnelPacketCodec.tcpSeqCompare(finSeq, clientNext) == 0 && !clientFin) {
                    clientFin = true
                    clientNext = (clientNext + 1L) and 0xffff_ffffL
                    // Cerrar el lado de escritura del socket al servidor
                    runCatching { socket?.shutdownOutput() }
                }
                // After this half-close the server may keep sending. Its own EOF later becomes a
                // FIN in readFromUpstream; once both sides have sent theirs, the flow closes.
                val ack = FullTunnelPacketCodec.buildTcpToClient(
                    ipVersion = ipVersion,
                    clientAddr = clientAddr,
                    clientPort = clientPort,
                    serverAddr = serverAddr,
                    serverPort = serverPort,
                    sequence = serverNext,
                    acknowledgment = clientNext,
                    flags = TCP_ACK
                )
                writeTunPacket(output, ack)
                // If the server had already sent its FIN, both directions are finished and the
                // session ends here.
                if (serverFin && clientFin) {
                    tcpRelaySessions.remove(key, this)
                    closeQuietly()
                }
            }
        }

        /**
         * Marks the session closed, removes it from the map, and sends RST+ACK with the current
         * sequence numbers so the client app aborts the connection, then frees its resources. The
         * closed check means that repeated calls from the drain task, a failed connect or
         * enforcement send only one RST.
         */
        @Synchronized
        fun closeWithReset() {
            if (closed) return
            closed = true
            tcpRelaySessions.remove(key, this)
            val rst = FullTunnelPacketCodec.buildTcpToClient(
                ipVersion = ipVersion,
                clientAddr = clientAddr,
                clientPort = clientPort,
                serverAddr = serverAddr,
                serverPort = serverPort,
                sequence = serverNext,
                acknowledgment = clientNext,
                flags = TCP_RST or TCP_ACK
            )
            writeTunPacket(output, rst)
            closeQuietly()
        }

        /**
         * Ends the session without signalling the client. It clears queued data, forces a final
         * traffic update to the monitor entry, and closes the socket, which also ends a blocked
         * upstream read.
         */
        @Synchronized
        fun closeQuietly() {
            closed = true
            outOfOrderQueue.clear()
            synchronized(outboundLock) { outboundChunks.clear() }
            synchronized(pendingOutbound) { pendingOutbound.reset() }
            maybeFlushMetrics(force = true)
            runCatching { socket?.close() }
            socket = null
            socketOut = null
        }
    }

    /**
     * Relays one client UDP flow through a connected DatagramSocket. Construction protects, binds
     * and connects the socket, and it can throw. listenReplies reads replies on tunnelWorkers and
     * rebuilds them as UDP packets to the client; since the socket is connected, only datagrams
     * from that server are received.
     */
    private inner class UdpRelaySession(
        val key: String,
        var entryId: String,
        val ipVersion: Int,
        val clientAddr: ByteArray,
        val clientPort: Int,
        val serverAddr: ByteArray,
        val serverPort: Int,
        val dstIp: String,
        val packages: List<String>,
        val output: FileOutputStream
    ) {
        /**
         * Created before the init block runs, because property initializers and init blocks run in
         * declaration order.
         */
        val socket = DatagramSocket()

        // Métricas con throttle, igual que en TCP; lastSeen alimenta el barrido de inactivas.
        val bytesSent = AtomicLong(0)
        val bytesReceived = AtomicLong(0)
        @Volatile private var lastFlushedTotal = 0L
        /**
         * Refreshed on every send and every reply. The idle sweep closes the session after 45 s
         * with neither.
         */
        @Volatile var lastSeen = System.currentTimeMillis()
        @Volatile var closed = false

        init {
            protect(socket) // El socket queda fuera del túnel

            // Enlazar a la red física activa
            activePhysicalNetwork()?.let { runCatching { it.bindSocket(socket) } }

            // Si connect() falla, cerrar el socket recién abierto y propagar la
            // excepción; handleGeneralUdpPacket la registra en el monitor.
            try {
                socket.connect(InetAddress.getByAddress(serverAddr), serverPort)
            } catch (e: Exception) {
                runCatching { socket.close() }
                throw e
            }
            // With a zero timeout, receive blocks until a datagram arrives or the socket is
            // closed.
            socket.soTimeout = 0
        }

        fun startListening() {
            tunnelWorkers.execute { listenReplies() }
        }

        private fun maybeFlushMetrics(force: Boolean = false) {
            val sent = bytesSent.get()
            val recv = bytesReceived.get()
            val total = sent + recv
            if (force || total - lastFlushedTotal >= 16 * 1024) {
                lastFlushedTotal = total
                monitor.updateTraffic(entryId, bytesSent = sent, bytesReceived = recv)
            }
        }

        /**
         * Send errors are swallowed: the datagram is lost and the counters are not updated.
         * lastSeen is refreshed even when the send fails.
         */
        fun send(payload: ByteArray) {
            if (closed) return
            lastSeen = System.currentTimeMillis()
            val target = InetAddress.getByAddress(serverAddr)
            runCatching {
                socket.send(DatagramPacket(payload, payload.size, target, serverPort))
                bytesSent.addAndGet(payload.size.toLong())
                maybeFlushMetrics()
            }
        }

        /**
         * Uses one reused 65535-byte buffer, and each reply is copied out before the next receive
         * overwrites it. Any exception, including the one raised when the socket is closed, ends
         * the loop and removes this session from the map.
         */
        private fun listenReplies() {
            val replyBuffer = ByteArray(65535)
            val packet = DatagramPacket(replyBuffer, replyBuffer.size)
            try {
                while (!closed && running.get()) {
                    socket.receive(packet)
                    lastSeen = System.currentTimeMillis()
                    val replyPayload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    // Las respuestas que no caben en el MTU del túnel se descartan.
                    val maxReply = activeMtu - (if (ipVersion == 6) 48 else 28)
                    if (replyPayload.size <= maxReply) {
                        val tunPacket = FullTunnelPacketCodec.buildUdpToClient(
                            ipVersion = ipVersion,
                            clientAddr = clientAddr,
                            clientPort = clientPort,
                            serverAddr = serverAddr,
                            serverPort = serverPort,
                            payload = replyPayload
                        )
                        writeTunPacket(output, tunPacket)
                        bytesReceived.addAndGet(replyPayload.size.toLong())
                        maybeFlushMetrics()
                    }
                }
            } catch (_: Exception) {
            } finally {
                udpRelaySessions.remove(key, this)
                close()
            }
        }

        /**
         * May run more than once: from the sweep, enforcement, replacement, stop, and the
         * listener's finally. Each call pushes the totals again and closes the socket, which ends
         * a blocked receive.
         */
        fun close() {
            closed = true
            maybeFlushMetrics(force = true)
            runCatching { socket.close() }
        }
    }

    /**
     * Decisión completa para un flujo TCP/UDP/ICMP o una consulta DNS. Si
     * [allowed] es false el flujo se corta (RST en TCP, descarte en UDP e
     * ICMP, REFUSED en DNS).
     */
    internal data class PolicyEvaluation(
        val allowed: Boolean,
        val attributionKnown: Boolean,
        val uid: Int,
        val packageName: String,
        val packages: List<String>,
        val networkLabel: String,
        val reason: String
    )
}
