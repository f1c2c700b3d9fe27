/*
 * Draws the overall DNS traffic totals from a shared snapshot state: a title, sent and received
 * bytes, their sum, and an error count. Each line reads stats.value during composition, so
 * replacing the snapshot in the MutableState recomposes the block with the new numbers.
 * StatsTotalsItem wraps this content in a bordered card.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.DnsStatisticsStore

internal class StatsTotalsContent(private val stats: MutableState<DnsStatisticsStore.Snapshot>) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.stats_dns_data),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "${stringResource(R.string.stats_sent)}: ${UiRuntime.formatBytes(stats.value.sentBytes)}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "${stringResource(R.string.stats_received)}: ${UiRuntime.formatBytes(stats.value.receivedBytes)}",
                style = MaterialTheme.typography.bodySmall
            )
            // The total is summed here from the two snapshot fields rather than read from the
            // snapshot. Sent 1000 and received 3000 give 4000, which is then passed to
            // formatBytes.
            Text(
                "${stringResource(R.string.stats_total)}: ${UiRuntime.formatBytes(stats.value.sentBytes + stats.value.receivedBytes)}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            // Any error count above zero, such as 3, turns this line the danger colour. At 0 it
            // stays in the muted onSurfaceVariant colour.
            Text(
                "${stringResource(R.string.stats_errors)}: ${stats.value.errors}",
                color = if (stats.value.errors > 0) FirewallColors.danger else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
