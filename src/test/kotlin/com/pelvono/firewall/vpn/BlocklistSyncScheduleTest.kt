/*
 * Checks that creating FirewallVpnService leaves one periodic blocklist sync job in JobScheduler,
 * and that a later start keeps an interval already chosen. The first create/destroy cycle must
 * register 24 hours; after schedulePeriodicSync sets 168, a second cycle must leave 168, not 24.
 */
package com.pelvono.firewall.vpn

import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BlocklistSyncScheduleTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val scheduler = ctx.getSystemService(JobScheduler::class.java)!!

    /**
     * Whole hours per pending job, truncated; a duplicate job would show as a second list entry.
     */
    private fun scheduledHours() = scheduler.allPendingJobs.map { TimeUnit.MILLISECONDS.toHours(it.intervalMillis) }

    @Test
    fun serviceStartSchedulesTheDefaultDailySyncWithoutResettingAChosenOne() {
        Robolectric.buildService(FirewallVpnService::class.java).create().destroy()
        assertEquals(listOf(24L), scheduledHours())

        BlocklistSyncManager.schedulePeriodicSync(ctx, 168)
        Robolectric.buildService(FirewallVpnService::class.java).create().destroy()
        assertEquals(listOf(168L), scheduledHours())
    }
}
