/*
 * Composes EngineRulesScreen alone inside MainActivity and counts its two callbacks: reloads for
 * onRulesChanged and restarts for onRestartVpnIfActive. Each test drives one section through taps,
 * typing, switches, or the file picker answered through Robolectric's activity shadow. It then
 * checks the stores and both counts, which show which actions only reload rules and which also
 * restart the tunnel. Store getters build a fresh store on each read so they see what the screen
 * wrote. Switch indexes follow on-screen order: the kill switch first, start-on-boot second, then
 * the switches of an opened section's list.
 */
package com.pelvono.firewall.ui

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleProfileStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.BlocklistSyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.TimeUnit

/** The Engine tab, composed as MainScreen calls it, with its reload and restart callbacks counted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class EngineRulesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    /**
     * A getter, so each read builds a RuleStore over the current saved values.
     */
    private val rules get() = RuleStore(activity)
    private val blocklists get() = BlocklistSubscriptionStore(activity)
    private var reloads = 0
    private var restarts = 0

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    /**
     * With substring set, a caller can match only the fixed part of a formatted message.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to ten seconds for text that appears after background work such as a save, a sync
     * or a file read.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shows(text, substring) }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun tap(id: Int) = tap(str(id))

    private fun type(label: Int, text: String) {
        // Does not wait for idle itself; the tap that follows does.
        compose.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo().performTextReplacement(text)
    }

    /**
     * All switches in screen order. Index 0 is the kill switch and index 1 is start-on-boot, as
     * the tests that toggle them show.
     */
    private fun switches() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))

    private fun toggle(index: Int) {
        // Scrolls first, because the switch may lie below the visible part of the list.
        switches()[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Shows the Engine tab and opens the section titled [section]. */
    private fun showEngine(section: Int? = null) {
        activity.setContent {
            // The lambdas only count calls, so a test can tell a rules reload from a tunnel
            // restart.
            FlightBlockerTheme { EngineRulesScreen(onRulesChanged = { reloads++ }, onRestartVpnIfActive = { restarts++ }) }
        }
        compose.waitForIdle()
        // A section's controls are tapped only after its title is tapped to open it.
        section?.let { tap(it) }
    }

    /** Answers the system file picker the last tap opened with [file]; returns the picker's intent. */
    private fun pick(file: File): Intent {
        // Takes the last activity started for a result as the picker. It answers with an OK result
        // whose data is the file's Uri.
        val picked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
        return picked.intent
    }

    @Test
    fun modeChipsSaveTheModeAndRestartOnlyOnAChange() {
        showEngine()
        tap(R.string.mode_dns_only)
        // The first tap changes the default full-tunnel mode and restarts. The second taps the
        // mode already chosen and does not restart, so the count stays 1.
        tap(R.string.mode_dns_only)
        assertFalse(rules.isFullTunnelEnabled())
        assertEquals(1, restarts)
        // Switching back is a change, so the count reaches 2.
        tap(R.string.mode_full_tunnel)
        assertTrue(rules.isFullTunnelEnabled())
        assertEquals(2, restarts)
    }

    @Test
    fun killSwitchReloadsRulesAndStartOnBootIsSaved() {
        showEngine()
        toggle(0)
        assertTrue(rules.isKillSwitchEnabled())
        // The kill switch reloads the rules without restarting.
        assertEquals(1, reloads)
        toggle(1)
        assertTrue(rules.isAutoStartOnBoot())
        // Start-on-boot is only saved, so reloads stays at 1.
        assertEquals(1, reloads)
    }

    @Test
    fun mtuOutsideItsRangeIsRefusedAndAValidOneRestarts() {
        showEngine()
        listOf("575", "9001").forEach {
            type(R.string.tunnel_mtu_label, it)
            tap(R.string.apply_mtu)
            // Each out-of-range value puts the field in an error state. The MTU stays at its
            // default of 1500 and nothing restarts.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertExists()
        }
        assertEquals(1500, rules.tunnelMtu())
        assertEquals(0, restarts)
        type(R.string.tunnel_mtu_label, "1400")
        tap(R.string.apply_mtu)
        assertEquals(1400, rules.tunnelMtu())
        // A valid MTU is saved and restarts the tunnel once.
        assertEquals(1, restarts)
    }

    @Test
    fun profilesSaveApplyAndDelete() {
        showEngine(R.string.profiles_title)
        type(R.string.profile_name_label, "Home")
        tap(R.string.save_profile)
        waitFor(str(R.string.profile_saved, "Home"))
        // The kill switch is turned on after the profile was saved, so applying the profile must
        // turn it back off.
        toggle(0)
        assertTrue(rules.isKillSwitchEnabled())
        tap(R.string.apply_profile)
        waitFor(str(R.string.profile_applied, "Home"))
        assertFalse(rules.isKillSwitchEnabled())
        switches()[0].assertIsOff()
        // The kill switch toggle gave one reload, and applying the profile gave one reload and one
        // restart.
        assertEquals(listOf(2, 1), listOf(reloads, restarts))
        compose.onNodeWithContentDescription(str(R.string.delete_profile)).performClick()
        waitFor(str(R.string.no_profiles))
        assertTrue(RuleProfileStore(activity).list().isEmpty())
    }

    @Test
    fun domainRulesAddToggleAndDeleteEachReloadRules() {
        showEngine(R.string.domain_rules_title)
        type(R.string.domain_pattern_label, "ads.example")
        tap(R.string.add_domain_rule)
        waitFor("ads.example")
        val store = DomainRuleStore(activity)
        fun added() = store.list().filter { it.pattern == "ads.example" }
        // A new domain rule defaults to BLOCK.
        assertEquals(DomainRuleStore.Action.BLOCK, added().single().action)
        // The new rule is listed first, below the kill switch and start-on-boot switches.
        toggle(2)
        // waitUntil is needed because the store write finishes after the click returns.
        compose.waitUntil(5_000) { !added().single().enabled }
        compose.onAllNodesWithContentDescription(str(R.string.delete_rule))[0].performClick()
        compose.waitUntil(5_000) { !shows("ads.example") }
        assertTrue(added().isEmpty())
        // Adding, toggling and deleting each reloaded once.
        assertEquals(3, reloads)
    }

    @Test
    fun networkRulesRefuseAnInvalidTargetThenAddToggleAndDelete() {
        showEngine(R.string.net_rules_title)
        val store = NetworkFilterRuleStore(activity)
        type(R.string.net_target_label, "10.0.0.999")
        tap(R.string.add_net_rule)
        // 999 is not a valid octet, so the target is refused with a message and nothing is stored.
        waitFor(str(R.string.net_target_invalid))
        assertTrue(store.list().isEmpty())
        type(R.string.net_target_label, "10.0.0.0/8")
        // Selects TCP before adding. The action defaults to BLOCK, as the next check shows.
        tap("TCP")
        tap(R.string.add_net_rule)
        waitFor("10.0.0.0/8")
        val rule = store.list().single()
        assertEquals(listOf("10.0.0.0/8", "TCP", "BLOCK"), listOf(rule.target, rule.protocol.name, rule.action.name))
        toggle(2)
        compose.waitUntil(5_000) { !store.list().single().enabled }
        compose.onNodeWithContentDescription(str(R.string.delete_rule)).performClick()
        waitFor(str(R.string.no_net_rules))
        // Adding, toggling and deleting again each reloaded once.
        assertEquals(3, reloads)
    }

    @Test
    fun syncNowShowsTheSyncStatus() {
        // Waits until no earlier sync is running, so the tap below starts its own sync and
        // produces its own result message.
        compose.waitUntil(10_000) { !BlocklistSyncManager.isSyncing.value }
        showEngine(R.string.blocklists_title)
        tap(R.string.blocklist_sync_now)
        // With nothing to download, the done message is formatted with counts of 0 and 0.
        waitFor(activity.resources.getQuantityString(R.plurals.blocklist_sync_done, 0, 0, 0))
    }

    @Test
    fun importsALocalListFile() {
        // One plain name and one hosts line, both accepted by the parser.
        val file = File(activity.cacheDir, "hosts.txt").apply { writeText("ads.example\n0.0.0.0 tracker.example\n") }
        showEngine(R.string.blocklists_title)
        tap(R.string.import_blocklist_file)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file).action)
        // Both lines became entries, as the imported message and the entryCount of 2 show.
        waitFor(activity.resources.getQuantityString(R.plurals.blocklist_imported, 2, 2))
        // An imported file is kept as a subscription whose URL starts with LOCAL_URL_PREFIX.
        val local = blocklists.list().single { it.url.startsWith(BlocklistSubscriptionStore.LOCAL_URL_PREFIX) }
        assertEquals(2, local.entryCount)
        // Importing reloads rules once and does not restart.
        assertEquals(1, reloads)
    }

    @Test
    fun automaticSyncChipsScheduleTheJob() {
        val scheduler = activity.getSystemService(JobScheduler::class.java)!!
        showEngine(R.string.blocklists_title)
        // Each pair is a chip and the job interval in hours expected after tapping it, with null
        // for manual. Manual stores 0 hours and leaves no pending job.
        listOf(R.string.blocklist_sync_weekly to 168L, R.string.blocklist_sync_manual to null, R.string.blocklist_sync_daily to 24L)
            .forEach { (chip, hours) ->
                tap(chip)
                assertEquals(hours?.toInt() ?: 0, blocklists.autoSyncHours())
                // Every pending job's interval is converted from milliseconds to hours, giving 168
                // for weekly and 24 for daily.
                assertEquals(listOfNotNull(hours), scheduler.allPendingJobs.map { TimeUnit.MILLISECONDS.toHours(it.intervalMillis) })
            }
    }

    @Test
    fun subscriptionSwitchTogglesTheListAndSyncsANewlyEnabledRemoteOne() {
        compose.waitUntil(10_000) { !BlocklistSyncManager.isSyncing.value }
        // Nothing listens on port 1, so the first download of this list fails at once.
        val sub = blocklists.addCustom("Unreachable", "https://127.0.0.1:1/hosts.txt")!!
        showEngine(R.string.blocklists_title)
        // Index 2 is taken as this list's switch. The wait below confirms it through the stored
        // enabled flag.
        toggle(2)
        compose.waitUntil(5_000) { blocklists.list().none { it.id == sub.id && it.enabled } }
        toggle(2)
        // Turning the remote list back on starts a sync of it. Its expected message carries 0 and
        // 1, where the idle sync above carried 0 and 0, so the 1 comes from the failed download.
        waitFor(activity.resources.getQuantityString(R.plurals.blocklist_sync_done, 0, 0, 1))
        assertTrue(blocklists.list().single { it.id == sub.id }.enabled)
        // Each toggle reloaded once, and the failed sync added no reload.
        assertEquals(2, reloads)
    }

    @Test
    fun deletesACustomList() {
        val sub = blocklists.addCustom("Mine", "local://1")!!
        showEngine(R.string.blocklists_title)
        // A custom list's delete control is labelled with this symbol.
        tap("✕")
        compose.waitUntil(5_000) { blocklists.list().none { it.id == sub.id } }
        compose.waitUntil(5_000) { !shows("Mine") }
        // Deleting reloads once.
        assertEquals(1, reloads)
    }

    @Test
    fun addsACustomHttpsListAndRefusesAnotherUrl() {
        showEngine(R.string.blocklists_title)
        val before = blocklists.list().size
        type(R.string.blocklist_name_label, "My list")
        type(R.string.blocklist_url_label, "http://lists.example/hosts.txt")
        tap(R.string.add_blocklist)
        // An http URL is refused with a message and no list is added.
        waitFor(str(R.string.blocklist_url_invalid))
        assertEquals(before, blocklists.list().size)
        type(R.string.blocklist_url_label, "https://127.0.0.1:1/hosts.txt")
        tap(R.string.add_blocklist)
        waitFor("https://127.0.0.1:1/hosts.txt")
        // A newly added custom list comes first in the store's list.
        assertEquals("My list", blocklists.list().first().name)
        // Waits until no sync is running before the test ends.
        compose.waitUntil(10_000) { !BlocklistSyncManager.isSyncing.value }
    }

    @Test
    fun backupExportsAndImportsThroughTheFilePicker() {
        val domains = DomainRuleStore(activity)
        domains.add("ads.example", DomainRuleStore.Action.BLOCK)
        rules.setKillSwitchEnabled(true)
        val file = File(activity.cacheDir, "backup.json")
        showEngine(R.string.backup_title)
        tap(R.string.backup_export)
        val export = pick(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.action)
        // The create-document intent suggests this file name.
        assertEquals("pelvono-firewall-backup.json", export.getStringExtra(Intent.EXTRA_TITLE))
        waitFor(str(R.string.backup_exported))
        // The exported file contains the domain rule added before the export.
        assertTrue(file.readText().contains("ads.example"))

        domains.replaceAll(emptyList())
        // Turns the kill switch off through the screen, so the import has something to turn back
        // on.
        toggle(0)
        switches()[0].assertIsOff()
        tap(R.string.backup_import)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file).action)
        // Only the text before the count is matched, because the count depends on how many items
        // the backup held.
        waitFor(activity.resources.getQuantityString(R.plurals.backup_imported, 2, 2).substringBefore("2"), substring = true)
        assertTrue(domains.list().any { it.pattern == "ads.example" })
        assertTrue(rules.isKillSwitchEnabled())
        switches()[0].assertIsOn()
        // The import reloads and restarts once. The kill switch toggle above accounts for the
        // other reload.
        assertEquals(listOf(2, 1), listOf(reloads, restarts))
    }

    @Test
    fun unreadableBackupIsShownAsFailed() {
        val file = File(activity.cacheDir, "broken.json").apply { writeText("not json") }
        showEngine(R.string.backup_title)
        tap(R.string.backup_import)
        pick(file)
        // Only the fixed part of the failure message is matched, because the error detail varies.
        // A failed import reloads nothing.
        waitFor(str(R.string.backup_failed, ""), substring = true)
        assertEquals(0, reloads)
    }

    @Test
    fun resetRulesAsksForConfirmation() {
        rules.setKillSwitchEnabled(true)
        rules.setTunnelMtu(1400)
        showEngine()
        tap(R.string.reset_rules)
        waitFor(str(R.string.reset_rules_confirm))
        // Cancelling leaves the rules as they were.
        compose.onNodeWithText(str(R.string.cancel)).performClick()
        compose.waitForIdle()
        assertTrue(rules.isKillSwitchEnabled())
        tap(R.string.reset_rules)
        compose.onNodeWithText(str(R.string.confirm)).performClick()
        compose.waitForIdle()
        assertFalse(rules.isKillSwitchEnabled())
        // Confirming restores the 1500 MTU and turns the kill switch off, and the screen's switch
        // and MTU field show the new values.
        assertEquals(1500, rules.tunnelMtu())
        switches()[0].assertIsOff()
        assertTrue(shows("1500"))
        // The reset gave one reload and one restart.
        assertEquals(listOf(1, 1), listOf(reloads, restarts))
    }

    @Test
    fun aboutSectionShowsTheVersionAndOpensTheSourceLink() {
        showEngine()
        // The version argument is empty here, so only the fixed words of the label are matched.
        waitFor(str(R.string.about_version, "").trim(), substring = true)
        tap(R.string.about_source)
        // The source link opens a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
