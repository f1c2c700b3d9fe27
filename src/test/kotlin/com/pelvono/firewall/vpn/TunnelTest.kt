/*
 * Drives FirewallVpnService end to end through TunnelRule. Each test sets rule stores or consent,
 * delivers service intents the way the system would, then writes raw IPv4 packets into the TUN
 * device and reads the service's replies by destination port. Results are checked in three places:
 * the packets and DNS answers coming back, the monitor and DNS statistics stores the service
 * writes, and LocalDnsServer's per-transport query counters. Tests that change rules after
 * ACTION_START follow with ACTION_RELOAD_RULES or ACTION_RESTART; the protocol switch in useDot is
 * the one change expected to apply with no intent.
 */
package com.pelvono.firewall.vpn

import android.app.Notification
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.service.quicksettings.Tile
import android.system.OsConstants
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.stubs.ShadowConnectionOwners
import com.pelvono.firewall.stubs.ShadowTunBuilder
import com.pelvono.firewall.stubs.ShadowTunVpnService
import com.pelvono.firewall.vpn.FirewallVpnService.Companion.ACTION_RELOAD_RULES
import com.pelvono.firewall.vpn.FirewallVpnService.Companion.ACTION_RESTART
import com.pelvono.firewall.vpn.FirewallVpnService.Companion.ACTION_START
import com.pelvono.firewall.vpn.FirewallVpnService.Companion.ACTION_STOP
import com.pelvono.firewall.vpn.TunnelRule.Companion.ACK
import com.pelvono.firewall.vpn.TunnelRule.Companion.LOCAL_ADDRESS
import com.pelvono.firewall.vpn.TunnelRule.Companion.RST
import com.pelvono.firewall.vpn.TunnelRule.Companion.SYN
import com.pelvono.firewall.vpn.TunnelRule.Companion.TUN_ADDRESS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** FirewallVpnService end to end on the TUN stand-in, with the tile, boot start and blocklist sync. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
class TunnelTest {
    /**
     * before() grants VPN consent, connects Wi-Fi, clears the monitor store and points DNS at
     * tunnel.dns over DoH; after() destroys the service and closes the device, echo servers and
     * resolver.
     */
    @get:Rule
    val tunnel = TunnelRule()

    private val context get() = tunnel.context
    /**
     * Reads the store on every call, so each assertion sees entries written up to that moment;
     * entries written after a flow ends need eventually.
     */
    private fun monitor() = ConnectionMonitorStore(context).recent()

    @Test
    fun tileStartsTheTunnelWithItsOngoingNotificationAndStopsIt() {
        val tile = Robolectric.buildService(FirewallTileService::class.java).create().get()
        // With no service running, the tile must read as inactive.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The click only queues an intent; deliverStarted checks that it carries ACTION_START and
        // runs it.
        tile.onClick()
        val service = tunnel.deliverStarted(ACTION_START)
        assertTrue(FirewallVpnService.isRunning.value)
        val device = tunnel.device
        // Full-tunnel mode: every IPv4 and IPv6 address is routed, and only the app's own package
        // is left out.
        assertEquals(listOf("0.0.0.0/0", "::/0"), device.routes)
        assertEquals(listOf(context.packageName), device.disallowedApps)
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // single() also requires exactly one action, the stop button.
        val stop = notification.actions.single()
        assertEquals(context.getString(R.string.vpn_stop_short), stop.title)
        // The button's PendingIntent must wrap an ACTION_STOP intent.
        assertEquals(ACTION_STOP, shadowOf(stop.actionIntent).savedIntent.action)
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(context.getString(R.string.mode_full_tunnel), tile.qsTile.subtitle)

        // A second click while active queues ACTION_STOP.
        tile.onClick()
        tunnel.deliverStarted(ACTION_STOP)
        assertFalse(FirewallVpnService.isRunning.value)
        assertTrue(device.closedByService)
        assertTrue(shadowOf(service).isForegroundStopped)
        // No onStartListening call precedes this check, so the tile's state must already have
        // changed by the time the stop was handled.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun withoutConsentTheTileOpensTheAppAndStartsNoTunnel() {
        // A non-null prepare intent means consent is still pending, the reverse of the rule's
        // default.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        Robolectric.buildService(FirewallTileService::class.java).create().get().onClick()
        // The click opens MainActivity instead and queues no service start.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity?.component?.className)
        assertNull(shadowOf(context).nextStartedService)
        assertFalse(FirewallVpnService.isRunning.value)
    }

    @Test
    fun theNotificationsStopActionEndsTheTunnel() {
        val service = tunnel.send(ACTION_START)
        // Firing the PendingIntent only records a service start in Robolectric; deliverStarted
        // then hands that ACTION_STOP intent to the service.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        tunnel.deliverStarted(ACTION_STOP)
        assertFalse(FirewallVpnService.isRunning.value)
        assertTrue(tunnel.device.closedByService)
        // The service stopped itself, so a later deliver would build a fresh instance.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun udpAndTcpQueriesAreAnsweredThroughDohAndDotAndLogged() {
        tunnel.send(ACTION_START)
        // udpDns uses the client port as the DNS id too, so 40001 both routes and tags the reply;
        // each query below takes its own port.
        assertEquals("192.0.2.10", tunnel.udpDns("app.example", 40001))
        assertEquals("192.0.2.10", tunnel.tcpDns("app.example", 40002))
        // One DoH request per query, whether it arrived over UDP or TCP.
        assertEquals(2, tunnel.dns.dohQueries.get())
        // Switches the stored protocol to DoT with no intent, so the next two queries must reach
        // the DoT listener.
        tunnel.useDot()
        assertEquals("192.0.2.10", tunnel.udpDns("app.example", 40003))
        assertEquals("192.0.2.10", tunnel.tcpDns("app.example", 40004))
        assertEquals(2, tunnel.dns.dotQueries.get())

        val logged = monitor().filter { it.domain == "app.example" }
        // sorted() makes the check ignore the order in which entries were logged.
        assertEquals(listOf("DNS/TCP", "DNS/TCP", "DNS/UDP", "DNS/UDP"), logged.map { it.protocol }.sorted())
        // Each reply repeats the question and adds an A record, so it is larger than its query.
        assertTrue(logged.all { it.result == "RESOLVED" && it.bytesReceived > it.bytesSent })
        val stats = DnsStatisticsStore(context).snapshot()
        // Queries, resolved, blocked: all four answered, none blocked.
        assertEquals(listOf(4L, 4L, 0L), listOf(stats.queries, stats.resolved, stats.blocked))
        // UDP queries are keyed with their IP version and TCP ones are not; two of each.
        assertEquals(mapOf("IPv4 UDP/53" to 2L, "TCP/53" to 2L), stats.protocols)
    }

    @Test
    fun aQueryForABlockedDomainIsRefusedWithoutReachingTheResolver() {
        // Added before ACTION_START, so no reload is needed.
        DomainRuleStore(context).add("blocked.example", DomainRuleStore.Action.BLOCK)
        tunnel.send(ACTION_START)
        // RCODE 5 is REFUSED; with no DoH query counted, the refusal is made inside the service.
        assertEquals("RCODE 5", tunnel.tcpDns("blocked.example", 40010))
        assertEquals(0, tunnel.dns.dohQueries.get())
        val entry = monitor().single { it.domain == "blocked.example" }
        assertEquals("BLOCKED", entry.result)
        // The reason doubles as the failure message, shown if it lacks the domain.
        assertTrue(entry.reason, entry.reason.contains("blocked.example"))
        assertEquals(1L, DnsStatisticsStore(context).snapshot().blocked)
    }

    @Test
    fun fullTunnelRelaysATcpConnectionBothWaysAndLogsItsTraffic() {
        // Loopback echo server; accepted counts the connections that reach it.
        val (port, accepted) = tunnel.tcpEcho()
        tunnel.send(ACTION_START)
        val client = tunnel.TcpClient(41000, LOCAL_ADDRESS, port)
        // SYN-ACK: the service completed the handshake on the app side.
        assertEquals(SYN or ACK, client.connect().flags)
        client.send("hello".toByteArray())
        // The echo returns the five bytes; receive gathers segments until it has them.
        assertEquals("hello", String(client.receive { it.size >= 5 }))
        // finish() returns once the service sends its own FIN.
        client.finish()
        assertEquals(1, accepted.get())
        // Polled, since the entry may be written after finish returns; 5 bytes each way are
        // "hello" sent and echoed.
        tunnel.eventually { monitor().any { it.protocol == "TCP" && it.destinationPort == port && it.bytesSent == 5L && it.bytesReceived == 5L } }
    }

    @Test
    fun fullTunnelRelaysAUdpExchangeBothWaysAndLogsItsTraffic() {
        val port = tunnel.udpEcho()
        tunnel.send(ACTION_START)
        // Written straight to the device: UDP needs no handshake.
        tunnel.device.write(tunnel.udpPacket(41001, LOCAL_ADDRESS, port, "ping".toByteArray()))
        assertEquals("ping", String(tunnel.receive(41001).payload))
        // The session's traffic is written when it closes.
        tunnel.send(ACTION_STOP)
        // 4 bytes each way are "ping" sent and echoed.
        val entry = monitor().single { it.protocol == "UDP" && it.destinationPort == port }
        assertEquals(listOf(4L, 4L), listOf(entry.bytesSent, entry.bytesReceived))
    }

    @Test
    fun anIcmpEchoToAReachableLocalAddressIsAnswered() {
        tunnel.send(ACTION_START)
        // icmpEcho puts identifier 0x1234 and sequence 1 before the data and sets type 8.
        val request = tunnel.icmpEcho(LOCAL_ADDRESS, "ping".toByteArray())
        tunnel.device.write(request)
        // Port 0 is how receive matches ICMP; protocol 1 tells ICMP apart from any other packet
        // without ports.
        val reply = tunnel.receive(0) { it.protocol == 1 }
        assertEquals(0, reply.icmpType)
        // Offset 24 skips the 20-byte IPv4 header and the ICMP type, code and checksum, so the
        // reply must repeat identifier, sequence and data.
        assertEquals(request.copyOfRange(24, request.size).toList(), reply.payload.toList())
        // 8 bytes received: 4 of identifier and sequence plus the 4 of "ping".
        tunnel.eventually { monitor().any { it.protocol == "ICMP" && it.destinationIp == "127.0.0.1" && it.bytesReceived == 8L } }
    }

    @Test
    fun eachFlowMeetsTheRulesOfTheAppThatOwnsItsSocket() {
        val (port, accepted) = tunnel.tcpEcho()
        val (blocked, other) = "com.example.blocked" to "com.example.other"
        val tun = InetAddress.getByAddress(TUN_ADDRESS)
        // Two installed apps with distinct uids, 10201 and 10202.
        for ((name, uid) in listOf(blocked to 10201, other to 10202)) {
            shadowOf(context.packageManager).installPackage(
                PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid } },
            )
        }
        // Owner lookups map protocol and tunnel-side source address to a uid: TCP 41010 belongs to
        // the first app, TCP 41011 and UDP 40040 to the second.
        ShadowConnectionOwners.register(OsConstants.IPPROTO_TCP, InetSocketAddress(tun, 41010), 10201)
        ShadowConnectionOwners.register(OsConstants.IPPROTO_TCP, InetSocketAddress(tun, 41011), 10202)
        ShadowConnectionOwners.register(OsConstants.IPPROTO_UDP, InetSocketAddress(tun, 40040), 10202)
        // The first app may not use the network at all; the second may, except for DNS.
        RuleStore(context).apply { setAllowed(blocked, false); setDnsAllowed(other, false) }
        tunnel.send(ACTION_START)

        // The blocked app's SYN is answered with a reset.
        assertEquals(RST or ACK, tunnel.TcpClient(41010, LOCAL_ADDRESS, port).connect().flags)
        assertEquals(SYN or ACK, tunnel.TcpClient(41011, LOCAL_ADDRESS, port).connect().flags)
        // Polled because the relay's outbound connect may trail the SYN-ACK; exactly one means the
        // blocked flow never reached the server.
        tunnel.eventually { accepted.get() == 1 }
        // UDP port 40040 belongs to the second app, whose DNS is denied, so the query is refused.
        assertEquals("RCODE 5", tunnel.udpDns("app.example", 40040))
        // One monitor entry per app for the echo port, keyed by package name.
        val flows = monitor().filter { it.destinationPort == port }.associate { it.packageName to it.result }
        assertEquals(mapOf(blocked to "BLOCKED", other to "ALLOWED"), flows)
        // The refused query is logged under the app that owns the socket.
        assertEquals(other to "BLOCKED", monitor().single { it.domain == "app.example" }.let { it.packageName to it.result })
    }

    @Test
    fun anIpRuleResetsANewConnectionBeforeItLeaves() {
        val (port, accepted) = tunnel.tcpEcho()
        // Rule written as address:port, limited to TCP, and set before start.
        NetworkFilterRuleStore(context).add("127.0.0.1:$port", NetworkFilterRuleStore.Protocol.TCP)
        tunnel.send(ACTION_START)
        // The reset comes from the service; accepted staying 0 shows nothing reached the echo
        // server.
        assertEquals(RST or ACK, tunnel.TcpClient(41002, LOCAL_ADDRESS, port).connect().flags)
        assertEquals(0, accepted.get())
        val entry = monitor().single { it.destinationPort == port }
        assertEquals("BLOCKED", entry.result)
        // The reason names the matched address.
        assertTrue(entry.reason, entry.reason.contains("127.0.0.1"))
    }

    @Test
    fun reloadRulesResetsALiveSessionThatANewRuleBlocks() {
        val (port, _) = tunnel.tcpEcho()
        tunnel.send(ACTION_START)
        val client = tunnel.TcpClient(41003, LOCAL_ADDRESS, port)
        // Exchanging one byte proves the session is live before the rule appears.
        client.connect()
        client.send("a".toByteArray())
        client.receive { it.isNotEmpty() }
        NetworkFilterRuleStore(context).add("127.0.0.0/8", NetworkFilterRuleStore.Protocol.TCP)
        tunnel.send(ACTION_RELOAD_RULES)
        // Passes once a segment with RST reaches port 41003; receive throws AssertionError if none
        // comes.
        tunnel.receive(41003) { it.flags and RST != 0 }
    }

    @Test
    fun restartRebuildsTheTunnelWithTheNewMtuAndMode() {
        tunnel.send(ACTION_START)
        val first = tunnel.device
        // 1500 is the MTU with no stored setting.
        assertEquals(1500, first.mtu)
        RuleStore(context).apply { setTunnelMtu(1280); setFullTunnelEnabled(false) }
        // Restart must close the first device and build a second from the new settings.
        tunnel.send(ACTION_RESTART)
        val second = tunnel.device
        assertNotSame(first, second)
        assertTrue(first.closedByService)
        assertEquals(1280, second.mtu)
        // With full tunnel off, only these two host routes are taken; the IPv4 one is DNS_ADDRESS.
        assertEquals(listOf("10.111.0.2/32", "fd12:3456:789a::2/128"), second.routes)
        // DNS keeps working through the narrowed routes.
        assertEquals("192.0.2.10", tunnel.udpDns("app.example", 40020))
    }

    @Test
    fun bootStartsTheTunnelOnlyWithStartOnBootAndConsent() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Broadcasts BOOT_COMPLETED and runs the main looper, so the receiver acts before each
        // check.
        fun bootAndIdle() = context.sendBroadcast(boot).also { ShadowLooper.idleMainLooper() }
        // Start on boot is off by default: nothing is started.
        bootAndIdle()
        assertNull(shadowOf(context).nextStartedService)
        RuleStore(context).setAutoStartOnBoot(true)
        // Start on boot is on but consent is pending: still nothing.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        bootAndIdle()
        assertNull(shadowOf(context).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        // Both conditions hold, so a start intent is queued.
        bootAndIdle()
        tunnel.deliverStarted(ACTION_START)
        assertTrue(FirewallVpnService.isRunning.value)
    }

    @Test
    fun syncNowDownloadsAListAndTheReloadedTunnelRefusesItsDomains() {
        // A hosts-format list with a comment line.
        tunnel.dns.serveFile("/lists/ads.txt", "# ads\n0.0.0.0 ads.example\n")
        BlocklistSubscriptionStore(context).addCustom("Local ads", tunnel.dns.url("/lists/ads.txt"))
        tunnel.send(ACTION_START)
        val result = CompletableFuture<BlocklistSyncManager.SyncResult>()
        // syncAsync reports through a callback; the future lets the test wait up to 10 s for it.
        BlocklistSyncManager.syncAsync(context) { result.complete(it) }
        // The result is compared whole, so every count must match.
        assertEquals(BlocklistSyncManager.SyncResult(1, 0, 1), result.get(10, TimeUnit.SECONDS))
        // The sync itself queues ACTION_RELOAD_RULES; deliverStarted fails if it did not.
        tunnel.deliverStarted(ACTION_RELOAD_RULES)
        assertEquals("RCODE 5", tunnel.udpDns("ads.example", 40030))
        val entry = monitor().single { it.domain == "ads.example" }
        assertEquals("BLOCKED", entry.result)
        // A block from a list names the subscription rather than a domain rule.
        assertTrue(entry.reason, entry.reason.contains("Local ads"))
        assertEquals(1L, DnsStatisticsStore(context).snapshot().blocked)
    }

    @Test
    fun theScheduledJobDownloadsTheListsAndReloadsTheTunnel() {
        // An adblock-style rule, a second list format besides hosts lines.
        tunnel.dns.serveFile("/lists/ads.txt", "||ads.example^\n")
        BlocklistSubscriptionStore(context).addCustom("Local ads", tunnel.dns.url("/lists/ads.txt"))
        tunnel.send(ACTION_START)
        // Starting the service leaves exactly one pending job, and it points at
        // BlocklistSyncJobService.
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(BlocklistSyncJobService::class.java.name, job.service.className)
        val jobService = Robolectric.buildService(BlocklistSyncJobService::class.java).create().get()
        // true means the job keeps working after onStartJob returns.
        assertTrue(jobService.onStartJob(null))
        // Polled until the job reports it finished; the next check requires that no reschedule was
        // asked for.
        tunnel.eventually { shadowOf(jobService).isJobFinished }
        assertFalse(shadowOf(jobService).isRescheduleNeeded)
        // The domain now matches the downloaded list.
        assertEquals("ads.example", BlocklistSubscriptionStore(context).evaluateDomain("ads.example")?.target)
        // As with a manual sync, finishing queues a reload for the running tunnel.
        tunnel.deliverStarted(ACTION_RELOAD_RULES)
    }
}
