/*
 * Shows the outcome text of the latest export as a small lazy-list row. The message string is
 * fixed when the item is built. The colour is read from the shared exportError flag at
 * composition, so flipping the flag recolours the row without building a new item.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** List item showing the result of the last export, coloured by whether it failed. */
internal class MonitorExportMessageItem(
  private val msg: String,
  private val exportError: MutableState<Boolean>
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The 4 dp spacer sits above the text to separate it from the row before it. A true
    // exportError gives the danger colour and false gives the success colour. The itemScope
    // parameter is not used.
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      content = {
        Spacer(Modifier.height(4.dp))
        Text(
          text = msg,
          style = MaterialTheme.typography.labelSmall,
          fontWeight = FontWeight.Medium,
          color = if (exportError.value)
              FirewallColors.danger
            else
              FirewallColors.success,
          modifier = Modifier,
        )
      }
    )
  }
}
