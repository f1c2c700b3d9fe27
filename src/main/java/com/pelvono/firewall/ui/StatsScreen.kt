/*
 * Builds the statistics screen: three LaunchedEffects load DNS statistics with connection entries,
 * the destinations of the expanded app, and network usage on the IO dispatcher, then write the
 * results into remembered Compose state that one LazyColumn reads. The effects restart whenever
 * one of their keys changes: the two refresh keys, the values collected from
 * ConnectionMonitorStore.updates, and the expanded app UID. StatsNetworkSection and NetworkAppRow
 * share that expanded UID, so toggling a row reruns the destinations effect. KPI cards and the
 * list items draw whatever the latest loads have stored.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.DnsStatisticsStore
import com.pelvono.firewall.vpn.MonitorDestinations
import com.pelvono.firewall.vpn.NetworkUsageStatsProvider
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * All stats sections share one LazyColumn with a scrollbar at its right edge. DNS statistics and
 * connections reload on their refresh key and on monitor updates; network usage reloads on its
 * own refresh key.
 */
@Composable
fun StatsScreen() {
    // The context builds the three stores, supplies the fallback error string and starts the
    // usage-access settings activity.
    val context = LocalContext.current
    // remember keeps each store for the life of this composition instead of building a new one on
    // every recomposition.
    val statisticsStore = remember { DnsStatisticsStore(context) }
    val connectionStore = remember { ConnectionMonitorStore(context) }
    val networkProvider = remember { NetworkUsageStatsProvider(context) }
    // Every new value emitted by the monitor becomes a key of the first two effects, so monitor
    // activity reloads the statistics and the open destinations list.
    val monitorUpdates by ConnectionMonitorStore.updates.collectAsState()

    // These ints act only as effect keys: their numbers mean nothing, and any change to them
    // restarts the matching load.
    val dnsRefreshKey = remember { mutableIntStateOf(0) }
    val networkRefreshKey = remember { mutableIntStateOf(0) }
    var networkLoading by remember { mutableStateOf(false) }
    var networkSnapshot by remember { mutableStateOf<NetworkUsageStatsProvider.Snapshot?>(null) }
    var dnsLoading by remember { mutableStateOf(false) }
    // This stays a MutableState holder rather than a delegated var, because StatsNetworkSection
    // both reads and writes it. A null value means no row is expanded.
    val expandedAppUid = remember { mutableStateOf<Int?>(null) }
    var networkError by remember { mutableStateOf<String?>(null) }
    // The zeroed snapshot lets the KPI and totals cards render zeros until the first load returns.
    // The holder itself is passed to the item builders below.
    val statistics = remember {
        mutableStateOf(
            DnsStatisticsStore.Snapshot(0, 0, 0, 0, 0, 0, emptyList(), emptyMap(), emptyList()),
        )
    }
    var connectionEntries by remember { mutableStateOf(emptyList<ConnectionMonitorStore.Entry>()) }
    var expandedDestinations by remember { mutableStateOf<List<MonitorDestinations.Summary>>(emptyList()) }
    // The summary is recomputed only when a load assigns a new entries list, not on every
    // recomposition.
    val connectionSummary = remember(connectionEntries) { connectionStore.summary(connectionEntries) }

    // A change to either key cancels an in-flight load and starts a new one, so older results
    // never overwrite newer ones. Both states are assigned back on the composition side after the
    // IO work returns; a cancelled load leaves the loading flag to the load that replaced it.
    LaunchedEffect(dnsRefreshKey.intValue, monitorUpdates) {
        dnsLoading = true
        try {
            // The IO work returns the DNS snapshot and the monitor entries as one pair, so both
            // states are updated from the same load.
            val (snapshot, entries) = withContext(Dispatchers.IO) {
                loadStatsAndMonitor(statisticsStore, connectionStore)
            }
            statistics.value = snapshot
            connectionEntries = entries
        } finally {
            if (isActive) dnsLoading = false
        }
    }
    // The monitor and refresh keys are included so an open destinations list refreshes together
    // with the statistics.
    LaunchedEffect(expandedAppUid.value, dnsRefreshKey.intValue, monitorUpdates) {
        // With no row expanded, the effect clears any old destinations and skips the IO call.
        val uid = expandedAppUid.value ?: run {
            expandedDestinations = emptyList()
            return@LaunchedEffect
        }
        expandedDestinations = withContext(Dispatchers.IO) { loadDestinations(connectionStore, uid) }
    }
    // The finally block resets the loading flag on success and failure. A cancelled load is
    // neither a failure nor the owner of the flag: the load that replaced it is.
    LaunchedEffect(networkRefreshKey.intValue) {
        networkLoading = true
        try {
            val snapshot = withContext(Dispatchers.IO) {
                loadNetworkStats(networkProvider)
            }
            networkSnapshot = snapshot
            // A snapshot can carry its own error. Copying it here also clears an earlier error
            // when the new value is null.
            networkError = snapshot.error
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (err: Exception) {
            // If the exception has no message, a localized generic text is used instead.
            val message = err.message ?: context.getString(R.string.error_unknown)
            // A non-null snapshot gets the section past its early return, so it can show its error
            // line, unless that snapshot reports permissionRequired.
            networkSnapshot = NetworkUsageStatsProvider.Snapshot(error = message)
            networkError = message
        } finally {
            if (isActive) networkLoading = false
        }
    }

    // The list and the scrollbar share one state, so the scrollbar follows the list's scroll
    // position.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                bottom = 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { statsHeaderItem(dnsRefreshKey, networkRefreshKey) }
            item { StatsPeriodHeader() }
            item { MonitorKpiTotalAllowRow(connectionSummary) }
            item { MonitorKpiBlockTrafficRow(connectionSummary) }
            item { StatsDnsKpis(statistics.value) }
            item {
                StatsNetworkSection(
                    context = context,
                    networkLoading = networkLoading,
                    networkSnapshot = networkSnapshot,
                    networkError = networkError,
                    dnsLoading = dnsLoading,
                    expandedAppUid = expandedAppUid,
                    expandedDestinations = expandedDestinations,
                )
            }
            // The local copy allows a smart cast, which the delegated networkError property does
            // not.
            val error = networkError
            if (error != null) {
                // StatsMessageItem(error) yields a function, which is called here with the item's
                // scope.
                item { StatsMessageItem(error)(this) }
            }

            item { StatsTotalsItem(statistics)(this) }
            item(content = StatsScreenSingletons.byAppHeader)
            val apps = statistics.value.apps
            if (apps.isEmpty()) {
                item(content = StatsScreenSingletons.emptyAppsText)
            } else {
                // Items are keyed by packageName so rows keep their identity across reloads.
                // LazyColumn requires keys to be unique, so two apps with the same packageName
                // would make it throw.
                items(apps.size, key = { apps[it].packageName }, itemContent = statsAppItem(apps))
            }
            item(content = statsProtocolsItem(statistics))
            item { dailyStatsItems(statistics) }
        }

        // The scrollbar is overlaid in the Box at the right edge, with 2 dp padding, inside the
        // list's 16 dp end padding.
        BBScrollbar(
            state = listState,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 2.dp),
        )
    }
}

/** The heading above the KPI cards. */
@Composable
private fun StatsPeriodHeader() {
    // The Row scope is handed to the shared periodHeader content.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatsScreenSingletons.periodHeader(this)
    }
}

/** The DNS counters: queries, resolved and blocked (errors show in the totals card). */
@Composable
private fun StatsDnsKpis(stats: DnsStatisticsStore.Snapshot) {
    // Each card has weight 1f, so the three cards split the row's width equally.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatKpiCard(
            label = stringResource(R.string.stats_queries),
            value = stats.queries.toString(),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        StatKpiCard(
            label = stringResource(R.string.stats_resolved),
            value = stats.resolved.toString(),
            color = FirewallColors.success,
            modifier = Modifier.weight(1f),
        )
        StatKpiCard(
            label = stringResource(R.string.stats_blocked),
            value = stats.blocked.toString(),
            color = FirewallColors.danger,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Android's 30-day Wi-Fi and mobile usage by app. Without usage access it shows the hint and a
 * button to the usage-access settings; a row expands to the app's destinations from the monitor.
 */
@Composable
private fun StatsNetworkSection(
    context: Context,
    networkLoading: Boolean,
    networkSnapshot: NetworkUsageStatsProvider.Snapshot?,
    networkError: String?,
    dnsLoading: Boolean,
    expandedAppUid: MutableState<Int?>,
    expandedDestinations: List<MonitorDestinations.Summary>,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(stringResource(R.string.network_stats_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.network_stats_scope), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            // The loading line appears above any earlier snapshot, so the old numbers stay visible
            // while a reload runs.
            if (networkLoading) {
                Text(stringResource(R.string.network_stats_loading), style = MaterialTheme.typography.bodySmall)
            }
            // Before the first network load finishes, only the title, the scope and possibly the
            // loading line are shown.
            val snapshot = networkSnapshot ?: return@Column
            when {
                // A missing usage-access permission is checked before the error, so it always
                // shows the grant button instead of the error line.
                snapshot.permissionRequired -> {
                    Text(stringResource(R.string.network_stats_permission), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    BBButton(onClick = { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }) {
                        Text(stringResource(R.string.network_stats_grant))
                    }
                }
                // The message itself follows in its own list item.
                networkError != null -> Text(
                    stringResource(R.string.network_stats_error),
                    style = MaterialTheme.typography.bodySmall,
                    color = FirewallColors.danger,
                )
                else -> {
                    // The system's medium date format follows the user's locale settings.
                    val dateFormat = DateFormat.getMediumDateFormat(context)
                    Text(
                        stringResource(
                            R.string.network_stats_period,
                            dateFormat.format(Date(snapshot.startTimeMillis)),
                            dateFormat.format(Date(snapshot.endTimeMillis)),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "${stringResource(R.string.stats_received)}: ${UiRuntime.formatBytes(snapshot.receivedBytes)} · " +
                            "${stringResource(R.string.stats_sent)}: ${UiRuntime.formatBytes(snapshot.sentBytes)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.network_stats_by_app), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    if (snapshot.apps.isEmpty()) {
                        Text(stringResource(R.string.network_stats_empty), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The rows are composed inside this Column, not lazily, so every app row is
                    // built at once.
                    for (app in snapshot.apps) {
                        NetworkAppRow(
                            app = app,
                            expanded = expandedAppUid.value == app.uid,
                            onToggle = { expandedAppUid.value = if (expandedAppUid.value == app.uid) null else app.uid },
                            dnsLoading = dnsLoading,
                            destinations = expandedDestinations,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one app's usage: label and total, package names or system-UID text, received and sent
 * bytes, and a toggle that reveals the destinations loaded for the expanded UID.
 */
@Composable
private fun NetworkAppRow(
    app: NetworkUsageStatsProvider.AppUsage,
    expanded: Boolean,
    onToggle: () -> Unit,
    dnsLoading: Boolean,
    destinations: List<MonitorDestinations.Summary>,
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BBSingleLine(app.label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The total uses a monospaced font so the byte figures line up from row to row.
            Text(UiRuntime.formatBytes(app.totalBytes), style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono)
        }
        // A UID without an installed package (system or removed apps) is named by its number.
        BBSingleLine(
            app.packageNames.ifBlank { stringResource(R.string.stats_system_uid, app.uid) },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FirewallFonts.mono,
        )
        Text(
            "${stringResource(R.string.stats_received)}: ${UiRuntime.formatBytes(app.receivedBytes)} · " +
                "${stringResource(R.string.stats_sent)}: ${UiRuntime.formatBytes(app.sentBytes)}",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onToggle) {
            Text(stringResource(if (expanded) R.string.stats_hide_destinations else R.string.stats_show_destinations))
        }
        if (expanded) {
            Text(stringResource(R.string.stats_destinations), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.stats_destinations_hint), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // dnsLoading belongs to the statistics effect, which restarts on the same refresh and
            // monitor keys. While it runs, an empty list reads as loading rather than as no
            // destinations.
            if (destinations.isEmpty()) {
                Text(
                    stringResource(if (dnsLoading) R.string.network_stats_loading else R.string.stats_destinations_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            for (destination in destinations) {
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    BBSingleLine(
                        destination.label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FirewallFonts.mono,
                    )
                    // E.g. 3 flows with 1,536 bytes give "3 · 1.5 KB".
                    Text("${destination.flows} · ${UiRuntime.formatBytes(destination.bytes)}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * A bordered KPI tile: the label may wrap to two lines, the value stays on one line, and both end
 * with an ellipsis when too long.
 */
@Composable
private fun StatKpiCard(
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
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The caller's color tints only the value, so the label keeps the neutral
            // onSurfaceVariant color.
            Text(
                text = value,
                style = MaterialTheme.typography.headlineSmall,
                color = color,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
