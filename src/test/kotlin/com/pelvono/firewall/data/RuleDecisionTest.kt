/*
 * Each test writes rules through the real stores. decide() then gathers those stores' lookups for
 * one flow into FlowPolicyResolver.Input and checks the Decision's allowed flag or exact reason
 * string. The tests settle which check wins when several match: domain rules and domain list hits,
 * IP and port rules against IP list hits, then the kill switch and the per-app channel switches.
 * An ALLOW rule exempts only matches of its own kind. The last test writes through one
 * DomainRuleStore while another store reads on a second thread.
 */
package com.pelvono.firewall.data

import androidx.test.core.app.ApplicationProvider
import com.pelvono.firewall.vpn.AppChannelRuleCheck
import com.pelvono.firewall.vpn.FlowPolicyResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Each decision as FirewallVpnService.evaluateFlowPolicy makes it: the stores' lookups fed to
 * FlowPolicyResolver with the per-channel app check.
 */
@RunWith(RobolectricTestRunner::class)
class RuleDecisionTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val rules = RuleStore(ctx)
    private val domains = DomainRuleStore(ctx)
    private val network = NetworkFilterRuleStore(ctx)
    // The compiled index is process-wide: rebuilt from this test's empty cache.
    private val lists = BlocklistSubscriptionStore(ctx).apply { rebuildIndex() }

    /**
     * The defaults describe one attributed TCP flow on Wi-Fi to port 443 with a validated network
     * and no host name, so each test changes only what it needs.
     */
    private fun decide(
        host: String? = null,
        ip: String = "192.0.2.10",
        port: Int = 443,
        proto: String = "TCP",
        pkgs: List<String> = listOf(APP),
        channel: NetworkChannel = NetworkChannel.WIFI,
        validated: Boolean = true,
    ) = FlowPolicyResolver.evaluate(
        FlowPolicyResolver.Input(
            rules.isKillSwitchEnabled(), validated, domains.evaluate(host), lists.evaluateDomain(host),
            network.evaluate(ip, port, proto), lists.evaluateIp(ip), pkgs, channel, "Wi-Fi",
            AppChannelRuleCheck(rules),
        )
    )

    private fun subscribe(body: String) {
        // Adds a custom list with a local URL and stores the parsed body directly, with no
        // download. The call must return true, and later decisions see the new entries through the
        // list index.
        val sub = lists.addCustom("Test list", "local://test")!!
        assertTrue(lists.storeParsedList(sub.id, BlocklistParser.parse(body)))
    }

    @Test
    fun domainRuleBlocksMatchingNamesOnly() {
        // The seeded default rule *.doubleclick.net covers the name itself and its subdomains.
        assertEquals("Regla de dominio (*.doubleclick.net)", decide("ads.doubleclick.net").reason)
        // The bare name also matches the wildcard rule, while a name that only ends in the same
        // letters does not.
        assertFalse(decide("doubleclick.net").allowed)
        assertTrue(decide("notdoubleclick.net").allowed)
    }

    @Test
    fun blocklistDomainBlocksUnlessDomainAllowRule() {
        subscribe("0.0.0.0 tracker.example\n")
        // A subdomain written with a trailing dot still hits the list entry. The reason names the
        // list and the matched entry, not the queried name.
        val hit = decide("cdn.tracker.example.")
        assertFalse(hit.allowed)
        assertEquals("Lista (Test list): tracker.example", hit.reason)
        domains.add("*.tracker.example", DomainRuleStore.Action.ALLOW)
        // A domain ALLOW rule overrides the list hit and the whole Decision carries the
        // exception's pattern.
        assertEquals(FlowPolicyResolver.Decision(true, "Excepción (*.tracker.example)"), decide("cdn.tracker.example"))
    }

    @Test
    fun blocklistIpAndCidrBlockUnlessNetworkAllowRule() {
        subscribe("203.0.113.7\n198.51.100.0/24\n")
        assertEquals("Lista IP (Test list): 203.0.113.7", decide(ip = "203.0.113.7").reason)
        assertEquals("Lista IP (Test list): 198.51.100.0/24", decide(ip = "198.51.100.200").reason)
        assertTrue(decide(ip = "198.51.101.1").allowed)
        network.add("198.51.100.200", action = NetworkFilterRuleStore.Action.ALLOW)
        // A network ALLOW for this exact address exempts it from the list's range.
        assertTrue(decide(ip = "198.51.100.200").allowed)
    }

    @Test
    fun ipCidrAndPortRulesMatchTheirProtocol() {
        network.add("10.0.0.0/8", NetworkFilterRuleStore.Protocol.TCP)
        network.add("port:853")
        network.add("[2001:db8::1]:443")
        assertEquals("Regla IP/Puerto (10.0.0.0/8)", decide(ip = "10.20.30.40").reason)
        assertTrue(decide(ip = "10.20.30.40", proto = "UDP").allowed)
        // The port-only target was added without a protocol, yet it blocks a UDP flow to port 853
        // on an unrelated address.
        assertFalse(decide(ip = "192.0.2.1", port = 853, proto = "UDP").allowed)
        // The bracketed IPv6 target matches a longer spelling of the same address on the default
        // port 443. Addresses are therefore compared by value, not by text, and the same address
        // on port 80 is allowed.
        assertFalse(decide(ip = "2001:db8:0:0::1").allowed)
        assertTrue(decide(ip = "2001:db8::1", port = 80).allowed)
    }

    @Test
    fun precedenceDomainBlockThenBlocklistThenIpRuleThenApp() {
        subscribe("listed.example\n")
        network.add("192.0.2.10", action = NetworkFilterRuleStore.Action.ALLOW)
        // Blocks the app outright, so the last assertion shows that the app rule still applies
        // even though the address has a network ALLOW.
        rules.setAllowed(APP, false)
        // A network ALLOW does not exempt a domain block or a domain blocklist hit.
        assertEquals("Regla de dominio (*.doubleclick.net)", decide("x.doubleclick.net").reason)
        assertEquals("Lista (Test list): listed.example", decide("listed.example").reason)
        // Nor does it exempt the app's own rule.
        assertEquals("Bloqueado en Wi-Fi", decide("other.example").reason)
    }

    @Test
    fun perAppAndPerChannelSwitches() {
        rules.setWifiAllowed(APP, false)
        rules.setDnsAllowed(OTHER, false)
        assertEquals("Bloqueado en Wi-Fi", decide().reason)
        // A Wi-Fi block leaves the same app allowed on mobile.
        assertTrue(decide(channel = NetworkChannel.MOBILE).allowed)
        assertEquals("Bloqueado en DNS", decide(pkgs = listOf(OTHER), channel = NetworkChannel.DNS).reason)
        assertTrue(decide(pkgs = listOf(OTHER)).allowed)
        // One blocked package of a shared UID blocks the whole UID.
        assertEquals("UID compartido bloqueado: $APP", decide(pkgs = listOf(OTHER, APP)).reason)
        rules.setWifiAllowed(APP, true)
        rules.setAllowed(APP, false)
        // setAllowed(false) blocks mobile and other channels even with the Wi-Fi switch turned
        // back on.
        assertFalse(decide(channel = NetworkChannel.MOBILE).allowed)
        assertFalse(decide(channel = NetworkChannel.OTHER).allowed)
    }

    @Test
    fun killSwitchBlocksWithoutValidatedNetworkAndUnattributedFlows() {
        // With the kill switch off, a flow with no package attribution is allowed.
        assertEquals(FlowPolicyResolver.Decision(true, "Sin atribución UID (permitido)"), decide(pkgs = emptyList()))
        rules.setKillSwitchEnabled(true)
        assertEquals("Kill Switch: sin red física validada", decide(validated = false).reason)
        assertEquals("Sin atribución UID (bloqueado por Kill Switch)", decide(pkgs = emptyList()).reason)
        // With the kill switch on, a validated network and an allowed, attributed app still pass.
        assertTrue(decide().allowed)
    }

    @Test
    fun rulesWrittenThroughOneStoreReachAnotherThatReadsMeanwhile() {
        // As the Engine tab writes while the tunnel's own store evaluates on its threads.
        val writer = DomainRuleStore(ctx)
        val done = AtomicBoolean(false)
        // Seeds the default rules first, so the reader's first list cannot seed them over a new rule.
        domains.list()
        // The reader calls list() in a loop until done is set. The finally block sets done and
        // joins, so the thread ends even when an assertion fails.
        val reader = thread { while (!done.get()) domains.list() }
        try {
            repeat(100) {
                // Each name is new, so the decide call right after it must already see this write
                // made through the other store instance.
                writer.add("host$it.example", DomainRuleStore.Action.BLOCK, note = "n".repeat(1000))
                assertFalse(decide("host$it.example").allowed)
            }
        } finally {
            done.set(true)
            reader.join()
        }
    }

    private companion object {
        const val APP = "com.example.app"
        const val OTHER = "com.example.other"
    }
}
