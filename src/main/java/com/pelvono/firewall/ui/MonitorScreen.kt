/*
 * Builds the Monitor tab as a Compose screen. It loads recent entries from ConnectionMonitorStore
 * on the IO dispatcher, narrows them by a status filter and a search text, and shows them in one
 * lazy column along with summary tiles, export controls and an overlaid scrollbar. Each value
 * emitted by ConnectionMonitorStore.updates starts a reload, and the summary is recomputed from
 * the freshly loaded list. An entry placed in selectedEntry opens a bottom sheet whose rule
 * buttons write to the app, domain or network rule store, call onRulesChanged and close the sheet.
 * Export goes through a system create-document picker and then exportTo.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Monitor tab's status filter; ALLOWED also covers RESOLVED entries. */
enum class MonitorFilter { ALL, ALLOWED, BLOCKED, ERROR, UNATTRIBUTED }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorScreen(
    onRulesChanged: () -> Unit
) {
    val context = LocalContext.current
    // The stores are created once and kept across recompositions, since remember has no keys here.
    // They are created again only if the screen leaves the composition and comes back.
    val store = remember { ConnectionMonitorStore(context) }
    val ruleStore = remember { RuleStore(context) }
    val domainRuleStore = remember { DomainRuleStore(context) }
    val networkRuleStore = remember { NetworkFilterRuleStore(context) }
    // The tick's value is used only as the LaunchedEffect key below. Any new emission restarts the
    // load.
    val updateTick by ConnectionMonitorStore.updates.collectAsState()
    // This is plain remember, not saveable, so the list starts empty after recreation. It refills
    // because the effect also runs on first composition.
    val allEntries = remember { mutableStateOf<List<ConnectionMonitorStore.Entry>>(emptyList()) }
    // The summary is keyed on the list instance, so it is recomputed only when a new list is
    // assigned, not on every recomposition.
    val summary = remember(allEntries.value) { store.summary(allEntries.value) }

    val scope = rememberCoroutineScope()
    // Reload the entries off the main thread whenever the monitor signals an update.
    LaunchedEffect(updateTick) {
        // A new tick cancels a load still in flight and starts a fresh one. The state write
        // happens back on the effect's context after withContext returns.
        allEntries.value = withContext(Dispatchers.IO) { loadRecentEntries(store) }
    }

    // The query and filter survive configuration changes and process recreation, while the
    // selected entry and export message do not.
    val queryState = rememberSaveable { mutableStateOf("") }
    val filterState = rememberSaveable { mutableStateOf(MonitorFilter.ALL) }
    val selectedEntry = remember { mutableStateOf<ConnectionMonitorStore.Entry?>(null) }

    // While this is null the export message row is left out of the list entirely. exportTo clears
    // it at the start of each export.
    val exportMessage = remember { mutableStateOf<String?>(null) }
    val exportIsError = remember { mutableStateOf(false) }

    // The uri is null when the picker is cancelled, so a cancelled picker leaves the previous
    // message and state untouched.
    val csvExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null) {
            exportTo(scope, exportMessage, store, context, exportIsError, "csv", uri)
        }
    }

    val jsonExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            exportTo(scope, exportMessage, store, context, exportIsError, "json", uri)
        }
    }

    val entries = allEntries.value
    val query = queryState.value
    val filter = filterState.value
    // The result is recomputed only when the list, query or filter changes. For example, with
    // filter ALLOWED and query "EXAM", a RESOLVED entry for api.example.com is kept because the
    // status matches and the match ignores case.
    val visibleEntries = remember(entries, query, filter) {
        entries.filter { entry ->
            val matchesFilter = when (filter) {
                MonitorFilter.ALL -> true
                MonitorFilter.BLOCKED -> entry.result == "BLOCKED"
                MonitorFilter.ALLOWED -> entry.result == "ALLOWED" || entry.result == "RESOLVED"
                MonitorFilter.UNATTRIBUTED -> entry.result == "UNATTRIBUTED"
                MonitorFilter.ERROR -> entry.result == "ERROR"
            }
            // A query made only of spaces counts as blank and matches everything. Otherwise a
            // substring hit in any one of the four fields is enough.
            val matchesQuery = query.isBlank() || listOf(
                entry.domain,
                entry.destinationIp,
                entry.packageName,
                entry.protocol
            ).any { it.contains(query, ignoreCase = true) }
            matchesFilter && matchesQuery
        }
    }

    val listState = rememberLazyListState()
    // The Box lets the scrollbar be drawn over the list's end edge instead of taking layout space
    // beside it.
    Box(Modifier.fillMaxSize()) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 24.dp)
    ) {
        item {
            BBPageHeader(
                eyebrow = stringResource(R.string.monitor_tab),
                title = stringResource(R.string.monitor_page_title),
                subtitle = stringResource(R.string.monitor_page_desc),
            )
        }
        item { MonitorKpiTotalAllowRow(summary) }
        item { SectionLabel(R.string.stats_tab) }
        item { MonitorKpiBlockTrafficRow(summary) }
        item { SectionLabel(R.string.monitor_search) }
        // The helper's returned lambda is called with the item scope as its receiver.
        item { MonitorSearchItem(queryState, store)(this) }
        item { SectionLabel(R.string.monitor_export) }
        item { MonitorExportItem(csvExportLauncher, jsonExportLauncher, allEntries)(this) }
        // The message row exists only while exportMessage holds text.
        exportMessage.value?.let { msg ->
            item { MonitorExportMessageItem(msg, exportIsError)(this) }
        }
        item { SectionLabel(R.string.recent_app_connections) }
        item { MonitorFilterRow(filterState) }
        item { Spacer(Modifier.height(6.dp)) }
        // The same empty text appears whether nothing has been loaded yet or the filter and query
        // exclude every entry.
        if (visibleEntries.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.monitor_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // The key comes from each entry's id, so rows keep their identity and state when a
            // reload reorders or inserts entries.
            items(
                visibleEntries.size,
                key = MonitorScreenItemKey({ (it as ConnectionMonitorStore.Entry).id }, visibleEntries),
                contentType = MonitorScreenItemContentType(ItemsDefaultContentType, visibleEntries),
            ) { index ->
                MonitorScreenItemContent(visibleEntries, selectedEntry)(this, index)
            }
        }
    }
        BBScrollbar(
            state = listState,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
        )
    }

    // The sheet stays composed while an entry is selected. Dismissing it or pressing any rule
    // button resets the selection to null, which removes the sheet.
    selectedEntry.value?.let { entry ->
        ModalBottomSheet(
            onDismissRequest = { selectedEntry.value = null }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                BBSingleLine(entry.displayTarget(), style = MaterialTheme.typography.titleMedium, fontFamily = FirewallFonts.mono)
                Spacer(Modifier.height(6.dp))
                BBSingleLine("${entry.packageName} (UID ${entry.uid})", style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono)
                BBSingleLine("${entry.protocol} · ${localizedNetworkType(entry.networkType)} · ${entry.formattedTime()}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val bytesLine = "↑ ${UiRuntime.formatBytes(entry.bytesSent)}  ·  ↓ ${UiRuntime.formatBytes(entry.bytesReceived)}"
                BBSingleLine(bytesLine, style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono, color = MaterialTheme.colorScheme.primary)
                if (entry.reason.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    BBSingleLine(entry.reason, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(14.dp))

                // The app-block button is offered only for real package names. Pressing it marks
                // the app as not allowed, notifies the caller through onRulesChanged and then
                // closes the sheet.
                if (entry.packageName != "unknown" && entry.packageName != "android-system-resolver") {
                    BBButton(
                        onClick = {
                            ruleStore.setAllowed(entry.packageName, false)
                            onRulesChanged()
                            selectedEntry.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { BlockAppButtonLabel(entry)() }
                    Spacer(Modifier.height(8.dp))
                }
                // The domain action flips the entry's outcome. A BLOCKED entry gets an ALLOW rule
                // with the allowed_from_monitor comment, and any other result (ALLOWED, RESOLVED,
                // ERROR, UNATTRIBUTED) gets a BLOCK rule with blocked_from_monitor. Blank and "?"
                // domains get no button.
                if (entry.domain.isNotBlank() && entry.domain != "?") {
                    BBOutlinedButton(
                        onClick = {
                            val action = if (entry.result == "BLOCKED") DomainRuleStore.Action.ALLOW else DomainRuleStore.Action.BLOCK
                            val comment = context.getString(
                                if (entry.result == "BLOCKED") R.string.allowed_from_monitor else R.string.blocked_from_monitor
                            )
                            domainRuleStore.add(entry.domain, action, comment)
                            onRulesChanged()
                            selectedEntry.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { AllowOrBlockDomainLabel(entry)() }
                    Spacer(Modifier.height(8.dp))
                }
                // The IP action follows the same flip as the domain action. The rule uses
                // Protocol.ANY, so it applies to that address whatever protocol the logged
                // connection used.
                if (entry.destinationIp.isNotBlank() && entry.destinationIp != "?") {
                    BBOutlinedButton(
                        onClick = {
                            val action = if (entry.result == "BLOCKED") NetworkFilterRuleStore.Action.ALLOW else NetworkFilterRuleStore.Action.BLOCK
                            val comment = context.getString(
                                if (entry.result == "BLOCKED") R.string.allowed_from_monitor else R.string.blocked_from_monitor
                            )
                            networkRuleStore.add(entry.destinationIp, NetworkFilterRuleStore.Protocol.ANY, action, comment)
                            onRulesChanged()
                            selectedEntry.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { AllowOrBlockIpLabel(entry)() }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/** Small upper-case label above a group of list items. */
@Composable
private fun SectionLabel(@StringRes label: Int) {
    // Kotlin's uppercase() is locale-invariant, so the label is upper-cased the same way
    // regardless of device language.
    Text(
        stringResource(label).uppercase(),
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = FirewallColors.textMuted,
    )
}

/**
 * Draws one outlined summary tile: a small muted label above a large value. The color argument
 * tints only the value, and both lines are cut to one line with an ellipsis so tiles keep a fixed
 * height.
 */
@Composable
internal fun MonitorKpiTile(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                value,
                style = MaterialTheme.typography.headlineSmall,
                fontFamily = FirewallFonts.display,
                fontWeight = FontWeight.SemiBold,
                color = color,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Runs one export for the given kind and target uri in the passed scope. With
 * rememberCoroutineScope, that work is cancelled if the screen leaves the composition.
 */
internal fun exportTo(
    scope: CoroutineScope,
    exportMessage: MutableState<String?>,
    store: ConnectionMonitorStore,
    context: Context,
    exportIsError: MutableState<Boolean>,
    kind: String,
    uri: Uri
) {
    // Clearing the message first hides the previous outcome while the new export runs.
    exportMessage.value = null
    scope.launch {
        // getOrThrow turns a failed Result into an exception, so runCatching funnels both thrown
        // errors and returned failures into a single failure result.
        val result = withContext(Dispatchers.IO) { runCatching { exportEntries(kind, store, context, uri).getOrThrow() } }
        // The handlers run after withContext returns, so both state writes happen on the launching
        // scope's context.
        result.onSuccess {
            exportIsError.value = false
            exportMessage.value = context.getString(R.string.monitor_exported)
        }
        result.onFailure { e ->
            exportIsError.value = true
            // When the exception has no message, error_unknown is used as the detail text.
            exportMessage.value = context.getString(
                R.string.monitor_export_failed,
                e.message ?: context.getString(R.string.error_unknown)
            )
        }
    }
}
