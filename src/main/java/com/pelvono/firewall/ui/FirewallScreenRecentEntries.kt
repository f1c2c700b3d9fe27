/*
 * Returns up to eight connections for one package, searching only the monitor's latest 200
 * entries.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.data.AppEntry
import com.pelvono.firewall.vpn.ConnectionMonitorStore

internal fun recentEntries(monitor: ConnectionMonitorStore, target: AppEntry): List<ConnectionMonitorStore.Entry> =
    monitor.recent(200).filter { it.packageName == target.packageName }.take(8)
