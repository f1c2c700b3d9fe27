/*
 * Presents the DNS totals as a full-width lazy-list card with the theme's large shape and a one-dp
 * outline, and passes the same snapshot state through to StatsTotalsContent.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.vpn.DnsStatisticsStore

internal class StatsTotalsItem(private val stats: MutableState<DnsStatisticsStore.Snapshot>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.fillMaxWidth()
        ) {
            // A new StatsTotalsContent is built and invoked on each composition. It receives the
            // same MutableState object, so both classes read one shared state.
            StatsTotalsContent(stats)()
        }
    }
}
