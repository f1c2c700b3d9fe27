/*
 * Checks that rule profiles and the JSON backup carry the app's settings across a wipe. A profile
 * snapshot brings back per-app switches, the kill switch, the tunnel mode, and the domain and
 * network rules. Applying it leaves the tunnel MTU and start-on-boot as they are. A backup import
 * also restores those two, plus blocklist subscriptions and DNS settings. Every store shares the
 * Robolectric application context, so a new store instance reads what another one wrote, and a
 * rejected import must leave all of it unchanged.
 */
package com.pelvono.firewall.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvono.firewall.dns.DnsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRoundTripTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val rules = RuleStore(ctx)
    private val domains = DomainRuleStore(ctx)
    private val network = NetworkFilterRuleStore(ctx)

    /**
     * Clears per-app rules, domain rules and network rules only. Blocklists and DNS are untouched
     * here, so the backup test changes those by hand.
     */
    private fun wipeRules() {
        rules.resetAll()
        domains.replaceAll(emptyList())
        network.replaceAll(emptyList())
    }

    @Test
    fun profileSavesAndAppliesRulesButKeepsMtuAndBootStart() {
        rules.setWifiAllowed(APP, false)
        rules.setKillSwitchEnabled(true)
        rules.setFullTunnelEnabled(false)
        domains.add("ads.example", DomainRuleStore.Action.BLOCK)
        network.add("10.0.0.0/8", NetworkFilterRuleStore.Protocol.TCP)
        val savedDomains = domains.list()
        val savedNetwork = network.list()
        // The name is given with surrounding spaces and is later listed as "Home", so saving trims
        // it. A null result would fail the test at once through the !! operator.
        val profile = RuleProfileStore(ctx).saveCurrentAs(" Home ")!!

        wipeRules()
        // These are set after the snapshot was taken. If applying the profile restored them, they
        // would no longer read 1400 and true below.
        rules.setTunnelMtu(1400)
        rules.setAutoStartOnBoot(true)
        // A fresh instance reads the profile list from storage instead of relying on the saving
        // instance's memory.
        val profiles = RuleProfileStore(ctx)
        assertEquals(listOf("Home"), profiles.list().map { it.name })
        assertEquals(profile.id, profiles.applyProfile(profile.id)?.id)

        assertFalse(rules.isAllowedForChannel(APP, NetworkChannel.WIFI))
        // Only Wi-Fi was blocked for this app, so mobile stays allowed.
        assertTrue(rules.isAllowedForChannel(APP, NetworkChannel.MOBILE))
        assertTrue(rules.isKillSwitchEnabled())
        assertFalse(rules.isFullTunnelEnabled())
        assertEquals(savedDomains, domains.list())
        assertEquals(savedNetwork, network.list())
        assertEquals(1400, rules.tunnelMtu())
        assertTrue(rules.isAutoStartOnBoot())

        profiles.deleteProfile(profile.id)
        // Applying a deleted id gives null rather than throwing.
        assertNull(profiles.applyProfile(profile.id))
        assertTrue(profiles.list().isEmpty())
    }

    @Test
    fun backupExportImportRestoresEveryStore() {
        val blocklists = BlocklistSubscriptionStore(ctx)
        val dns = DnsStore(ctx)
        rules.setMobileAllowed(APP, false)
        rules.setTunnelMtu(1400)
        rules.setAutoStartOnBoot(true)
        domains.add("*.allowed.example", DomainRuleStore.Action.ALLOW)
        network.add("[2001:db8::1]:443", NetworkFilterRuleStore.Protocol.UDP, NetworkFilterRuleStore.Action.ALLOW)
        // This is toggled here and toggled back after export. The subscription list therefore
        // matches only if the import restores the enabled flag.
        blocklists.toggleEnabled("preset-oisd-small")
        blocklists.setAutoSyncHours(168)
        dns.setProtocol("dot")
        dns.setCustomEndpoint("dns.example")
        dns.setBootstrapAddresses("192.0.2.53")
        dns.setStrictBootstrap(false)
        val savedDomains = domains.list()
        val savedNetwork = network.list()
        val savedLists = blocklists.list()
        // The export captures every store at this point, and the values set after it act as
        // changes the import must undo.
        val json = RuleBackupManager.exportToJsonString(ctx)

        wipeRules()
        blocklists.toggleEnabled("preset-oisd-small")
        blocklists.setAutoSyncHours(0)
        dns.setProtocol("doh")
        dns.setCustomEndpoint("")
        dns.setStrictBootstrap(true)

        val result = RuleBackupManager.importFromJsonString(ctx, json)
        // The import result counts restored items: one for the single app rule, plus each domain
        // rule, network rule and subscription. The sizes come from the captured lists, so any
        // seeded default domain rules and preset lists are counted too.
        assertEquals(1 + savedDomains.size + savedNetwork.size + savedLists.size, result.getOrThrow())
        assertFalse(rules.isAllowedForChannel(APP, NetworkChannel.MOBILE))
        assertEquals(1400, rules.tunnelMtu())
        assertTrue(rules.isAutoStartOnBoot())
        assertEquals(savedDomains, domains.list())
        assertEquals(savedNetwork, network.list())
        assertEquals(savedLists, blocklists.list())
        assertEquals(168, blocklists.autoSyncHours())
        assertEquals(listOf("dot", "dns.example", "192.0.2.53"), listOf(dns.protocol(), dns.customEndpoint(), dns.bootstrapAddresses()))
        assertFalse(dns.strictBootstrap())
    }

    @Test
    fun rejectedBackupChangesNothing() {
        rules.setAllowed(APP, false)
        val before = domains.list()
        // Three rejected inputs: text that is not JSON, an object with version 2, and a version 1
        // object with no rule sections.
        for (bad in listOf("not json", """{"version":2,"appRules":{}}""", """{"version":1}""")) {
            assertTrue(bad, RuleBackupManager.importFromJsonString(ctx, bad).isFailure)
        }
        // The earlier setAllowed(false) survives every failed import, and the domain list is
        // unchanged.
        assertFalse(rules.isAllowed(APP))
        assertEquals(before, domains.list())
    }

    private companion object {
        const val APP = "com.example.app"
    }
}
