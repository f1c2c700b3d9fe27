/*
 * Opens the Stats tab of MainActivity and checks its DNS figures, per-app network usage and
 * per-uid destination lists against data the tests write. DNS answers go in through
 * DnsConnectionLogStore and flows through ConnectionMonitorStore. Network usage comes from
 * ShadowUsageSummary.buckets, keyed by connectivity type, and usage access is set through the
 * shadow AppOpsManager. openStats selects the fourth tab by index, and waitFor polls for up to ten
 * seconds because the tab shows a loading message while it fetches. One test holds the usage query
 * on latches to check that a refresh during a load hides the first load's outcome.
 */
package com.pelvono.firewall.ui

import android.app.AppOpsManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.stubs.ShadowUsageSummary
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.DnsConnectionLogStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Stats tab as a user opens it in MainActivity, over data recorded the way the tunnel records
 * it (DnsConnectionLogStore for DNS answers, ConnectionMonitorStore for flows). The tall screen
 * lets the whole list compose at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class StatsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Flows left by other tests in the process would otherwise show up in destination lists
        // and totals.
        ConnectionMonitorStore(app).clear()
    }

    private fun s(id: Int) = app.getString(id)

    private fun openStats() {
        // Index 3 is the fourth tab, so this depends on the order of MainActivity's tabs.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[3].performClick()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Uid and domain are fixed, so only package, protocol, result and byte counts vary between
     * entries.
     */
    private fun dns(pkg: String, protocol: String, result: String, sent: Int, received: Int) =
        DnsConnectionLogStore(app).append(
            DnsConnectionLogStore.Entry(packageName = pkg, uid = 10001, domain = "a.example", protocol = protocol, result = result, bytesSent = sent, bytesReceived = received),
        )

    /**
     * Sets the usage-stats op for this app's own uid and package, which is what the screen's
     * access check reads.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /** Usage access granted, com.example.maps installed as uid 10123, and its Wi-Fi and mobile usage. */
    private fun usageOfMaps(vararg byType: Pair<Int, Triple<Int, Long, Long>>) {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.example.maps"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps"; uid = 10123 }
            },
        )
        // Each Triple is uid, received bytes, sent bytes, as the sums in the usage test show; the
        // entries are split by their connectivity type.
        ShadowUsageSummary.buckets[ConnectivityManager.TYPE_WIFI] = byType.filter { it.first == ConnectivityManager.TYPE_WIFI }.map { it.second }
        ShadowUsageSummary.buckets[ConnectivityManager.TYPE_MOBILE] = byType.filter { it.first == ConnectivityManager.TYPE_MOBILE }.map { it.second }
    }

    @Test
    fun showsDnsStatisticsComputedFromWhatTheTunnelRecorded() {
        // Sent is 40 + 40 + 50 = 130 B, received is 60 B, and the total is 190 B; there are 3
        // queries, 1 resolved, 1 blocked and 1 error.
        dns("com.example.one", "IPv4 UDP/53", "RESOLVED", 40, 60)
        dns("com.example.one", "IPv4 UDP/53", "BLOCKED", 40, 0)
        dns("com.example.two", "TCP/53", "ERROR", 50, 0)
        openStats()

        // The first check waits because the stats load asynchronously; the rest can assert at
        // once.
        waitFor("${s(R.string.stats_sent)}: 130 B")
        compose.onNodeWithText("${s(R.string.stats_received)}: 60 B").assertExists()
        compose.onNodeWithText("${s(R.string.stats_total)}: 190 B").assertExists()
        compose.onNodeWithText("${s(R.string.stats_errors)}: 1").assertExists()
        for ((label, value) in listOf(R.string.stats_queries to "3", R.string.stats_resolved to "1", R.string.stats_blocked to "1")) {
            compose.onNode(hasText(value) and hasAnySibling(hasText(s(label)))).assertExists()
        }
        // By app: queries · resolved · blocked · errors, then the app's DNS bytes.
        val (resolved, blocked, errors) = listOf(R.string.stats_resolved, R.string.stats_blocked, R.string.stats_errors)
            .map { s(it).lowercase(Locale.getDefault()) }
        // com.example.one has 2 queries and 40 + 60 + 40 = 140 B; com.example.two has 1 query and
        // 50 B.
        compose.onNode(hasText("2 · 1 $resolved · 1 $blocked · 0 $errors") and hasAnySibling(hasText("140 B"))).assertExists()
        compose.onNode(hasText("1 · 0 $resolved · 0 $blocked · 1 $errors") and hasAnySibling(hasText("50 B"))).assertExists()
        // By protocol and by day.
        compose.onNode(hasText("2") and hasAnySibling(hasText("IPv4 UDP/53"))).assertExists()
        compose.onNode(hasText("1") and hasAnySibling(hasText("TCP/53"))).assertExists()
        // All entries were logged now, so the only day row is today's, formatted yyyy-MM-dd.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        compose.onNode(hasText("3 · 1 $blocked") and hasAnySibling(hasText(today))).assertExists()
    }

    @Test
    fun refreshShowsWhatWasRecordedAfterTheTabOpened() {
        openStats()
        // Waiting for the empty totals first means the 40 B below can only appear through the
        // refresh.
        waitFor("${s(R.string.stats_sent)}: 0 B")
        dns("com.example.one", "IPv4 UDP/53", "RESOLVED", 40, 60)

        compose.onNodeWithText(s(R.string.refresh_logs)).performClick()
        waitFor("${s(R.string.stats_sent)}: 40 B")
    }

    @Test
    fun showsThirtyDaysOfNetworkUsageByAppSummedOverWifiAndMobile() {
        usageOfMaps(
            ConnectivityManager.TYPE_WIFI to Triple(10123, 2048L, 1024L),
            ConnectivityManager.TYPE_MOBILE to Triple(10123, 1024L, 0L),
            // A negative uid is an aggregate row, not an app.
            ConnectivityManager.TYPE_WIFI to Triple(-4, 9999L, 9999L),
        )
        openStats()

        waitFor("com.example.maps")
        // 2048 + 1024 + 1024 + 0 = 4096 B, shown as 4.0 KB; including the uid -4 row would raise
        // it.
        compose.onNode(hasText("4.0 KB") and hasAnySibling(hasText("com.example.maps"))).assertExists()
        // Received is 2048 + 1024 = 3.0 KB and sent is 1024 + 0 = 1.0 KB.
        compose.onAllNodesWithText("${s(R.string.stats_received)}: 3.0 KB · ${s(R.string.stats_sent)}: 1.0 KB")
            .assertCountEquals(2) // the section's total and the app's row
    }

    @Test
    fun appRowExpandsToTheDestinationsOfItsUid() {
        usageOfMaps(ConnectivityManager.TYPE_WIFI to Triple(10123, 2048L, 1024L))
        val monitor = ConnectionMonitorStore(app)
        // Two identical flows give "2 · 1000 B": two connections of 300 + 200 bytes each.
        repeat(2) {
            monitor.append(
                ConnectionMonitorStore.Entry(packageName = "com.example.maps", uid = 10123, protocol = "TCP", destinationIp = "93.184.216.34", destinationPort = 443, domain = "example.com", result = "ALLOWED", bytesSent = 300, bytesReceived = 200),
            )
        }
        // This flow belongs to another uid, so it must not appear under Maps.
        monitor.append(
            ConnectionMonitorStore.Entry(packageName = "com.example.other", uid = 10999, protocol = "TCP", destinationIp = "10.0.0.9", destinationPort = 443, domain = "other.example", result = "ALLOWED"),
        )
        openStats()
        waitFor(s(R.string.stats_show_destinations))
        // Destinations start collapsed.
        compose.onNodeWithText("example.com:443").assertDoesNotExist()

        compose.onNodeWithText(s(R.string.stats_show_destinations)).performClick()
        waitFor("example.com:443")
        compose.onNode(hasText("2 · 1000 B") and hasAnySibling(hasText("example.com:443"))).assertExists()
        compose.onNodeWithText("other.example:443").assertDoesNotExist()

        compose.onNodeWithText(s(R.string.stats_hide_destinations)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("example.com:443").assertDoesNotExist()
    }

    @Test
    fun refreshDuringALoadLeavesNoErrorAndKeepsTheNewLoadShowing() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // The first load's Wi-Fi query waits on [first], the refresh's on [second]. The refresh is
        // tapped only once the first load holds its query, so the two cannot swap places.
        val first = CountDownLatch(1)
        val firstStarted = CountDownLatch(1)
        val second = CountDownLatch(1)
        val secondStarted = CountDownLatch(1)
        val firstThread = AtomicReference<Thread>()
        // The list blocks inside its size getter. The first thread to call it, or that same thread
        // again, signals firstStarted and waits on `first`; any other thread signals secondStarted
        // and waits on `second`. It then reports an empty list.
        ShadowUsageSummary.buckets[ConnectivityManager.TYPE_WIFI] = object : AbstractList<Triple<Int, Long, Long>>() {
            override val size: Int
                get() {
                    if (firstThread.compareAndSet(null, Thread.currentThread()) || firstThread.get() == Thread.currentThread()) {
                        firstStarted.countDown()
                        first.await()
                    } else {
                        secondStarted.countDown()
                        second.await()
                    }
                    return 0
                }
            // Never reached, because size is 0.
            override fun get(index: Int) = throw IndexOutOfBoundsException()
        }
        // The finally releases both latches, so no query thread stays blocked if an assertion
        // fails.
        try {
            openStats()
            waitFor(s(R.string.network_stats_loading))
            // The refresh is tapped only after the first load is inside its query.
            assertTrue(firstStarted.await(10, TimeUnit.SECONDS))
            compose.onNodeWithText(s(R.string.refresh_logs)).performClick()
            compose.waitForIdle()
            assertTrue(secondStarted.await(10, TimeUnit.SECONDS))
            // The first load ends after the refresh cancelled it.
            first.countDown()
            // This gives the released first load time to finish and post whatever it would show
            // before the screen is checked.
            Thread.sleep(500)
            compose.waitForIdle()
            compose.onNodeWithText(s(R.string.network_stats_error)).assertDoesNotExist()
            // The refresh's load is still held on `second`, so the loading message must remain.
            compose.onNodeWithText(s(R.string.network_stats_loading)).assertExists()
        } finally {
            first.countDown()
            second.countDown()
        }
        // Once released, the refresh reads an empty list and shows the empty message.
        waitFor(s(R.string.network_stats_empty))
    }

    @Test
    fun withoutUsageAccessTheHintsButtonOpensTheUsageAccessSettings() {
        // MODE_DEFAULT means access has not been granted, so the tab shows the permission message.
        usageAccess(AppOpsManager.MODE_DEFAULT) // as on a new install
        openStats()
        waitFor(s(R.string.network_stats_permission))

        compose.onNodeWithText(s(R.string.network_stats_grant)).performClick()
        // The grant button must start the system usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(compose.activity).nextStartedActivity?.action)
    }

    @Test
    fun withNothingRecordedEachSectionSaysItIsEmpty() {
        // A plain start: usage access as Robolectric grants it, and the stand-in's netstats service.
        openStats()

        waitFor(s(R.string.network_stats_empty))
        // By app, by protocol and by day.
        compose.onAllNodesWithText(s(R.string.stats_empty)).assertCountEquals(3)
        // With nothing recorded, the DNS total reads 0 B.
        compose.onNodeWithText("${s(R.string.stats_total)}: 0 B").assertExists()
    }
}
