/*
 * Loads the last 30 days of network usage on the IO dispatcher, suspending the caller until the
 * snapshot returns.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.vpn.NetworkUsageStatsProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadNetworkStats(
    networkProvider: NetworkUsageStatsProvider,
): NetworkUsageStatsProvider.Snapshot =
    withContext(Dispatchers.IO) {
        networkProvider.loadLast30Days()
    }
