/*
 * Renders one lazy-list row that offers the connection monitor log for export as CSV or as JSON.
 * Each button passes a suggested file name to its own activity-result launcher, which the caller
 * supplies. Picking a destination and writing the file therefore happen outside this class.
 * Whether the buttons are enabled is worked out again from the shared allEntries state on every
 * composition.
 */
package com.pelvono.firewall.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.vpn.ConnectionMonitorStore

/** List item with the CSV and JSON export buttons; both are disabled while the log is empty. */
internal class MonitorExportItem(
  private val exportCsvLauncher: ManagedActivityResultLauncher<String, Uri?>,
  private val exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
  private val allEntries: MutableState<List<ConnectionMonitorStore.Entry>>
) {
  /**
   * The third positional argument of each button reads allEntries.value during composition. Adding
   * the first entry or clearing the log therefore recomposes this row and toggles both buttons
   * together. The itemScope parameter is not used.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // Both buttons get weight 1f, so they split the row width equally after the 8 dp gap between
    // them.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
      content = {
        BBOutlinedButton(
          { exportCsvLauncher.launch("pelvono-firewall-connections.csv") },
          Modifier.weight(1f),
          allEntries.value.isNotEmpty(),
          contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
          Text(text = "CSV")
        }
        BBOutlinedButton(
          { exportJsonLauncher.launch("pelvono-firewall-connections.json") },
          Modifier.weight(1f),
          allEntries.value.isNotEmpty(),
          contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
          Text(text = "JSON")
        }
      }
    )
  }
}
