/*
 * Renders one lazy-list row pairing the total flow count, in the theme's onSurface colour, with
 * the allowed flow count in the success colour, as two equal-width KPI tiles.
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
internal fun LazyItemScope.MonitorKpiTotalAllowRow(summary: ConnectionMonitorStore.Summary) {
    // Uses the same 8dp spacing, top alignment and equal 1f weights as the block and traffic row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Flow counts are shown as plain toString values with no grouping, unlike the byte total,
        // which goes through formatBytes.
        MonitorKpiTile(
            label = stringResource(R.string.monitor_total),
            value = summary.totalFlows.toString(),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        MonitorKpiTile(
            label = stringResource(R.string.allow),
            value = summary.allowedFlows.toString(),
            color = FirewallColors.success,
            modifier = Modifier.weight(1f),
        )
    }
}
