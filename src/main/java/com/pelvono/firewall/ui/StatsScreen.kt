package com.pelvono.firewall.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.DnsStatisticsStore
import com.pelvono.firewall.vpn.MonitorDestinations
import com.pelvono.firewall.vpn.NetworkUsageStatsProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All stats sections share one LazyColumn with a scrollbar at its right edge. DNS statistics and
 * connections reload on their refresh key and on monitor updates; network usage reloads on its
 * own refresh key.
 */
@Composable
fun StatsScreen() {
    val context = LocalContext.current
    val statisticsStore = remember { DnsStatisticsStore(context) }
    val connectionStore = remember { ConnectionMonitorStore(context) }
    val networkProvider = remember { NetworkUsageStatsProvider(context) }
    // Any emission from the shared monitor flow restarts both DNS effects below, so every section
    // tracks live connection changes.
    val monitorUpdates by ConnectionMonitorStore.updates.collectAsState()

    var dnsRefreshKey by remember { mutableIntStateOf(0) }
    var networkRefreshKey by remember { mutableIntStateOf(0) }
    var networkLoading by remember { mutableStateOf(false) }
    var networkSnapshot by remember { mutableStateOf<NetworkUsageStatsProvider.Snapshot?>(null) }
    var dnsLoading by remember { mutableStateOf(false) }
    var expandedAppUid by remember { mutableStateOf<Int?>(null) }
    var networkError by remember { mutableStateOf<String?>(null) }
    // An all-zero snapshot lets every section render before the first load finishes.
    var statistics by remember {
        mutableStateOf(
            DnsStatisticsStore.Snapshot(0, 0, 0, 0, 0, 0, emptyList(), emptyMap(), emptyList()),
        )
    }
    var connectionEntries by remember { mutableStateOf(emptyList<ConnectionMonitorStore.Entry>()) }
    var expandedDestinations by remember { mutableStateOf<List<MonitorDestinations.Summary>>(emptyList()) }
    // The summary is recomputed only when a new entries list is assigned, not on every
    // recomposition.
    val connectionSummary = remember(connectionEntries) { connectionStore.summary(connectionEntries) }

    // A change to either key cancels an in-flight load and starts a new one, so older results
    // never overwrite newer ones. Both states are assigned back on the composition side after the
    // IO work returns.
    LaunchedEffect(dnsRefreshKey, monitorUpdates) {
        val (snapshot, entries) = withContext(Dispatchers.IO) {
            loadDnsStats(statisticsStore, connectionStore)
        }
        statistics = snapshot
        connectionEntries = entries
    }
    // Clearing on collapse keeps a previously expanded app's destinations from showing under
    // another row. The refresh keys keep an open row current.
    LaunchedEffect(expandedAppUid, dnsRefreshKey, monitorUpdates) {
        val uid = expandedAppUid ?: run {
            expandedDestinations = emptyList()
            return@LaunchedEffect
        }
        expandedDestinations = withContext(Dispatchers.IO) { loadDestinations(connectionStore, uid) }
    }
    // The finally block resets the loading flag on success, failure and cancellation alike.
    LaunchedEffect(networkRefreshKey) {
        networkLoading = true
        try {
            networkSnapshot = withContext(Dispatchers.IO) {
                fetchNetworkSnapshot(networkProvider)
            }
        } catch (err: Exception) {
            // A failure replaces the previous snapshot with one that carries only the message. The
            // message falls back to a generic string when the exception has none.
            val message = err.message ?: context.getString(R.string.error_unknown)
            networkSnapshot = NetworkUsageStatsProvider.Snapshot(error = message)
        } finally {
            networkLoading = false
        }
    }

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
            item { StatsItem1(dnsRefreshKey, networkRefreshKey) }
            item { StatsItem2() }
            item { StatsItem3(connectionSummary) }
            item { StatsItem4(statistics) }
            item {
                StatsItem5(
                    context = context,
                    networkLoading = networkLoading,
                    networkRefreshKey = networkRefreshKey,
                    networkSnapshot = networkSnapshot,
                    networkError = networkError,
                    dnsLoading = dnsLoading,
                    expandedAppUid = expandedAppUid,
                    expandedDestinations = expandedDestinations,
                )
            }
            // A local copy lets the delegated state be smart-cast to non-null.
            val error = networkError
            if (error != null) {
                item { StatsItemError(error) }
            }

            item { StatsItem6(statistics) }
            item { StatsItem7() }
            // An empty app list shows a placeholder row in place of the per-app items.
            if (statistics.apps.isEmpty()) {
                item{StatsItem8()}
            } else {
                // Keys must be unique package names, because LazyColumn rejects duplicate keys.
                items(statistics.apps, key = { it.packageName }) { app -> AppStatsRow(app) }
            }
            item { StatsItem9(statistics) }
            item { StatsItem10(statistics) }
        }

        // The scrollbar is drawn over the list inside the Box and shares its scroll state.
        BBScrollbar(
            listState = listState,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 2.dp),
        )
    }
}

/**
 * The label may wrap to two lines while the value stays on one line, and both are ellipsized when
 * too long.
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
