/*
 * Builds the firewall tab: a scrolling list of installed apps with per-app allow, Wi-Fi, mobile
 * and DNS switches, filter chips and bulk actions, plus a bottom sheet with one app's recent
 * connections. FirewallScreen owns all state: it loads apps and the tunnel-mode flag off the main
 * thread whenever a refresh counter changes, filters them in memory, and passes the state holders
 * down so list items can write them back. Each rule change in the list follows the same order: a
 * RuleStore setter, then onRulesChanged, then a bump of the refresh counter, which reloads the
 * list. The sheet rereads its connection list whenever the selected app or the monitor's update
 * signal changes.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.data.AppEntry
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Entry composable for the tab. fullTunnel only feeds ModeCard and onOpenEngineTab is only passed
 * through to it. onRulesChanged runs after every store write made from this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirewallScreen(
    fullTunnel: Boolean,
    onRulesChanged: () -> Unit,
    onOpenEngineTab: () -> Unit
) {
    val context = LocalContext.current
    val pm = context.packageManager
    // Both stores are remembered, so one instance of each lives while the screen stays in
    // composition instead of being rebuilt on every recomposition.
    val ruleStore = remember { RuleStore(context) }
    val flowStore = remember { ConnectionMonitorStore(context) }
    // Search text, filter and the system-apps switch use rememberSaveable, so they survive
    // activity recreation. The refresh counter and the selected app use plain remember and reset,
    // so an open sheet closes after a rotation.
    val showSystemState = rememberSaveable { mutableStateOf(false) }
    val searchState = rememberSaveable { mutableStateOf("") }
    val filterState = rememberSaveable { mutableStateOf(FirewallFilter.ALL) }
    // This counter only keys the loading effect below. Each increment, from a row or a bulk
    // button, reloads the app list.
    val refreshKeyState = remember { mutableIntStateOf(0) }
    // A non-null value means the inspector sheet is open for that app, and setting it to null
    // closes the sheet.
    val selectedInspectorAppState = remember { mutableStateOf<AppEntry?>(null) }
    // These are delegated reads for this function. The holders themselves are also handed to the
    // list items, which write through them.
    val showSystem by showSystemState
    val search by searchState
    val filter by filterState
    val refreshKey by refreshKeyState
    var selectedInspectorApp by selectedInspectorAppState

    // The flag starts as true, so until the first load finishes the mode card shows the
    // full-tunnel look.
    val fullTunnelEnabledState = remember { mutableStateOf(true) }
    var fullTunnelEnabled by fullTunnelEnabledState
    // The list is empty until the first load completes, so the empty-apps message shows briefly at
    // start.
    var apps by remember { mutableStateOf<List<AppEntry>>(emptyList()) }
    var selectedInspectorFlows by remember { mutableStateOf<List<ConnectionMonitorStore.Entry>>(emptyList()) }

    // Runs on first composition with key 0 and again on every refreshKey change. If the key
    // changes while a load is still running, that load is cancelled and restarted. Package and
    // rule reads run on Dispatchers.IO. The state writes below run after withContext returns, back
    // on the effect's own dispatcher.
    LaunchedEffect(refreshKey) {
        val state = withContext(Dispatchers.IO) {
            loadApps(pm, ruleStore)
        }
        // loadApps returns a pair: first is the stored tunnel-mode flag, second is the app list.
        fullTunnelEnabled = state.first
        apps = state.second
    }

    // updates is collected as Compose state. Each new value recomposes the screen and reruns the
    // effect below, so an open sheet keeps up with newly logged connections.
    val flowUpdate by ConnectionMonitorStore.updates.collectAsState()
    // Keyed on the package name rather than the AppEntry, so only a different app or a new monitor
    // update causes a refetch. With nothing selected, the list is cleared without touching
    // storage.
    LaunchedEffect(selectedInspectorApp?.packageName, flowUpdate) {
        val target = selectedInspectorApp
        selectedInspectorFlows = if (target == null) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                recentEntries(flowStore, target)
            }
        }
    }
    // Recomputed only when the app list, search text, filter or system switch changes, and an app
    // must pass all three checks. Search ignores case on label and package name. It matches the
    // UID as a substring of its decimal form, so typing 10 matches UID 10123 and UID 1010. A blank
    // search, spaces included, matches every app.
    val visibleApps = remember(
        apps,
        showSystem,
        search,
        filter
    ) {
        apps.filter { app ->
            val systemVisible = showSystem || !app.isSystem
            val matchesSearch = search.isBlank() ||
                app.label.contains(search, ignoreCase = true) ||
                app.packageName.contains(search, ignoreCase = true) ||
                app.uid.toString().contains(search)
            // SHARED_UID keeps only apps whose sharedUidPackages list is non-empty.
            val matchesFilter = when (filter) {
                FirewallFilter.ALL -> true
                FirewallFilter.ALLOWED -> app.allowed
                FirewallFilter.BLOCKED -> !app.allowed
                FirewallFilter.SHARED_UID -> app.sharedUidPackages.isNotEmpty()
            }
            systemVisible && matchesSearch && matchesFilter
        }
    }
    // Counts come from the full list, not the visible one, so the chip numbers ignore search text
    // and the system switch. For example, 40 apps with 5 blocked always show Allowed (35) and
    // Blocked (5), whatever is typed.
    val allowedCount = remember(apps) {
        apps.count { it.allowed }
    }
    val blockedCount = remember(apps) {
        apps.count { !it.allowed }
    }
    // List state is hoisted here so the scrollbar overlaid in the same Box tracks the list's
    // scroll position.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)
    ) {
        // Passes the state holders, not their values, so the items can change search, filter,
        // system switch, refresh counter and selection. The returned value is invoked with this
        // LazyListScope.
        FirewallListItems(
            visibleApps,
            onOpenEngineTab,
            fullTunnel,
            searchState,
            filterState,
            showSystemState,
            allowedCount,
            blockedCount,
            fullTunnelEnabledState,
            ruleStore,
            onRulesChanged,
            refreshKeyState,
            selectedInspectorAppState
        ).invoke(this)
    }
        // Declared after the list inside the Box, so it is drawn on top, against the right edge.
        BBScrollbar(
            listState,
            Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 2.dp)
        )
    }

    // The sheet exists only while an app is selected. Dismissing it by swipe or scrim clears the
    // selection, as does the Close button.
    selectedInspectorApp?.let { app ->
        ModalBottomSheet(onDismissRequest = { selectedInspectorApp = null }) {
            // When no icon is available the header shows only the text column; unlike the card,
            // there is no initials fallback here.
            val appIcon = rememberAppIcon(app.packageName)
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (appIcon != null) {
                        Image(
                            bitmap = appIcon,
                            contentDescription = app.label,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(MaterialTheme.shapes.medium)
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        BBSingleLine(
                            app.label,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // The monospace font keeps the package name and UID easy to read character
                        // by character.
                        BBSingleLine(
                            "${app.packageName} · UID ${app.uid}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = FirewallFonts.mono
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The shared-UID notice appears only when other packages share this app's UID, and
                // those packages are named inside it.
                if (app.sharedUidPackages.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = FirewallColors.warningBg
                    ) {
                        SharedUidWarning(app)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Text(
                    stringResource(R.string.recent_app_connections),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                // An empty list means either the app is unselected or recentEntries returned
                // nothing for it.
                if (selectedInspectorFlows.isEmpty()) {
                    Text(
                        stringResource(R.string.no_app_connections),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // One row per entry, in the order recentEntries returned them, and every row
                    // is followed by a divider, the last one included.
                    selectedInspectorFlows.forEach { flow ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    flow.displayTarget(),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FirewallFonts.mono,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The second line joins protocol, localized network type and
                                // formatted time with middle dots.
                                BBSingleLine(
                                    "${flow.protocol} · ${localizedNetworkType(flow.networkType)} · ${flow.formattedTime()}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The colour is chosen by the raw result string: ALLOWED and RESOLVED
                            // are green, ERROR and BLOCKED are red, and any other value, unknown
                            // ones included, gets the warning colour. The displayed text goes
                            // through localizedFlowResult, so the colour comparison always uses
                            // the untranslated value.
                            Text(
                                localizedFlowResult(flow.result),
                                style = MaterialTheme.typography.labelSmall,
                                color = when (flow.result) {
                                    "ALLOWED", "RESOLVED" -> FirewallColors.success
                                    "ERROR", "BLOCKED" -> FirewallColors.danger
                                    else -> FirewallColors.warning
                                },
                                fontWeight = FontWeight.Bold
                            )
                        }
                        HorizontalDivider()
                    }
                }
                Spacer(Modifier.height(16.dp))
                BBButton(
                    onClick = { selectedInspectorApp = null },
                    modifier = Modifier.fillMaxWidth()
                ) { CloseButtonLabel() }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/** FirewallScreen's list items, added to the LazyColumn through [FirewallListItems]. */
internal fun addFirewallListItems(
    visibleApps: List<AppEntry>,
    onOpenEngineTab: () -> Unit,
    fullTunnel: Boolean,
    searchState: MutableState<String>,
    filterState: MutableState<FirewallFilter>,
    showSystemState: MutableState<Boolean>,
    allowedCount: Int,
    blockedCount: Int,
    fullTunnelEnabledState: MutableState<Boolean>,
    ruleStore: RuleStore,
    onRulesChanged: () -> Unit,
    refreshKeyState: MutableIntState,
    selectedInspectorAppState: MutableState<AppEntry?>,
    scope: LazyListScope
) {
    // The delegates are declared inside with(scope), so the item lambdas read and write
    // FirewallScreen's state through its holders rather than through copied values.
    with(scope) {
        var search by searchState
        var filter by filterState
        var showSystem by showSystemState
        var refreshKey by refreshKeyState
        var selectedInspectorApp by selectedInspectorAppState
        // Read-only here: the tunnel mode is changed on the Engine tab, never from this list.
        val fullTunnelEnabled by fullTunnelEnabledState
        // Fixed items come first, in this order: intro, mode card, divider, search field, spacer,
        // filter chips, system switch, bulk buttons. App rows or the empty message follow them.
        item {
            FirewallIntro()
        }
        item {
            ModeCard(
                fullTunnel = fullTunnel,
                fullTunnelEnabled = fullTunnelEnabled,
                onOpenEngineTab = onOpenEngineTab
            )
        }
        item { FilterHeader() }
        item { SearchField(search) { search = it } }
        item { Spacer(Modifier.height(8.dp)) }
        item {
            FilterSection(
                filter = filter,
                allowedCount = allowedCount,
                blockedCount = blockedCount
            ) { filter = it }
        }
        item {
            ShowSystemToggle(showSystem) { showSystem = it }
        }
        item {
            // The bulk buttons act on visibleApps, so the current search, filter and system switch
            // decide which apps get changed.
            EngineSummary(visibleApps, ruleStore, onRulesChanged) { refreshKey += 1 }
        }
        // When the filters leave nothing, a single message item takes the place of all rows.
        if (visibleApps.isEmpty()) {
            item { EmptyAppsMessage(search, filter, showSystem) }
        } else {
            // The package name is the item key, so rows keep their identity and remembered state
            // across reloads and filter changes. A package may appear only once, since LazyColumn
            // rejects duplicate keys.
            items(visibleApps, key = { it.packageName }) { app ->
                AppListItem(app, ruleStore, onRulesChanged, { refreshKey += 1 }) { selectedInspectorApp = app }
            }
        }
    }
}

/**
 * One app card: icon or initials, name and package line, master switch, then a wrapping row of
 * channel chips. A tap on the card body opens the inspector through onDetailsClick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppFirewallCard(
    app: AppEntry,
    onMasterChange: (Boolean) -> Unit,
    onWifiChange: () -> Unit,
    onMobileChange: () -> Unit,
    onDnsChange: () -> Unit,
    onDetailsClick: () -> Unit
) {
    // Takes the first letters of the first two words, uppercased. For example, "Open Maps Lite"
    // gives OM and a one-word label gives one letter. A label that is empty or only spaces falls
    // back to A. Dropping empty pieces handles double spaces. Locale.ROOT keeps the result the
    // same in every device locale, such as Turkish, where a lowercase i would otherwise become a
    // dotted capital.
    val initials = remember(app.label) {
        app.label
            .split(' ')
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.first().toString().uppercase(Locale.ROOT) }
            .ifEmpty { "A" }
    }
    // When this is null the initials box is drawn instead, tinted red if the app is blocked.
    val icon = rememberAppIcon(app.packageName)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDetailsClick() },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = app.label,
                        modifier = Modifier
                            .size(38.dp)
                            .clip(MaterialTheme.shapes.medium)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(MaterialTheme.shapes.medium)
                            .background(
                                if (app.allowed) MaterialTheme.colorScheme.surfaceVariant
                                else FirewallColors.dangerBg
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            initials,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = if (app.allowed) MaterialTheme.colorScheme.onSurface else FirewallColors.dangerOnTint
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        app.label,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        "${app.packageName} · UID ${app.uid}",
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FirewallFonts.mono,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    if (app.sharedUidPackages.isNotEmpty()) {
                        Text(
                            stringResource(R.string.shared_uid_badge),
                            style = MaterialTheme.typography.labelSmall,
                            color = FirewallColors.warning
                        )
                    }
                }
                // The switch passes its new checked value straight to onMasterChange. The card
                // holds no toggle state of its own, so the switch only moves once the reloaded app
                // arrives.
                Switch(
                    checked = app.allowed,
                    onCheckedChange = onMasterChange
                )
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The value AppFirewallCardContent returns is applied to the FlowRow scope. The
                // three channel callbacks carry no value because the caller flips the current
                // setting.
                AppFirewallCardContent(
                    app = app,
                    onToggleWifi = onWifiChange,
                    onToggleMobile = onMobileChange,
                    onToggleDns = onDnsChange
                )(this)
            }
        }
    }
}

/**
 * Chip for one channel. active selects green colours, otherwise neutral ones. enabled goes to the
 * Surface, so a disabled chip ignores taps. The 48 dp minimum height keeps the touch target at the
 * usual Material size while the content stays small.
 */
@Composable
internal fun ChannelToggleChip(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    active: Boolean,
    onClick: () -> Unit
) {
    val tone = if (active) FirewallColors.successBg else MaterialTheme.colorScheme.surfaceVariant
    val border = if (active) {
        // The active border is the success colour at 35% opacity.
        FirewallColors.success.copy(alpha = 0.35f)
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }
    Surface(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        color = tone,
        border = BorderStroke(1.dp, border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The icon has no content description because the label next to it already names the
            // channel.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (active) FirewallColors.successOnTint else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = if (active) FirewallColors.successOnTint else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun FirewallIntro() {
    // Page header built from three fixed string resources; it takes no state.
    BBPageHeader(
        eyebrow = stringResource(R.string.firewall_tab),
        title = stringResource(R.string.firewall_page_title),
        subtitle = stringResource(R.string.firewall_page_desc)
    )
}

/**
 * fullTunnel is whether the VPN runs; fullTunnelEnabled is the stored tunnel mode. Tapping the
 * card opens the Engine tab, where the mode is changed.
 */
@Composable
private fun ModeCard(fullTunnel: Boolean, fullTunnelEnabled: Boolean, onOpenEngineTab: () -> Unit) {
    // Background, title and title colour all follow fullTunnelEnabled: green with the full-tunnel
    // title, otherwise warning colours with the DNS-only title.
    Surface(
        onClick = onOpenEngineTab,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        shape = MaterialTheme.shapes.large,
        color = if (fullTunnelEnabled) FirewallColors.successBg else FirewallColors.warningBg
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                stringResource(if (fullTunnelEnabled) R.string.mode_full_tunnel else R.string.mode_dns_only),
                fontWeight = FontWeight.SemiBold,
                color = if (fullTunnelEnabled) FirewallColors.successOnTint else FirewallColors.warningOnTint
            )
            // Blocking an app needs the full tunnel; DNS-only mode says so.
            if (!fullTunnelEnabled) {
                Text(stringResource(R.string.full_tunnel_notice), style = MaterialTheme.typography.bodySmall)
            }
            // This hint does not depend on the mode. It shows whenever the caller reports the VPN
            // as not running, so both notices can appear together.
            if (!fullTunnel) {
                Text(
                    stringResource(R.string.vpn_inactive_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = FirewallColors.warning
                )
            }
        }
    }
}

@Composable
private fun FilterHeader() {
    // Draws only a hairline divider with 12 dp below it, separating the mode card from the search
    // field.
    HorizontalDivider(modifier = Modifier.padding(bottom = 12.dp), color = FirewallColors.hairline)
}

@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    // Single-line field. Every keystroke goes to onValueChange, which writes the saveable search
    // state and so refilters the list.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.search)) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        singleLine = true,
        shape = MaterialTheme.shapes.large
    )
}

@Composable
private fun FilterSection(
    filter: FirewallFilter,
    allowedCount: Int,
    blockedCount: Int,
    onSelect: (FirewallFilter) -> Unit
) {
    // The chips scroll sideways instead of wrapping when they do not fit the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A chip is shown as selected when it equals the current filter. Only ALLOWED and BLOCKED
        // show counts.
        BBFilterChip(filter == FirewallFilter.ALL, { onSelect(FirewallFilter.ALL) }) {
            Text(stringResource(R.string.filter_all))
        }
        BBFilterChip(filter == FirewallFilter.ALLOWED, { onSelect(FirewallFilter.ALLOWED) }) {
            Text("${stringResource(R.string.status_allowed)} ($allowedCount)")
        }
        BBFilterChip(filter == FirewallFilter.BLOCKED, { onSelect(FirewallFilter.BLOCKED) }) {
            Text("${stringResource(R.string.status_blocked)} ($blockedCount)")
        }
        BBFilterChip(filter == FirewallFilter.SHARED_UID, { onSelect(FirewallFilter.SHARED_UID) }) {
            Text(stringResource(R.string.filter_shared_uid))
        }
    }
}

@Composable
private fun ShowSystemToggle(showSystem: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.system_apps), modifier = Modifier.weight(1f))
        // Off by default. While off, apps flagged isSystem are dropped by the visibleApps filter.
        Switch(checked = showSystem, onCheckedChange = onChange)
    }
}

/** Allows or blocks every app the list shows now, in one store write. */
@Composable
private fun EngineSummary(
    visibleApps: List<AppEntry>,
    ruleStore: RuleStore,
    onRulesChanged: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Writes the package names of the rows on screen when the lambda was built; for example, a
        // search matching three apps changes exactly those three. With an empty list the call
        // still runs with no names, and the notify and reload follow anyway.
        BBOutlinedButton(
            onClick = {
                ruleStore.setBulkAllowed(visibleApps.map { it.packageName }, true)
                onRulesChanged()
                onRefresh()
            },
            modifier = Modifier.weight(1f),
            contentColor = FirewallColors.success
        ) { Text(stringResource(R.string.allow_visible)) }
        BBOutlinedButton(
            onClick = {
                ruleStore.setBulkAllowed(visibleApps.map { it.packageName }, false)
                onRulesChanged()
                onRefresh()
            },
            modifier = Modifier.weight(1f),
            contentColor = FirewallColors.danger
        ) { Text(stringResource(R.string.block_visible)) }
    }
}

@Composable
private fun EmptyAppsMessage(search: String, filter: FirewallFilter, showSystem: Boolean) {
    // The same text is shown whatever search, filter or switch emptied the list.
    Text(
        stringResource(R.string.no_apps),
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** A row of the list: each change is saved, sent to a running tunnel, then the list reloads. */
@Composable
private fun AppListItem(
    app: AppEntry,
    ruleStore: RuleStore,
    onRulesChanged: () -> Unit,
    onRefresh: () -> Unit,
    onDetailsClick: () -> Unit
) {
    // The Wi-Fi, mobile and DNS callbacks store the inverse of the value held in app, which is the
    // state as of the last reload; for example, a wifiAllowed of true stores false.
    Box(modifier = Modifier.padding(vertical = 4.dp)) {
        AppFirewallCard(
            app = app,
            onMasterChange = {
                ruleStore.setAllowed(app.packageName, it)
                onRulesChanged()
                onRefresh()
            },
            onWifiChange = {
                ruleStore.setWifiAllowed(app.packageName, !app.wifiAllowed)
                onRulesChanged()
                onRefresh()
            },
            onMobileChange = {
                ruleStore.setMobileAllowed(app.packageName, !app.mobileAllowed)
                onRulesChanged()
                onRefresh()
            },
            onDnsChange = {
                ruleStore.setDnsAllowed(app.packageName, !app.dnsAllowed)
                onRulesChanged()
                onRefresh()
            },
            onDetailsClick = onDetailsClick
        )
    }
}

@Composable
private fun SharedUidWarning(app: AppEntry) {
    // The sharing packages fill the resource's placeholder, joined by a comma and a space; for
    // example, two packages give "com.example.a, com.example.b".
    Text(
        stringResource(R.string.shared_uid_warning, app.sharedUidPackages.joinToString(", ")),
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = FirewallColors.warningOnTint
    )
}

@Composable
private fun CloseButtonLabel() {
    Text(stringResource(R.string.close))
}
