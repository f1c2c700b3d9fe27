/*
 * Draws each monitored connection as a card in a lazy list. The class is invoked once per list
 * index: it reads the entry, resolves the app's label and icon, and hands layout to the private
 * body composable. Tapping a card writes that entry into the shared selectedEntry state, which the
 * caller owns and reads. The result string also picks the status colour, so the list and the
 * selection stay in step through the same items and state.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.vpn.ConnectionMonitorStore

/** Renders one monitored connection as a clickable card that selects the entry. */
class MonitorScreenItemContent(
    private val items: List<ConnectionMonitorStore.Entry>,
    private val selectedEntry: MutableState<ConnectionMonitorStore.Entry?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws; the list passed in must match the
        // one the lazy list counts.
        val entry = items[index]
        val label = rememberAppLabel(entry.packageName)
        val icon = rememberAppIcon(entry.packageName)

        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        // Keyed on the entry, so the same click lambda is kept across recompositions and rebuilt
        // only when a different entry appears at this index.
        val onClick = remember(entry) { { selectedEntry.value = entry } }

        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = border,
            content = {
                MonitorScreenEntryContent(icon = icon, label = label, entry = entry)
            }
        )

        // The gap is part of each item, so the last card is also followed by 8dp.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** The card's body: app icon, app label, target, protocol line and the result. */
@Composable
private fun MonitorScreenEntryContent(icon: ImageBitmap?, label: String, entry: ConnectionMonitorStore.Entry) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, the text column starts the row and no placeholder takes its space.
        if (icon != null) {
            Image(bitmap = icon, contentDescription = label, modifier = Modifier.size(32.dp).clip(MaterialTheme.shapes.small))
        }
        // The weight gives the column all the width the icon and result leave, keeping the result
        // text at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            SingleLineLabel(label)
            BBSingleLine(entry.displayTarget(), style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono)
            BBSingleLine(
                "${entry.protocol} · ${localizedNetworkType(entry.networkType)} · ${entry.formattedTime()}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            localizedFlowResult(entry.result),
            style = MaterialTheme.typography.labelSmall,
            color = when (entry.result) {
                "ALLOWED", "RESOLVED" -> FirewallColors.success
                "ERROR", "BLOCKED" -> FirewallColors.danger
                else -> FirewallColors.warning
            },
            fontWeight = FontWeight.Bold
        )
    }
}
