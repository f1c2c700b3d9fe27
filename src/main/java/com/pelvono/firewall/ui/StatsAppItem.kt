/*
 * Returns an index-based item renderer for a lazy list. Each call looks up items[index], so the
 * index must be within the list's bounds. It resolves a label from the package name and draws the
 * entry in a full-width outlined card.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.vpn.DnsStatisticsStore

/**
 * Both elevations are zero, which leaves the one-dp border as the card's only edge.
 */
internal fun statsAppItem(items: List<DnsStatisticsStore.AppStats>): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val app = items[index]
        val appLabel = rememberAppLabel(app.packageName)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border =
                BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                ),
        ) {
            // StatsAppContent(appLabel, app) returns a composable lambda, and it is invoked at
            // once. Whatever that lambda emits becomes the card's content.
            StatsAppContent(appLabel, app)()
        }
    }
