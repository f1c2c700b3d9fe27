/*
 * Runs a scheduled blocklist sync as a JobScheduler job. If no enabled subscription has a valid
 * remote URL, it finishes at once; otherwise it hands the work to BlocklistSyncManager and
 * finishes later.
 */
package com.pelvono.firewall.vpn

import android.app.job.JobParameters
import android.app.job.JobService

import com.pelvono.firewall.data.BlocklistSubscriptionStore

class BlocklistSyncJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val hasRemoteList = BlocklistSubscriptionStore(applicationContext)
            .list()
            .any { it.enabled && BlocklistSubscriptionStore.isValidRemoteUrl(it.url) }
        if (!hasRemoteList) {
            jobFinished(params, false)
            return false
        }
        // Returning true keeps the job open until this callback runs. Any failed subscription asks
        // JobScheduler to retry the job.
        BlocklistSyncManager.syncAsync(applicationContext) { result ->
            jobFinished(params, result.failedCount > 0)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
