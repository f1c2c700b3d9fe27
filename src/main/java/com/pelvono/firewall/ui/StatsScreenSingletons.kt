/*
 * Holds five composable text lambdas for a statistics screen, each showing a string resource
 * styled from the current MaterialTheme. Because they are vals of an object, each lambda is built
 * once, and that same instance is reused wherever it is passed.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.pelvono.firewall.R

object StatsScreenSingletons {
  /**
   * The RowScope receiver means this can only be invoked inside a Row content block.
   */
  internal val periodHeader: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.current_period_header),
      style = MaterialTheme.typography.titleLarge,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * The LazyItemScope receiver limits this to lazy list item content; the label takes the theme's
   * primary color.
   */
  internal val proBadge: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.home_pro_badge),
      style = MaterialTheme.typography.labelSmall,
      fontWeight = FontWeight.SemiBold,
      color = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * Uses onSurfaceVariant, the same muted color as emptyAppsText.
   */
  internal val lockedHint: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.stats_locked_hint),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val byAppHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.stats_by_app),
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Also a lazy list item, unlike the Row-scoped hint above.
   */
  internal val emptyAppsText: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.stats_empty),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
