/*
 * Fetches recent monitor entries for the given uid and groups them into destination summaries.
 * Both steps run on the IO dispatcher, so the caller's thread is not blocked.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.MonitorDestinations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDestinations(
    monitorStore: ConnectionMonitorStore,
    uid: Int?,
): List<MonitorDestinations.Summary> =
    withContext(Dispatchers.IO) {
        MonitorDestinations.group(monitorStore.recentByUid(uid))
    }
