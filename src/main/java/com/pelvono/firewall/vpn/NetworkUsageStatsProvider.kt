/*
 * Builds a 30-day, per-app report of Wi-Fi and mobile traffic from Android's network statistics
 * service, provided the app holds usage-access permission. loadLast30Days first checks that
 * permission with hasUsageAccess, then sums summary buckets per UID into counters. It then matches
 * each UID to its installed packages for labels. The result is a Snapshot that carries one of
 * three outcomes: a permission prompt, an error message, or the sorted app list with overall
 * totals.
 */
package com.pelvono.firewall.vpn

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import java.util.concurrent.TimeUnit

class NetworkUsageStatsProvider(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Only one outcome is filled at a time. For permissionRequired or error, the times, list and
     * byte totals stay at their zero defaults.
     */
    data class Snapshot(
        val permissionRequired: Boolean = false,
        val startTimeMillis: Long = 0L,
        val endTimeMillis: Long = 0L,
        val apps: List<AppUsage> = emptyList(),
        val receivedBytes: Long = 0L,
        val sentBytes: Long = 0L,
        val error: String? = null,
    )

    data class AppUsage(
        val uid: Int,
        val label: String,
        val packageNames: String,
        val receivedBytes: Long,
        val sentBytes: Long,
    ) {
        /**
         * Used as the sort key, e.g. 300 received plus 200 sent gives 500.
         */
        val totalBytes: Long get() = receivedBytes + sentBytes
    }

    /**
     * Only MODE_ALLOWED counts. A missing AppOpsManager, any other mode, or a thrown exception all
     * return false.
     */
    fun hasUsageAccess(): Boolean {
        val appOps = appContext.getSystemService(AppOpsManager::class.java) ?: return false
        return runCatching {
            @Suppress("DEPRECATION")
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                appContext.packageName,
            ) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    @Suppress("DEPRECATION")
    fun loadLast30Days(): Snapshot {
        if (!hasUsageAccess()) return Snapshot(permissionRequired = true)
        val manager = appContext.getSystemService(NetworkStatsManager::class.java)
            ?: return Snapshot(error = "NetworkStatsManager unavailable")
        val end = System.currentTimeMillis()
        // The window spans 30 × 86,400,000 = 2,592,000,000 ms back from now.
        val start = end - TimeUnit.DAYS.toMillis(30)
        val totalsByUid = mutableMapOf<Int, MutableCounter>()
        // Separates "both queries returned null" (an error) from "queried but found no traffic"
        // (an empty list).
        var queriedNetwork = false

        try {
            // A UID's Wi-Fi and mobile buckets, and any several buckets per UID, are added into
            // one counter.
            for (networkType in intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
                // Device-wide summary buckets for every UID on this network type.
                val stats = manager.querySummary(networkType, null, start, end) ?: continue
                queriedNetwork = true
                try {
                    val bucket = NetworkStats.Bucket()
                    while (stats.hasNextBucket() && stats.getNextBucket(bucket)) {
                        // Buckets with a negative UID are left out of the per-app totals.
                        if (bucket.uid < 0) continue
                        val counter = totalsByUid.getOrPut(bucket.uid) { MutableCounter() }
                        // A negative count adds nothing instead of lowering the total.
                        counter.rxBytes += bucket.rxBytes.coerceAtLeast(0)
                        counter.txBytes += bucket.txBytes.coerceAtLeast(0)
                    }
                } finally {
                    // The stats object is closed even when reading buckets throws.
                    stats.close()
                }
            }
        } catch (_: SecurityException) {
            // A SecurityException while querying is reported the same way as a missing grant.
            return Snapshot(permissionRequired = true)
        } catch (unsupported: Exception) {
            // Any other failure becomes a message such as "ClassName: message".
            return Snapshot(
                error = "${unsupported.javaClass.simpleName}: ${unsupported.message ?: "statistics query failed"}",
            )
        }

        if (!queriedNetwork) {
            return Snapshot(error = "Android returned no Wi-Fi or mobile usage summary")
        }

        val packagesByUid = installedPackagesByUid()
        val apps = totalsByUid.map { (uid, counter) ->
            val packages = packagesByUid[uid].orEmpty()
            val mainPackage = packages.firstOrNull()
            val label = mainPackage?.label ?: "UID $uid"
            // A UID shared by packages labelled Alpha, Beta and Gamma shows as "Alpha (+2)". A UID
            // with no installed package shows as "UID 1234".
            val detail = if (packages.size > 1) "$label (+${packages.size - 1})" else label
            AppUsage(
                uid = uid,
                label = detail,
                packageNames = packages.joinToString(", ") { it.packageName },
                receivedBytes = counter.rxBytes,
                sentBytes = counter.txBytes,
            )
        }.filter { it.receivedBytes > 0L || it.sentBytes > 0L }.sortedByDescending { it.totalBytes }

        return Snapshot(
            startTimeMillis = start,
            endTimeMillis = end,
            apps = apps,
            receivedBytes = apps.sumOf { it.receivedBytes },
            sentBytes = apps.sumOf { it.sentBytes },
        )
    }

    private fun installedPackagesByUid(): Map<Int, List<InstalledPackage>> {
        val pm = appContext.packageManager
        val installed = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        // Several packages can share one UID. Labels are sorted case-insensitively, so the
        // caller's firstOrNull picks the alphabetically first one, and a label that fails to load
        // falls back to the package name.
        return installed.groupBy(ApplicationInfo::uid).mapValues { (_, infos) ->
            infos.map { info ->
                InstalledPackage(
                    packageName = info.packageName,
                    label = runCatching { pm.getApplicationLabel(info).toString() }
                        .getOrElse { info.packageName },
                )
            }.sortedBy { it.label.lowercase() }
        }
    }

    private data class MutableCounter(var rxBytes: Long = 0L, var txBytes: Long = 0L)

    private data class InstalledPackage(val packageName: String, val label: String)
}
