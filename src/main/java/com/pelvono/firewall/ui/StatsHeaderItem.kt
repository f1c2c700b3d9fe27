/*
 * Draws the statistics page header, with a refresh button in its trailing slot. The button loads
 * nothing itself. It only bumps two integer counters that the caller owns and passes in.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelvono.firewall.R

@Composable
@Suppress("LongMethod")
internal fun LazyItemScope.statsHeaderItem(
    refresh: MutableIntState,
    networkRefresh: MutableIntState,
) {
    BBPageHeader(
        marker = stringResource(R.string.stats_tab),
        title = stringResource(R.string.stats_title),
        kicker = stringResource(R.string.stats_scope),
        trailing = {
            TextButton(onClick = remember {
                {
                    // Both counters change on each tap, so one press moves, say, 3 and 7 to 4 and
                    // 8.
                    refresh.intValue++
                    networkRefresh.intValue++
                }
            }) {
                // The icon has no content description because the text beside it labels the
                // button.
                Icon(Icons.Default.Refresh, contentDescription = null)
                Text(stringResource(R.string.refresh_logs))
            }
        },
    )
}
