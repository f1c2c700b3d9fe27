/*
 * Tests the Monitor tab against entries written straight into ConnectionMonitorStore. One test
 * reaches the tab through MainActivity. The others call showMonitor, which replaces the activity's
 * content with MonitorScreen alone and counts its onRulesChanged calls in `reloads`. Each test
 * starts from a cleared store, logs entries with `log`, and waits for the "domain (ip:443)" text
 * that `target` builds. It then taps and checks the screen, the bytes written by an export, or the
 * domain, IP and app rule stores. Exports answer the system file picker through Robolectric
 * shadows, with an output stream registered for the returned URI.
 */
package com.pelvono.firewall.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

/** The Monitor tab, fed through ConnectionMonitorStore as the VPN service feeds it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MonitorScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is read on demand because the activity exists only once the compose rule has started
     * it, which is after the test class is constructed.
     */
    private val activity get() = compose.activity
    private lateinit var store: ConnectionMonitorStore
    /**
     * Each sheet action in the tests below is expected to add exactly one.
     */
    private var reloads = 0

    @Before
    fun setUp() {
        // The store is created here rather than as a field because it needs the launched activity.
        store = ConnectionMonitorStore(activity)
        // The store's database helper is shared by the whole process: start each test empty.
        store.clear()
    }

    /**
     * This returns append's id, which updateTraffic takes; uid, port 443 and network type "Wi-Fi"
     * are fixed, and the CSV test expects that network type in its row.
     */
    private fun log(domain: String, result: String, ip: String = "10.0.0.1", pkg: String = "com.example.app"): String =
        store.append(
            ConnectionMonitorStore.Entry(
                packageName = pkg, uid = 10123, protocol = "TCP", destinationIp = ip,
                destinationPort = 443, domain = domain, networkType = "Wi-Fi", result = result,
            )
        )

    private fun target(domain: String, ip: String = "10.0.0.1") = "$domain ($ip:443)"

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waiting is needed because the screen updates asynchronously after store writes.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { shows(text) }

    /** The Monitor tab on its own, its rules reloads counted. */
    private fun showMonitor() {
        // Showing MonitorScreen without MainActivity's tabs lets the test observe onRulesChanged
        // through the counter.
        activity.setContent { FlightBlockerTheme { MonitorScreen(onRulesChanged = { reloads++ }) } }
        compose.waitForIdle()
    }

    @Test
    fun monitorTabListsLoggedConnectionsAndFollowsStoreUpdates() {
        log("first.example", "ALLOWED")
        // Matching on the Tab role picks the tab itself and not other text with the same label.
        compose.onNode(hasText(str(R.string.monitor_tab)) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitFor(target("first.example"))
        // This entry is logged after the screen is open, so it only shows if the screen follows
        // store updates.
        log("second.example", "BLOCKED")
        waitFor(target("second.example"))
        // Clearing must both show the empty message and remove the earlier row.
        store.clear()
        waitFor(str(R.string.monitor_empty))
        assertFalse(shows(target("first.example")))
    }

    @Test
    fun kpiRowsCountTotalAllowedBlockedAndSumTraffic() {
        // RESOLVED counts as allowed; ERROR and UNATTRIBUTED only in the total.
        val id = log("a.example", "ALLOWED")
        // 1500 + 548 = 2048 bytes, which the screen shows as "2.0 KB".
        store.updateTraffic(id, 1500, 548)
        // Five entries in all: the total is 5, allowed is ALLOWED plus RESOLVED = 2, and blocked
        // is 1.
        listOf("RESOLVED", "BLOCKED", "ERROR", "UNATTRIBUTED").forEachIndexed { i, r -> log("k$i.example", r) }
        showMonitor()
        waitFor("2.0 KB")
        listOf("5", "2", "1").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun searchMatchesDomainIpOrPackage() {
        log("alpha.example", "ALLOWED", ip = "10.0.0.1", pkg = "org.one")
        log("beta.example", "ALLOWED", ip = "10.0.0.2", pkg = "org.two")
        showMonitor()
        waitFor(target("alpha.example"))
        // The uppercase query must match package "org.two"; onNode requires exactly one text-input
        // node, which here is the search field.
        compose.onNode(hasSetTextAction()).performTextInput("ORG.TWO")
        compose.waitForIdle()
        assertFalse(shows(target("alpha.example")))
        assertTrue(shows(target("beta.example", "10.0.0.2")))
    }

    @Test
    fun filterChipsShowOnlyTheirResults() {
        val results = listOf("ALLOWED", "RESOLVED", "BLOCKED", "ERROR", "UNATTRIBUTED")
        // Each domain is the lowercased result, e.g. "blocked.example", so visibility maps back to
        // a result.
        results.forEach { log("${it.lowercase()}.example", it) }
        showMonitor()
        waitFor(target("allowed.example"))
        // Maps each chip label to the set of results it should leave visible.
        val chips = mapOf(
            R.string.status_allowed to setOf("ALLOWED", "RESOLVED"),
            R.string.status_blocked to setOf("BLOCKED"),
            R.string.status_error to setOf("ERROR"),
            R.string.status_unattributed to setOf("UNATTRIBUTED"),
            R.string.filter_all to results.toSet(),
        )
        // Chips are tapped in map order, each replacing the previous filter, and All comes last to
        // check that every row returns.
        chips.forEach { (label, expected) ->
            compose.onNode(hasText(str(label)) and isSelectable()).performClick()
            compose.waitForIdle()
            results.forEach { r ->
                assertEquals("${str(label)} shows $r", r in expected, shows(target("${r.lowercase()}.example")))
            }
        }
    }

    /** Taps the export button, answers the system file picker with a document writing to [out]. */
    private fun exportThroughPicker(button: String, out: OutputStream): Intent {
        val uri = Uri.parse("content://com.example.documents/document/1")
        // Writes the app opens for this URI land in `out`.
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        log("export.example", "BLOCKED")
        showMonitor()
        waitFor(target("export.example"))
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        // The export tap launches the picker for a result; receiveResult answers it with RESULT_OK
        // and the URI, as if the user had picked a file.
        val picked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picker intent is returned so tests can check its action, MIME type and suggested
        // title.
        return picked.intent
    }

    @Test
    fun exportsCsvToThePickedFile() {
        val out = ByteArrayOutputStream()
        val intent = exportThroughPicker("CSV", out)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertEquals("text/csv", intent.type)
        waitFor(str(R.string.monitor_exported))
        val lines = out.toString("UTF-8").lines()
        assertTrue(lines[0].startsWith("id,timestamp_ms,"))
        // Domain, network type and result appear as consecutive CSV columns.
        assertTrue(lines[1].contains(",export.example,Wi-Fi,BLOCKED,"))
    }

    @Test
    fun exportsJsonToThePickedFile() {
        val out = ByteArrayOutputStream()
        val intent = exportThroughPicker("JSON", out)
        assertEquals("application/json", intent.type)
        assertEquals("pelvono-firewall-connections.json", intent.getStringExtra(Intent.EXTRA_TITLE))
        waitFor(str(R.string.monitor_exported))
        val json = JSONObject(out.toString("UTF-8"))
        // The store was cleared in setUp and exportThroughPicker logs one entry, so the count is
        // 1.
        assertEquals(1, json.getInt("count"))
        assertEquals("export.example", json.getJSONArray("flows").getJSONObject(0).getString("domain"))
    }

    @Test
    fun failedExportWriteIsShownAsFailed() {
        exportThroughPicker("CSV", object : OutputStream() {
            // Every byte write fails, and the exception message has to appear in the failure text.
            override fun write(b: Int) = throw IOException("disk full")
        })
        waitFor(str(R.string.monitor_export_failed, "disk full"))
        // A failed write must not also report success.
        assertFalse(shows(str(R.string.monitor_exported)))
    }

    @Test
    fun clearButtonEmptiesTheLog() {
        log("gone.example", "ALLOWED")
        showMonitor()
        waitFor(target("gone.example"))
        // The clear button has no text, so it is found by its content description.
        compose.onNodeWithContentDescription(str(R.string.clear_logs)).performClick()
        waitFor(str(R.string.monitor_empty))
        // The store itself must be empty, not just the list on screen.
        assertTrue(store.recent().isEmpty())
    }

    /** Opens the entry's sheet and taps the action labelled "[action]: [subject]". */
    private fun tapSheetAction(domain: String, ip: String, action: Int, subject: String) {
        compose.onNodeWithText(target(domain, ip)).performClick()
        compose.waitForIdle()
        // The sheet labels actions as the action string, a colon, then the subject.
        compose.onNodeWithText("${str(action)}: $subject").performClick()
        compose.waitForIdle()
    }

    @Test
    fun sheetBlocksTheAppAndReloadsRules() {
        log("app.example", "ALLOWED", pkg = "com.example.chatty")
        showMonitor()
        waitFor(target("app.example"))
        tapSheetAction("app.example", "10.0.0.1", R.string.block_app_action, "com.example.chatty")
        assertFalse(RuleStore(activity).isAllowed("com.example.chatty"))
        // One reload for the single rule change.
        assertEquals(1, reloads)
    }

    @Test
    fun sheetAllowsABlockedDomainAndBlocksAnAllowedOne() {
        log("ads.example", "BLOCKED", ip = "10.0.0.1")
        log("news.example", "ALLOWED", ip = "10.0.0.2")
        showMonitor()
        waitFor(target("news.example", "10.0.0.2"))
        // The blocked entry offers allow and the allowed entry offers block, each keyed to the
        // domain.
        tapSheetAction("ads.example", "10.0.0.1", R.string.allow_domain_action, "ads.example")
        tapSheetAction("news.example", "10.0.0.2", R.string.block_domain_action, "news.example")
        // Keyed by pattern so each domain's saved action can be read directly.
        val rules = DomainRuleStore(activity).list().associate { it.pattern to it.action }
        assertEquals(DomainRuleStore.Action.ALLOW, rules["ads.example"])
        assertEquals(DomainRuleStore.Action.BLOCK, rules["news.example"])
        assertEquals(2, reloads)
    }

    @Test
    fun sheetAllowsABlockedIpAndBlocksAnAllowedOne() {
        log("cdn.example", "BLOCKED", ip = "203.0.113.7")
        // An ERROR entry is expected to offer blocking its IP, as an allowed one does.
        log("api.example", "ERROR", ip = "198.51.100.9")
        showMonitor()
        waitFor(target("api.example", "198.51.100.9"))
        tapSheetAction("cdn.example", "203.0.113.7", R.string.allow_ip_action, "203.0.113.7")
        tapSheetAction("api.example", "198.51.100.9", R.string.block_ip_action, "198.51.100.9")
        val rules = NetworkFilterRuleStore(activity).list()
        // IP rules made from the sheet carry protocol ANY.
        assertEquals(
            setOf(
                Triple("203.0.113.7", NetworkFilterRuleStore.Protocol.ANY, NetworkFilterRuleStore.Action.ALLOW),
                Triple("198.51.100.9", NetworkFilterRuleStore.Protocol.ANY, NetworkFilterRuleStore.Action.BLOCK),
            ),
            rules.map { Triple(it.target, it.protocol, it.action) }.toSet(),
        )
        assertEquals(2, reloads)
    }
}
