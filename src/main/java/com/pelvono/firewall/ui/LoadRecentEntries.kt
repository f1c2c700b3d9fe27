/*
 * Suspends while the monitor store returns its recent entries, requesting 300.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.vpn.ConnectionMonitorStore

internal suspend fun loadRecentEntries(monitor: ConnectionMonitorStore): List<ConnectionMonitorStore.Entry> =
    monitor.recent(300)
