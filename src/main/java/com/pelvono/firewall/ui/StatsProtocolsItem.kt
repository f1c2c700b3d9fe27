/*
 * Draws the by-protocol section of the statistics list: a title, then either an empty-state note
 * or one row per protocol count. The lambda reads stats.value while composing, so placing a new
 * Snapshot into the MutableState redraws the section. Entries are copied into a sorted map before
 * they are shown, so labels appear in ascending natural order whatever the map's own iteration
 * order.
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

internal fun statsProtocolsItem(stats: MutableState<DnsStatisticsStore.Snapshot>): @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.stats_by_protocol),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        if (stats.value.protocols.isEmpty()) {
            // This note appears only when the map has no entries. The loop below then draws
            // nothing, so the note is the section's only body.
            Text(
                text = stringResource(R.string.stats_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        stats.value.protocols.toSortedMap().forEach { (label, count) ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // SpaceBetween keeps the monospaced label at the left edge and pushes the count to
                // the right edge of the full-width row.
                Text(
                    text = label,
                    fontFamily = FirewallFonts.mono,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = count.toString(),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
