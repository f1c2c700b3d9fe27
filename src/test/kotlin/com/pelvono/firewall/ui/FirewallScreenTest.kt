/*
 * Drives the Firewall tab of MainActivity under Robolectric over a fixed set of packages installed
 * in the shadow package manager. The tests check what the list shows and what RuleStore and
 * ConnectionMonitorStore hold after taps. The `packages` rule runs before the compose rule, so the
 * activity's first load already sees every package and the blocked Maps rule. The @Before step
 * then waits for a row to appear. The small helpers wrap text lookups in the semantics tree, and
 * each test asserts visible labels or reads saved rule flags back.
 */
package com.pelvono.firewall.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Firewall tab as MainActivity shows it, over five installed packages: Mail and Maps (Maps
 * blocked), two Sync packages on one UID, and a system service. The tall screen keeps every row
 * composed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FirewallScreenTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Order 0 makes this the outer rule, so its before() runs before order 1 creates MainActivity;
     * with the orders swapped the activity would load an empty package list.
     */
    @get:Rule(order = 0)
    val packages = object : ExternalResource() {
        override fun before() {
            install("com.example.mail", "Mail App", 10101)
            install("com.example.maps", "Maps App", 10102)
            install("com.example.sync", "Sync One", 10103)
            // Same uid as Sync One, so these two are the pair the shared-UID chip shows.
            install("com.example.syncplus", "Sync Two", 10103)
            // Uid 1000 with FLAG_SYSTEM is the one row hidden until the system-apps toggle is
            // switched on.
            install("com.example.service", "System Service", 1000, ApplicationInfo.FLAG_SYSTEM)
            // Maps starts blocked so the blocked chip has exactly one of the listed apps to show;
            // this write goes through its own RuleStore instance, and `rules` below reads it back.
            RuleStore(app).setAllowed("com.example.maps", false)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val rules = RuleStore(app)

    /**
     * The label is set through nonLocalizedLabel, so each row can show these exact strings without
     * a string resource.
     */
    private fun install(pkg: String, label: String, uid: Int, flags: Int = 0) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                this.uid = uid
                this.flags = flags
                nonLocalizedLabel = label
            }
        })
    }

    private fun text(id: Int) = app.getString(id)
    /**
     * This counts matches instead of asserting, so it returns false rather than failing when the
     * label is absent, and tests can assert absence with it.
     */
    private fun shown(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()
    private fun search(query: String) = compose.onNodeWithText(text(R.string.search)).performTextInput(query)
    private fun click(label: String) = compose.onNodeWithText(label).performClick()
    /** A filter chip; the allowed and blocked chips add their count to the label. */
    private fun chip(label: String, counted: Boolean = false) = compose.onNode(
        hasText(if (counted) "$label (" else label, substring = counted) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
    ).performClick()

    /** The list loads off the main thread. */
    @Before
    fun waitForTheList() = compose.waitUntil(5_000) { shown("Mail App") }

    @Test
    fun listsTheInstalledApps() {
        // The package name is passed as the assertion message, so a failure names the missing app;
        // System Service is left out because it is hidden by default.
        listOf("Mail App", "Maps App", "Sync One", "Sync Two").forEach { assertEquals(it, true, shown(it)) }
    }

    @Test
    fun searchKeepsOnlyMatchingApps() {
        // The lowercase query still has to match "Maps App".
        search("maps")
        assertEquals(true, shown("Maps App"))
        assertEquals(false, shown("Mail App"))
    }

    @Test
    fun filterChipsShowAllowedBlockedAndSharedUidApps() {
        // With counted set, the matcher looks for the label followed by " (", because these chips
        // append their count.
        chip(text(R.string.status_blocked), counted = true)
        assertEquals(listOf(false, true), listOf(shown("Mail App"), shown("Maps App")))
        chip(text(R.string.status_allowed), counted = true)
        assertEquals(listOf(true, false), listOf(shown("Mail App"), shown("Maps App")))
        // Only Sync One and Sync Two share uid 10103, so Mail drops out and both Sync rows stay.
        chip(text(R.string.filter_shared_uid))
        assertEquals(listOf(false, true, true), listOf(shown("Mail App"), shown("Sync One"), shown("Sync Two")))
        chip(text(R.string.filter_all))
        assertEquals(listOf(true, true), listOf(shown("Mail App"), shown("Maps App")))
    }

    @Test
    fun systemToggleShowsSystemApps() {
        assertEquals(false, shown("System Service"))
        // The toggle is found as the toggleable node next to the system-apps label.
        compose.onNode(isToggleable() and hasAnySibling(hasText(text(R.string.system_apps)))).performClick()
        assertEquals(true, shown("System Service"))
    }

    @Test
    fun masterSwitchAndChannelChipsAreSaved() {
        // Narrowing the list to Mail leaves one row's chips, so each onNode below finds exactly
        // one match.
        search("Mail")
        // This excludes a tab carrying the same text as a channel chip, which would otherwise make
        // the match ambiguous.
        val notTab = !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        listOf(R.string.channel_wifi, R.string.channel_mobile, R.string.channel_dns).forEach {
            compose.onNode(hasText(text(it)) and notTab).performClick()
        }
        // The master switch is the toggleable node inside the Mail row.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Mail App"))).performClick()
        // This lets the saves finish before the store is read.
        compose.waitForIdle()
        val saved = listOf(rules::isAllowed, rules::isWifiAllowed, rules::isMobileAllowed, rules::isDnsAllowed)
        // One tap on each control is expected to leave all four flags false.
        assertEquals(listOf(false, false, false, false), saved.map { it("com.example.mail") })
    }

    @Test
    fun blockVisibleBlocksOnlyTheListedApps() {
        // "App" matches Mail App and Maps App but neither Sync row, so only Mail changes (Maps was
        // already blocked) and com.example.sync stays allowed.
        search("App")
        click(text(R.string.block_visible))
        compose.waitForIdle()
        val allowed = listOf("com.example.mail", "com.example.maps", "com.example.sync").map(rules::isAllowed)
        assertEquals(listOf(false, false, true), allowed)
    }

    @Test
    fun appSheetListsThatAppsRecentConnections() {
        // The sheet is open before the entries are logged: it follows the monitor's updates.
        click("Mail App")
        compose.waitForIdle()
        val monitor = ConnectionMonitorStore(app)
        monitor.append(entry("com.example.mail", 10101, "mail.example.com"))
        monitor.append(entry("com.example.maps", 10102, "maps.example.com"))
        // Rows read "domain (ip:port)", built from the entry fields.
        compose.waitUntil(5_000) { shown("mail.example.com (203.0.113.5:443)") }
        compose.onNodeWithText(text(R.string.recent_app_connections)).assertExists()
        // The Maps entry has another package, so the Mail sheet must leave it out.
        assertEquals(false, shown("maps.example.com (203.0.113.5:443)"))
        click(text(R.string.close))
        assertEquals(false, shown(text(R.string.recent_app_connections)))
    }

    /**
     * Protocol, address, port and result are fixed, so the rows differ only by package, uid and
     * domain.
     */
    private fun entry(pkg: String, uid: Int, domain: String) = ConnectionMonitorStore.Entry(
        packageName = pkg, uid = uid, protocol = "TCP", destinationIp = "203.0.113.5",
        destinationPort = 443, domain = domain, result = "BLOCKED",
    )

    @Test
    fun modeCardShowsTheVpnIsOffAndOpensTheEngineTab() {
        // No VPN runs in the test, so the mode card shows the inactive hint.
        compose.onNodeWithText(text(R.string.vpn_inactive_hint)).assertExists()
        click(text(R.string.mode_full_tunnel))
        compose.onNodeWithText(text(R.string.engine_rules_title)).assertExists()
    }
}
