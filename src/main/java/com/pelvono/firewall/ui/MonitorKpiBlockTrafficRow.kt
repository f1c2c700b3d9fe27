/*
 * Renders one lazy-list row of two KPI tiles from a monitor summary: the blocked flow count in the
 * danger colour, and the traffic total, which is sent plus received bytes formatted by UiRuntime.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore

@Composable
internal fun LazyItemScope.MonitorKpiBlockTrafficRow(summary: ConnectionMonitorStore.Summary) {
    // Both tiles take weight 1f, so they split the width left after the 8dp gap equally, and top
    // alignment lines up tiles of unequal height at their tops.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MonitorKpiTile(
            label = stringResource(R.string.block),
            value = summary.blockedFlows.toString(),
            color = FirewallColors.danger,
            modifier = Modifier.weight(1f),
        )
        // Both directions are summed before formatting: 1000 bytes sent and 500 received pass 1500
        // to formatBytes.
        MonitorKpiTile(
            label = stringResource(R.string.monitor_traffic),
            value = UiRuntime.formatBytes(summary.totalBytesSent + summary.totalBytesReceived),
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
    }
}
