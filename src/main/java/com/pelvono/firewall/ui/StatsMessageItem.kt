/*
 * Shows a single message line in small type and the danger colour, as a lazy-list item that is
 * invoked with that item's scope.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class StatsMessageItem(private val msg: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        BBSingleLine(
            msg,
            style = MaterialTheme.typography.labelSmall,
            color = FirewallColors.danger
        )
    }
}
