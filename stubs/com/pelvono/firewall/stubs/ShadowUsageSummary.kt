package com.pelvono.firewall.stubs

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.INetworkStatsService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for Android's usage accounting, the netstats service behind NetworkStatsManager, which
 * Robolectric does not publish: it holds [buckets] of (uid, rx bytes, tx bytes) per network type
 * (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), filled by whatever plays the phone's traffic and
 * empty otherwise, and querySummary answers with them whatever the period. [publish] makes it the
 * netstats service; StubsPlugin does that, and empties the buckets, before every test.
 */
@Implements(NetworkStatsManager::class)
class ShadowUsageSummary {
    @Implementation
    protected fun querySummary(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
        Shadow.newInstanceOf(NetworkStats::class.java).also {
            Shadow.extract<ShadowUsageBuckets>(it).rows = ArrayDeque(buckets[networkType].orEmpty())
        }

    companion object {
        val buckets = mutableMapOf<Int, List<Triple<Int, Long, Long>>>()

        /** Registers the service, so getSystemService(NetworkStatsManager) answers with a manager. */
        fun publish() {
            buckets.clear()
            // The binder's calls are never made: querySummary above answers before them.
            ShadowServiceManager.addBinderService(
                Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, INetworkStatsService.Default(),
            )
        }
    }
}

/** The rows one query returns, read a bucket at a time as Android's NetworkStats cursor does. */
@Implements(NetworkStats::class)
class ShadowUsageBuckets {
    var rows = ArrayDeque<Triple<Int, Long, Long>>()

    @Implementation protected fun hasNextBucket(): Boolean = rows.isNotEmpty()

    @Implementation
    protected fun getNextBucket(bucket: NetworkStats.Bucket): Boolean {
        val (uid, rx, tx) = rows.removeFirstOrNull() ?: return false
        ReflectionHelpers.setField(bucket, "mUid", uid)
        ReflectionHelpers.setField(bucket, "mRxBytes", rx)
        ReflectionHelpers.setField(bucket, "mTxBytes", tx)
        return true
    }

    @Implementation protected fun close() {}
}
