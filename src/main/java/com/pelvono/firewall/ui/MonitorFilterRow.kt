/*
 * Draws a horizontally scrolling row of five filter chips that read and write a filter state owned
 * by the caller. Each chip is selected when the shared value equals its MonitorFilter, and tapping
 * it writes that value back. The tapped chip becomes the selected one, the others are cleared on
 * recomposition, and the caller sees the new value through the same MutableState.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.R

@Composable
internal fun LazyItemScope.MonitorFilterRow(
    filter: MutableState<MonitorFilter>,
) {
    // The delegate sends every read and write straight to the caller's MutableState, so the choice
    // lives outside this row and changes trigger recomposition wherever the state is read.
    var selectedFilter by filter
    // Horizontal scrolling keeps all five chips reachable when they are wider than the screen, and
    // rememberScrollState keeps the scroll position across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BBFilterChip(
            selected = selectedFilter == MonitorFilter.ALL,
            onClick = { selectedFilter = MonitorFilter.ALL },
            label = { Text(stringResource(R.string.filter_all)) },
        )
        BBFilterChip(
            selected = selectedFilter == MonitorFilter.ALLOWED,
            onClick = { selectedFilter = MonitorFilter.ALLOWED },
            label = { Text(stringResource(R.string.status_allowed)) },
        )
        BBFilterChip(
            selected = selectedFilter == MonitorFilter.BLOCKED,
            onClick = { selectedFilter = MonitorFilter.BLOCKED },
            label = { Text(stringResource(R.string.status_blocked)) },
        )
        BBFilterChip(
            selected = selectedFilter == MonitorFilter.ERROR,
            onClick = { selectedFilter = MonitorFilter.ERROR },
            label = { Text(stringResource(R.string.status_error)) },
        )
        BBFilterChip(
            selected = selectedFilter == MonitorFilter.UNATTRIBUTED,
            onClick = { selectedFilter = MonitorFilter.UNATTRIBUTED },
            label = { Text(stringResource(R.string.status_unattributed)) },
        )
    }
}
