/*
 * Draws the blocklist settings panel and wires each control to the subscription store and the sync
 * manager. All UI state lives in state holders passed in by the caller, so this code only reads
 * and writes them and never creates its own. Sync now, enabling a never-synced subscription and
 * adding one all start a background sync whose result goes to applySyncResult. That call updates
 * the shared status text, error flag and refresh counter. Deleting only bumps refresh and calls
 * onRulesChanged. Changing the auto-sync interval persists the hours and reschedules the periodic
 * sync.
 */
package com.pelvono.firewall.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.vpn.BlocklistSyncManager
import kotlinx.coroutines.launch

/**
 * Every constructor value is a state holder or callback owned by the caller, so changes made here
 * are seen by the caller and survive recomposition. Composing this class again with the same
 * holders shows the same state.
 */
internal class BlocklistSection(
    private val subName: MutableState<String>,
    private val subUrl: MutableState<String>,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val context: Context,
    private val activeBlocklistEntries: androidx.compose.runtime.State<Int>,
    private val indexedBlocklistEntries: MutableIntState,
    private val importBlocklistLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val isSyncingBlocklists: androidx.compose.runtime.State<Boolean>,
    private val blocklistStatusError: MutableState<Boolean>,
    private val blocklistStatus: MutableState<String?>,
    private val refresh: MutableIntState,
    private val autoSyncHours: MutableIntState,
    private val subscriptions: MutableState<List<BlocklistSubscriptionStore.Subscription>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onRulesChanged: () -> Unit,
    private val subUrlError: MutableState<Boolean>
) {
    /**
     * invoke is a member extension on ColumnScope, so it can only be called inside a Column while
     * this instance is the dispatch receiver. That placement lets the rows use Modifier.weight.
     */
    @Composable
    fun ColumnScope.invoke() {
            // Shows whichever count is larger, so a lag in one source never lowers the number
            // shown. For example, active 0 and indexed 1200 displays 1200. The count is passed
            // twice: once to choose the plural form and once as the format argument.
            val activeCount = maxOf(activeBlocklistEntries.value, indexedBlocklistEntries.intValue)
            Text(
                text = pluralStringResource(R.plurals.blocklists_active_count, activeCount, activeCount),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while isSyncingBlocklists is true, so a second manual sync cannot be
                // started from here until the current one reports back.
                BBButton(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        BlocklistSyncManager.syncAsync(context) { result ->
                            applySyncResult(context, blocklistStatusError, blocklistStatus, refresh, result)
                        }
                    },
                    enabled = !isSyncingBlocklists.value
                ) { SyncButtonContent(isSyncingBlocklists) }
                BBOutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = { importBlocklistLauncher.launch(arrayOf("text/plain", "*/*")) }
                ) { Text(stringResource(R.string.import_blocklist_file)) }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.blocklist_auto_sync),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Interval options are in hours: 0 means manual and 168 is 7 × 24. A chip is
                    // selected only when autoSyncHours equals its value exactly, so a stored value
                    // outside these three leaves no chip selected. A click updates the on-screen
                    // value, persists it and reschedules, in that order.
                    listOf(
                        0 to stringResource(R.string.blocklist_sync_manual),
                        24 to stringResource(R.string.blocklist_sync_daily),
                        168 to stringResource(R.string.blocklist_sync_weekly)
                    ).forEach { (hours, label) ->
                        BBFilterChip(
                            selected = autoSyncHours.intValue == hours,
                            onClick = {
                                autoSyncHours.intValue = hours
                                blocklistStore.setAutoSyncHours(hours)
                                BlocklistSyncManager.schedulePeriodicSync(context, hours)
                            },
                            label = { Text(label) }
                        )
                    }
                }
            }
            // The status line appears only once blocklistStatus is non-null, and its colour
            // follows blocklistStatusError.
            blocklistStatus.value?.let { status ->
                BBSingleLine(
                    text = status,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (blocklistStatusError.value) FirewallColors.danger else FirewallColors.success,
                    fontWeight = FontWeight.Medium
                )
            }
            HorizontalDivider()
            subscriptions.value.forEach { sub ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(sub.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (sub.url.isNotBlank() && !sub.url.startsWith("local://")) {
                            Text(sub.url, style = MaterialTheme.typography.labelSmall, fontFamily = FirewallFonts.mono, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Any lastUpdatedMillis of zero or below counts as never synced. Otherwise
                        // the time is formatted as day/month hour:minute, using a fresh formatter
                        // for the default locale on each composition.
                        val synced = if (sub.lastUpdatedMillis > 0L) java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.getDefault()).format(
                            java.util.Date(sub.lastUpdatedMillis)
                        ) else stringResource(R.string.blocklist_never_synced)
                        BBSingleLine(
                            text = pluralStringResource(R.plurals.blocklist_entries_count, sub.entryCount, sub.entryCount) + " · " + synced,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        if (sub.lastError.isNotBlank()) {
                            BBSingleLine(text = sub.lastError, style = MaterialTheme.typography.labelSmall, color = FirewallColors.danger)
                        }
                    }
                    // The toggle, refresh, onRulesChanged and the sync run in sequence inside one
                    // coroutine, so the sync starts only after the toggle call has returned; only a
                    // newly enabled, never synced remote list is synced.
                    Switch(
                        checked = sub.enabled,
                        onCheckedChange = SubscriptionToggleAction(
                            sub, scope, onRulesChanged, context, blocklistStore, refresh, blocklistStatusError, blocklistStatus,
                        )
                    )
                    // Built-in subscriptions get no delete button and can only be switched off.
                    if (!sub.builtin) {
                        IconButton(onClick = {
                            val id = sub.id
                            scope.launch {
                                // Unlike toggling, deleting starts no sync. It relies on bumping
                                // refresh and on onRulesChanged to bring the screen and rules up
                                // to date.
                                BlocklistDeleteAction(onRulesChanged, blocklistStore, id, refresh).run()
                            }
                        }) { Text("✕") }
                    }
                }
                HorizontalDivider()
            }
            OutlinedTextField(
                value = subName.value,
                onValueChange = { subName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.blocklist_name_label)) },
                singleLine = true,
                shape = MaterialTheme.shapes.large
            )
            // Any edit clears the invalid-URL flag, so the error text disappears as soon as the
            // user starts correcting the URL.
            OutlinedTextField(
                value = subUrl.value,
                onValueChange = {
                    subUrl.value = it
                    subUrlError.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.blocklist_url_label)) },
                placeholder = { Text(stringResource(R.string.blocklist_url_placeholder)) },
                supportingText = if (subUrlError.value) {
                    { Text(stringResource(R.string.blocklist_url_invalid)) }
                } else null,
                isError = subUrlError.value,
                singleLine = true,
                shape = MaterialTheme.shapes.large
            )
            // Enabled only when both fields are non-blank. A null result from addCustom leaves the
            // inputs untouched and marks the URL field as invalid. A non-null result clears both
            // fields, bumps refresh and starts a sync, so the new entry gets its first download.
            BBOutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val result = blocklistStore.addCustom(subName.value, subUrl.value)
                    if (result != null) {
                        subName.value = ""
                        subUrl.value = ""
                        subUrlError.value = false
                        refresh.intValue++
                        BlocklistSyncManager.syncAsync(context) { syncResult ->
                            applySyncResult(context, blocklistStatusError, blocklistStatus, refresh, syncResult)
                        }
                    } else {
                        subUrlError.value = true
                    }
                },
                enabled = subName.value.isNotBlank() && subUrl.value.isNotBlank()
            ) { Text(stringResource(R.string.add_blocklist)) }
    }

}
