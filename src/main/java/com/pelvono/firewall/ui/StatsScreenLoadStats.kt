/*
 * Reads the DNS statistics snapshot and recent monitor entries, requested with a count of 500, on
 * the IO dispatcher.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.DnsStatisticsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStatsAndMonitor(
    dnsStatsStore: DnsStatisticsStore,
    monitorStore: ConnectionMonitorStore,
): Pair<DnsStatisticsStore.Snapshot, List<ConnectionMonitorStore.Entry>> =
    withContext(Dispatchers.IO) {
        // The reads run in sequence, and the snapshot becomes the pair's first element.
        dnsStatsStore.snapshot() to monitorStore.recent(500)
    }
