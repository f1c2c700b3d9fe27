/*
 * Downloads each enabled remote blocklist subscription, parses it and stores the result, then asks
 * a running FirewallVpnService to reload its rules. syncAsync claims the isSyncing flag, so only
 * one run at a time goes through it, and runs syncBlocking on a single background thread.
 * syncBlocking does the actual work and can also be called directly, which skips that flag.
 * schedulePeriodicSync registers or cancels the job that BlocklistSyncJobService runs.
 */
package com.pelvono.firewall.vpn

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.pelvono.firewall.data.BlocklistParser
import com.pelvono.firewall.data.BlocklistSubscriptionStore

import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads enabled remote blocklist subscriptions via OkHttp, streaming-parses them,
 * and persists host indexes. Runs off the main thread; notifies the running VPN to reload.
 */
object BlocklistSyncManager {

    private const val JOB_ID = 4109
    /**
     * A 20 MiB cap, checked twice. It is checked against the declared Content-Length, which OkHttp
     * reports as -1 when it is unknown. It is checked again while reading through
     * BoundedInputStream.
     */
    private const val MAX_DOWNLOAD_BYTES = 20L * 1024 * 1024

    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    private val syncingFlow = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = syncingFlow.asStateFlow()

    data class SyncResult(
        val updatedCount: Int,
        val failedCount: Int,
        val totalActiveEntries: Int
    )

    fun syncAsync(context: Context, onComplete: (SyncResult) -> Unit = {}) {
        val appContext = context.applicationContext
        // compareAndSet checks and claims the flag in one atomic step. A second caller gets an
        // all-zero result at once, on its own thread, and no second run starts.
        if (!syncingFlow.compareAndSet(false, true)) {
            onComplete(SyncResult(0, 0, 0))
            return
        }
        executor.execute {
            val result = try {
                syncBlocking(appContext)
            } catch (e: Exception) {
                // Any exception escaping syncBlocking counts as a single failure. No
                // per-subscription error is recorded for it.
                SyncResult(0, 1, 0)
            } finally {
                // Cleared in finally, so an exception cannot leave isSyncing stuck at true. It is
                // reset before onComplete runs.
                syncingFlow.value = false
            }
            onComplete(result)
        }
    }

    fun syncBlocking(context: Context): SyncResult {
        val store = BlocklistSubscriptionStore(context)
        val remote = store.list().filter { it.enabled && BlocklistSubscriptionStore.isValidRemoteUrl(it.url) }
        var updated = 0
        var failed = 0

        for (subscription in remote) {
            val request = Request.Builder()
                .url(subscription.url)
                .header("User-Agent", "PelvoNoFirewall/0.1.0")
                .build()

            // runCatching wraps each subscription separately, so one failed download or parse does
            // not stop the rest of the loop.
            val outcome = runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    val body = response.body ?: throw IllegalStateException("Empty response")
                    if (body.contentLength() > MAX_DOWNLOAD_BYTES) {
                        throw IllegalStateException("List exceeds 20 MB limit")
                    }
                    body.byteStream().boundedStream(MAX_DOWNLOAD_BYTES).bufferedReader().use { reader ->
                        val parsed = BlocklistParser.parse(reader)
                        // A response that parses to zero entries is recorded as an error instead
                        // of being stored.
                        if (parsed.totalCount == 0) {
                            throw IllegalStateException("No valid entries found")
                        }
                        store.storeParsedList(subscription.id, parsed)
                    }
                }
            }

            // If storeParsedList returns false, the subscription counts as failed, but unlike a
            // thrown error, no message is recorded.
            outcome.fold(
                onSuccess = { stored -> if (stored) updated++ else failed++ },
                onFailure = { e ->
                    failed++
                    store.recordError(subscription.id, e.message ?: "Download failed")
                }
            )
        }

        // A reload is sent only while the VPN service reports that it is running. Any exception
        // from startService is swallowed, such as a background-start restriction.
        if (FirewallVpnService.isRunning.value) {
            runCatching {
                context.startService(
                    Intent(context, FirewallVpnService::class.java)
                        .setAction("com.pelvono.firewall.action.RELOAD_RULES")
                )
            }
        }

        return SyncResult(
            updatedCount = updated,
            failedCount = failed,
            totalActiveEntries = store.totalIndexedEntries()
        )
    }

    /**
     * hours <= 0 disables periodic sync by cancelling the job. For example, 6 gives a period of
     * 21,600,000 ms. Because JOB_ID is fixed, each call replaces the previously scheduled job.
     */
    fun schedulePeriodicSync(context: Context, hours: Int) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (hours <= 0) {
            scheduler.cancel(JOB_ID)
            return
        }
        val intervalMs = TimeUnit.HOURS.toMillis(hours.toLong())
        val component = ComponentName(context, BlocklistSyncJobService::class.java)
        val job = JobInfo.Builder(JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(intervalMs)
            .setPersisted(true)
            .build()
        scheduler.schedule(job)
    }

    private fun InputStream.boundedStream(limitBytes: Long): InputStream {
        return BoundedInputStream(this, limitBytes)
    }
}
