/*
 * Lists per-day DNS statistics from a snapshot held in shared state. It shows a heading, then an
 * empty-state note when there are no days, then one row per day. Each row has the date on the left
 * and the query and blocked counts on the right. The snapshot is read through snapshotState.value
 * during composition, so replacing the snapshot redraws the list.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.DnsStatisticsStore
import java.util.Locale

@Composable
internal fun LazyItemScope.dailyStatsItems(
    snapshotState: MutableState<DnsStatisticsStore.Snapshot>,
) {
    Text(stringResource(R.string.stats_daily), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    // With no days, this note appears and the loop below draws nothing, but the heading still
    // shows.
    if (snapshotState.value.days.isEmpty()) {
        Text(stringResource(R.string.stats_empty), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Rows follow the order of the snapshot's days list, since nothing here sorts or limits it.
    for (day in snapshotState.value.days) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(day.date, style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono)
            // Shows the query count, a middle dot, then the blocked count with its localized label
            // lowercased in the default locale. For example, 120 queries and 15 blocked with a
            // label of Blocked give "120 · 15 blocked".
            Text(
                "${day.queries} · ${day.blocked} ${stringResource(R.string.stats_blocked).lowercase(Locale.getDefault())}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
