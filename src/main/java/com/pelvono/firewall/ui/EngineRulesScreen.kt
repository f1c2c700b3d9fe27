/*
 * Shows and edits the firewall engine's settings: tunnel mode, kill switch, boot start, tunnel
 * MTU, saved rule profiles, domain rules, network filter rules, blocklist subscriptions, backup
 * and restore, and an about block. Settings are read once from the stores when the screen is first
 * composed. Rule lists load on a background thread whenever a shared integer refresh counter
 * changes. Every edit writes to a store, then bumps that counter or calls one of the two callbacks
 * so the running engine picks up the change. Work started from file pickers goes through the
 * top-level handlers, which receive the screen's MutableState holders and report results by
 * writing into them.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleProfileStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.BlocklistSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Engine tab: tunnel mode, rule profiles, domain and network rules, blocklists, backup and about. */
@Composable
fun EngineRulesScreen(
    onRulesChanged: () -> Unit,
    onRestartVpnIfActive: () -> Unit,
) {
    // Each store is built once per composition from the current context and reused across
    // recompositions, so clicks and background loads all act on the same instances.
    val context = LocalContext.current
    val store = remember { RuleStore(context) }
    val domainStore = remember { DomainRuleStore(context) }
    val networkRuleStore = remember { NetworkFilterRuleStore(context) }
    val blocklistStore = remember { BlocklistSubscriptionStore(context) }
    val profileStore = remember { RuleProfileStore(context) }
    // Coroutines launched from this scope are tied to the screen's composition and are cancelled
    // when the screen leaves it.
    val coroutineScope = rememberCoroutineScope()

    // Changing this counter is the single signal to reload the rule lists. The holder itself is
    // kept, not just the delegated var, so top-level helpers can increment it from outside the
    // composable.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState

    // Engine-mode values are read synchronously from the store only on first composition and then
    // kept in memory. Code that changes the store behind the screen (reset, backup import) must
    // write these holders back, or the UI keeps showing stale values.
    val fullTunnelState = remember { mutableStateOf(store.isFullTunnelEnabled()) }
    var fullTunnel by fullTunnelState
    val killSwitchState = remember { mutableStateOf(store.isKillSwitchEnabled()) }
    var killSwitch by killSwitchState
    val autoStartOnBootState = remember { mutableStateOf(store.isAutoStartOnBoot()) }
    var autoStartOnBoot by autoStartOnBootState
    // The MTU is held as text so the field can be empty or half-typed. It is parsed only when
    // Apply is pressed.
    val mtuInputState = remember { mutableStateOf(store.tunnelMtu().toString()) }
    var mtuInput by mtuInputState
    // Marks the MTU field as invalid after a rejected Apply. Any edit to the field clears it.
    val mtuErrorState = remember { mutableStateOf(false) }
    var mtuError by mtuErrorState

    // The rule lists start empty and stay empty until the first background load finishes, so the
    // empty-state texts show briefly on entry.
    var domainRules by remember { mutableStateOf<List<DomainRuleStore.Rule>>(emptyList()) }
    var networkRules by remember { mutableStateOf<List<NetworkFilterRuleStore.Rule>>(emptyList()) }
    // This list is kept as a state holder instead of a delegated var so it can be handed to the
    // blocklist section, which reads it from there.
    val subscriptions = remember { mutableStateOf<List<BlocklistSubscriptionStore.Subscription>>(emptyList()) }
    var profiles by remember { mutableStateOf<List<RuleProfileStore.Profile>>(emptyList()) }

    // Indexed blocklist entry count, loaded with the rule lists.
    val indexedBlocklistEntries = remember { mutableIntStateOf(0) }

    // Both values are collected from flows held on the types themselves, not on this screen. The
    // screen recomposes whenever a sync or count change elsewhere emits a new value.
    val activeEntryCount = BlocklistSubscriptionStore.activeEntryCount.collectAsState()
    val isSyncing = BlocklistSyncManager.isSyncing.collectAsState()

    // Auto-sync interval in hours.
    val autoSyncHours = remember { mutableIntStateOf(0) }

    // This runs on first composition and again each time refresh changes. A newer key cancels a
    // load that is still running, so only the latest snapshot is applied.
    LaunchedEffect(refresh) {
        // Store reads happen on the IO dispatcher. The assignments below run back in the effect's
        // coroutine, so the state writes happen off the IO thread.
        val snapshot = withContext(Dispatchers.IO) {
            loadRulesSnapshot(domainStore, networkRuleStore, blocklistStore, profileStore)
        }
        domainRules = snapshot.domain
        networkRules = snapshot.network
        // The subscription list and the two integer holders are assigned through .value and
        // .intValue because they are kept as raw holders and shared with the blocklist section.
        subscriptions.value = snapshot.subscriptions
        profiles = snapshot.profiles
        indexedBlocklistEntries.intValue = snapshot.indexedEntries
        autoSyncHours.intValue = snapshot.autoSyncHours
    }

    // Domain-rule form state.
    var domainPattern by rememberSaveable { mutableStateOf("") }
    // New domain rules default to BLOCK. This choice is kept only in memory, unlike the saveable
    // pattern and note text.
    var domainAction by remember { mutableStateOf(DomainRuleStore.Action.BLOCK) }
    var domainNote by rememberSaveable { mutableStateOf("") }

    // Network-filter-rule form state.
    var netTarget by rememberSaveable { mutableStateOf("") }
    // New network rules default to any protocol with a BLOCK action.
    var netProtocol by remember { mutableStateOf(NetworkFilterRuleStore.Protocol.ANY) }
    var netAction by remember { mutableStateOf(NetworkFilterRuleStore.Action.BLOCK) }
    var netNote by rememberSaveable { mutableStateOf("") }
    // Set only when the store refuses a new network rule. It drives the field's error state and
    // its supporting text.
    var netTargetError by remember { mutableStateOf(false) }

    // Blocklist form and outcome state.
    val blocklistName = rememberSaveable { mutableStateOf("") }
    val blocklistUrl = rememberSaveable { mutableStateOf("") }
    // Blocklist status is a text plus an error flag. The import handler and the blocklist section
    // both write these.
    val blocklistUrlError = remember { mutableStateOf(false) }
    // A null message hides the blocklist status line. The picker handlers clear it before starting
    // new work, so no stale text shows while that work runs.
    val blocklistMessage = remember { mutableStateOf<String?>(null) }
    val blocklistError = remember { mutableStateOf(false) }

    // Profile, backup and reset state.
    val profileNameState = rememberSaveable { mutableStateOf("") }
    var profileName by profileNameState
    // Feedback from saving or applying a profile, written by the coroutine helpers through this
    // holder.
    val profileMessageState = remember { mutableStateOf<String?>(null) }
    var profileMessage by profileMessageState
    // While true, the reset confirmation dialog at the end of the composable is shown.
    var confirmReset by remember { mutableStateOf(false) }
    // The backup message and error flag together decide the text and the color of the status line
    // in the backup section.
    val backupMessageState = remember { mutableStateOf<String?>(null) }
    var backupMessage by backupMessageState
    val backupErrorState = remember { mutableStateOf(false) }
    var backupError by backupErrorState

    // Imports a local blocklist file chosen by the user.
    val blocklistImportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Results come back through the message, error and refresh states. The screen state
            // stays here, so the import handler holds no state of its own.
            handleBlocklistUri(coroutineScope, blocklistMessage, context, blocklistStore, onRulesChanged, refreshState, blocklistError, uri)
        }
    }
    // Export writes a JSON backup to a user-chosen document.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            // The export needs only the message and error holders. It does not touch the
            // engine-mode state.
            handleExportUri(coroutineScope, backupMessageState, context, backupErrorState, uri)
        }
    }
    // Import restores a previously exported backup and reloads the engine settings.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Every engine-mode holder is passed in so a restored backup can overwrite what the
            // screen shows. The refresh counter is also passed so the rule lists reload from the
            // restored stores.
            handleRulesUri(
                coroutineScope, backupMessageState, context, onRulesChanged, onRestartVpnIfActive, blocklistStore, store,
                fullTunnelState, killSwitchState, autoStartOnBootState, mtuInputState, mtuErrorState, autoSyncHours,
                refreshState, backupErrorState, uri,
            )
        }
    }

    // One scroll state drives both the scrolling column and the overlay scrollbar drawn at the end
    // of the Box.
    val scrollState = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize()) {
        // imePadding keeps the focused text fields above the on-screen keyboard while the column
        // scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Static heading for the tab, built from string resources.
            BBPageHeader(
                eyebrow = stringResource(R.string.engine_tab),
                title = stringResource(R.string.engine_rules_title),
                subtitle = stringResource(R.string.engine_rules_subtitle),
            )

            // ── 1. Engine mode, kill switch, auto-start and MTU ─────────────────────
            CollapsibleSection(stringResource(R.string.engine_mode_title), stringResource(R.string.engine_mode_desc), defaultExpanded = true) {
                // The two chips work as a pair of exclusive options, both bound to the single
                // fullTunnel flag.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tapping the chip that is already selected does nothing, so it never causes a
                    // needless VPN restart. A real switch updates the UI, persists the flag, then
                    // asks for a restart.
                    BBFilterChip(selected = fullTunnel, label = { Text(stringResource(R.string.mode_full_tunnel)) }, onClick = {
                        if (!fullTunnel) { fullTunnel = true; store.setFullTunnelEnabled(true); onRestartVpnIfActive() }
                    })
                    // Mirror of the full-tunnel chip. It acts only when the mode actually changes
                    // from full tunnel to DNS only.
                    BBFilterChip(selected = !fullTunnel, label = { Text(stringResource(R.string.mode_dns_only)) }, onClick = {
                        if (fullTunnel) { fullTunnel = false; store.setFullTunnelEnabled(false); onRestartVpnIfActive() }
                    })
                }
                // Separates the mode chips from the kill switch row.
                HorizontalDivider()
                // The label column takes the spare width through weight, which pushes the switch
                // to the row's end.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.kill_switch_title), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.kill_switch_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The kill switch is persisted and then reported through onRulesChanged.
                    // Unlike a mode change, it does not request a VPN restart.
                    Switch(checked = killSwitch, onCheckedChange = {
                        killSwitch = it
                        store.setKillSwitchEnabled(it)
                        onRulesChanged()
                    })
                }
                HorizontalDivider()
                // Same layout as the kill switch row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.auto_boot_title), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        Text(stringResource(R.string.auto_boot_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Boot start is only persisted. No callback runs, because it does not change
                    // the running engine.
                    Switch(checked = autoStartOnBoot, onCheckedChange = {
                        autoStartOnBoot = it
                        store.setAutoStartOnBoot(it)
                    })
                }
                HorizontalDivider()
                // The MTU field and its Apply button share one row, with the field taking the
                // spare width.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Non-digits are stripped as the user types. For example, a pasted "1,500"
                    // becomes "1500".
                    OutlinedTextField(
                        value = mtuInput,
                        onValueChange = { v -> mtuInput = v.filter { it.isDigit() }; mtuError = false },
                        label = { Text(stringResource(R.string.tunnel_mtu_label)) },
                        isError = mtuError,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        modifier = Modifier.weight(1f),
                    )
                    // Only Apply validates and stores the MTU. Typing alone never changes the
                    // stored value.
                    BBOutlinedButton(onClick = {
                        val v = mtuInput.toIntOrNull()
                        if (v != null && v in 576..9000) {
                            mtuError = false
                            // The value is stored before the restart request, so a restarted
                            // tunnel reads the new MTU.
                            store.setTunnelMtu(v)
                            onRestartVpnIfActive()
                        } else {
                            // A rejected value is left in the field and is not stored.
                            mtuError = true
                        }
                    }) { Text(stringResource(R.string.apply_mtu)) }
                }
            }

            // ── 1b. Rule profiles ──────────────────────────────────────────────────
            CollapsibleSection(stringResource(R.string.profiles_title), stringResource(R.string.profiles_desc), defaultExpanded = false) {
                // The profile name field and the Save button share one row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = profileName,
                        onValueChange = { profileName = it },
                        label = { Text(stringResource(R.string.profile_name_label)) },
                        placeholder = { Text(stringResource(R.string.profile_name_placeholder)) },
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        modifier = Modifier.weight(1f),
                    )
                    // Saving runs in a coroutine so the store work stays off the click handler.
                    BBButton(
                        onClick = {
                            val name = profileName
                            coroutineScope.launch {
                                // The helper gets the name captured at click time, plus the name,
                                // message and refresh holders, so it can report back into this
                                // screen after the coroutine finishes.
                                saveProfileAndReport(context, profileStore, name, profileNameState, profileMessageState, refreshState)
                            }
                        },
                        enabled = profileName.isNotBlank(),
                    ) { Text(stringResource(R.string.save_profile)) }
                }
                // Profile messages are always drawn in the success color. There is no error flag
                // for this section.
                profileMessage?.let {
                    BBSingleLine(it, style = MaterialTheme.typography.labelSmall, color = FirewallColors.success, fontWeight = FontWeight.Medium)
                }
                // The empty-state text also shows before the first background load has filled the
                // list.
                if (profiles.isEmpty()) {
                    Text(stringResource(R.string.no_profiles), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Each row shows the name, mode and rule counts, with Apply and Delete
                    // buttons.
                    profiles.forEach { profile ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The text column takes the spare width, so the buttons keep their
                            // size.
                            Column(modifier = Modifier.weight(1f)) {
                                // The profile name is drawn on a single line.
                                BBSingleLine(profile.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                // The label comes from the profile's own saved flag, not from the
                                // current engine mode.
                                val modeLabel = if (profile.fullTunnel) stringResource(R.string.mode_full_tunnel) else stringResource(R.string.mode_dns_only)
                                // The summary reads as the mode followed by the app, domain and
                                // network rule counts. For example, "Full tunnel · 3 / 2 / 1"
                                // means three app rules, two domain rules and one network rule.
                                BBSingleLine(
                                    "$modeLabel · ${profile.appRules.size} / ${profile.domainRules.size} / ${profile.networkRules.size}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The profile id is captured before launching, so the coroutine refers
                            // to the clicked row even if the list reloads.
                            BBOutlinedButton(onClick = {
                                val id = profile.id
                                coroutineScope.launch {
                                    // The shown mode and kill switch are updated through the
                                    // states passed here. The lists reload through refresh.
                                    applyProfileAndReport(
                                        store, context, onRulesChanged, onRestartVpnIfActive, profileStore, id,
                                        fullTunnelState, killSwitchState, profileMessageState, refreshState,
                                    )
                                }
                            }) { Text(stringResource(R.string.apply_profile), style = MaterialTheme.typography.labelMedium) }
                            // The refresh bump comes after the delete call inside the same
                            // coroutine, so the reload runs after the delete returns.
                            IconButton(onClick = {
                                val id = profile.id
                                coroutineScope.launch { deleteSelectedProfile(profileStore, id); refresh++ }
                            }) { Icon(Icons.Rounded.Block, contentDescription = stringResource(R.string.delete_profile)) }
                        }
                        // Divider after each profile row.
                        HorizontalDivider()
                    }
                }
            }

            // ── 2. Domain rules ───────────────────────────────────────────────────
            CollapsibleSection(stringResource(R.string.domain_rules_title), stringResource(R.string.domain_rules_desc), defaultExpanded = false) {
                // The pattern is saved across configuration changes. No format is checked here;
                // the store's add decides whether the pattern is accepted.
                OutlinedTextField(
                    value = domainPattern,
                    onValueChange = { domainPattern = it },
                    label = { Text(stringResource(R.string.domain_pattern_label)) },
                    placeholder = { Text(stringResource(R.string.domain_pattern_placeholder)) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Exclusive BLOCK or ALLOW choice for the next domain rule.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    BBFilterChip(
                        selected = domainAction == DomainRuleStore.Action.BLOCK,
                        label = { Text(stringResource(R.string.action_block)) },
                        onClick = { domainAction = DomainRuleStore.Action.BLOCK },
                    )
                    BBFilterChip(
                        selected = domainAction == DomainRuleStore.Action.ALLOW,
                        label = { Text(stringResource(R.string.action_allow)) },
                        onClick = { domainAction = DomainRuleStore.Action.ALLOW },
                    )
                }
                // Optional note stored with the rule and shown under its pattern.
                OutlinedTextField(value = domainNote, onValueChange = { domainNote = it }, label = { Text(stringResource(R.string.domain_note_label)) }, singleLine = true, shape = MaterialTheme.shapes.large, modifier = Modifier.fillMaxWidth())
                // Adding a domain rule is disabled while the pattern is blank.
                BBButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = domainPattern.isNotBlank(),
                    onClick = {
                        val added = domainStore.add(domainPattern, domainAction, domainNote)
                        if (added != null) { domainPattern = ""; domainNote = ""; refresh++; onRulesChanged() }
                    },
                ) { Text(stringResource(R.string.add_domain_rule)) }

                // Divider between the add form and the list of existing rules.
                HorizontalDivider()
                // Shown until the first background load completes, and whenever no domain rules
                // exist.
                if (domainRules.isEmpty()) {
                    Text(stringResource(R.string.no_domain_rules), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Each rule row shows the pattern, action and note on the left, with a switch
                    // and a delete button on the right.
                    domainRules.forEach { rule ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted column lets a long pattern shrink to one ellipsized
                            // line instead of pushing the controls off screen.
                            Column(modifier = Modifier.weight(1f)) {
                                // The pattern uses the monospace font and is cut to one line.
                                Text(
                                    rule.pattern,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FirewallFonts.mono,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Small gap between the pattern and the action line.
                                Spacer(Modifier.height(4.dp))
                                // Action label, then the optional note.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The action is shown as a colored label, with the danger
                                    // color for BLOCK and the success color for ALLOW.
                                    Text(
                                        if (rule.action == DomainRuleStore.Action.BLOCK) stringResource(R.string.action_block) else stringResource(R.string.action_allow),
                                        color = if (rule.action == DomainRuleStore.Action.BLOCK) FirewallColors.danger else FirewallColors.success,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // A blank note draws nothing, so the row holds only the action
                                    // label.
                                    if (rule.note.isNotBlank()) {
                                        // The note takes the remaining width on its line and is
                                        // ellipsized.
                                        Text(
                                            rule.note,
                                            modifier = Modifier.weight(1f),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // Gap between the text column and the controls.
                            Spacer(Modifier.width(8.dp))
                            // Flips the stored rule's enabled flag.
                            Switch(checked = rule.enabled, onCheckedChange = {
                                val id = rule.id
                                coroutineScope.launch { toggleDomainRuleAndNotify(onRulesChanged, domainStore, id, refreshState) }
                            })
                            // Deletes by the captured id. Notifying the engine and reloading the
                            // list are left to the helper.
                            IconButton(onClick = {
                                val id = rule.id
                                coroutineScope.launch { deleteDomainRuleAndNotify(onRulesChanged, domainStore, id, refreshState) }
                            }) { Icon(Icons.Rounded.Block, contentDescription = stringResource(R.string.delete_rule)) }
                        }
                        // Divider after each domain rule row.
                        HorizontalDivider()
                    }
                }
            }

            // ── 3. Network filter rules (target / protocol / action) ────────────────
            CollapsibleSection(stringResource(R.string.net_rules_title), stringResource(R.string.net_rules_desc), defaultExpanded = false) {
                // Editing the target clears a previous rejection, so the error shows only for the
                // value the store last refused.
                OutlinedTextField(
                    value = netTarget,
                    onValueChange = { netTarget = it; netTargetError = false },
                    label = { Text(stringResource(R.string.net_target_label)) },
                    placeholder = { Text(stringResource(R.string.net_target_placeholder)) },
                    supportingText = if (netTargetError) {
                        { Text(stringResource(R.string.net_target_invalid)) }
                    } else {
                        // null removes the supporting text slot entirely.
                        null
                    },
                    singleLine = true,
                    isError = netTargetError,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Scrolls sideways so all protocol chips fit however many enum entries there are.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    // One chip per Protocol entry, in declaration order, labeled with the enum
                    // name as it stands.
                    NetworkFilterRuleStore.Protocol.entries.forEach { proto ->
                        BBFilterChip(
                            selected = netProtocol == proto,
                            label = { Text(proto.name) },
                            onClick = { netProtocol = proto },
                        )
                    }
                }
                // Exclusive BLOCK or ALLOW choice for the next network rule.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Selects BLOCK for the next network rule.
                    BBFilterChip(
                        selected = netAction == NetworkFilterRuleStore.Action.BLOCK,
                        label = { Text(stringResource(R.string.action_block)) },
                        onClick = { netAction = NetworkFilterRuleStore.Action.BLOCK },
                    )
                    // Selects ALLOW for the next network rule.
                    BBFilterChip(
                        selected = netAction == NetworkFilterRuleStore.Action.ALLOW,
                        label = { Text(stringResource(R.string.action_allow)) },
                        onClick = { netAction = NetworkFilterRuleStore.Action.ALLOW },
                    )
                }
                // The network note reuses the domain note label.
                OutlinedTextField(value = netNote, onValueChange = { netNote = it }, label = { Text(stringResource(R.string.domain_note_label)) }, singleLine = true, shape = MaterialTheme.shapes.large, modifier = Modifier.fillMaxWidth())
                // Adding a network rule is disabled while the target is blank.
                BBButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = netTarget.isNotBlank(),
                    onClick = {
                        val added = networkRuleStore.add(netTarget, netProtocol, netAction, netNote)
                        if (added != null) {
                            // On success the form is cleared, the list reloads and the engine is
                            // notified. Protocol and action keep their last selection.
                            netTarget = ""; netNote = ""; netTargetError = false; refresh++; onRulesChanged()
                        } else {
                            // The typed target stays in the field so the user can correct it.
                            netTargetError = true
                        }
                    },
                ) { Text(stringResource(R.string.add_net_rule)) }

                // Divider between the form and the network rule list.
                HorizontalDivider()
                // Empty-state text for network rules.
                if (networkRules.isEmpty()) {
                    Text(stringResource(R.string.no_net_rules), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Each row shows the target, protocol, action and note, with a switch and a
                    // delete button.
                    networkRules.forEach { rule ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted column keeps the switch and delete button visible when
                            // the target is long.
                            Column(modifier = Modifier.weight(1f)) {
                                // The target is shown in monospace on one line.
                                Text(
                                    rule.target,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FirewallFonts.mono,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Gap between the target and its detail line.
                                Spacer(Modifier.height(4.dp))
                                // Protocol, action and optional note on one line.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The protocol is shown by its raw enum name.
                                    Text(
                                        rule.protocol.name,
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // Same colored BLOCK or ALLOW label as the domain rows.
                                    Text(
                                        if (rule.action == NetworkFilterRuleStore.Action.BLOCK) stringResource(R.string.action_block) else stringResource(R.string.action_allow),
                                        color = if (rule.action == NetworkFilterRuleStore.Action.BLOCK) FirewallColors.danger else FirewallColors.success,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // The note is drawn only when it is not blank.
                                    if (rule.note.isNotBlank()) {
                                        // The note fills the rest of the line and is ellipsized.
                                        Text(
                                            rule.note,
                                            modifier = Modifier.weight(1f),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // Gap before the controls.
                            Spacer(Modifier.width(8.dp))
                            // Flips the stored rule's enabled flag.
                            Switch(checked = rule.enabled, onCheckedChange = {
                                val id = rule.id
                                coroutineScope.launch { toggleNetworkRuleAndNotify(onRulesChanged, networkRuleStore, id, refreshState) }
                            })
                            // The captured id is handed to the delete action.
                            IconButton(onClick = {
                                val id = rule.id
                                coroutineScope.launch { NetworkRuleDeleteAction(onRulesChanged, networkRuleStore, id, refreshState).run() }
                            }) { Icon(Icons.Rounded.Block, contentDescription = stringResource(R.string.delete_rule)) }
                        }
                        HorizontalDivider()
                    }
                }
            }

            // ── 4. Blocklists ──────────────────────────────────────────────────────
            CollapsibleSection(stringResource(R.string.blocklists_title), stringResource(R.string.blocklists_desc), defaultExpanded = false) {
                // The blocklist form values and messages live in this screen, so this section only
                // reads and writes the state holders passed to it.
                Column {
                    // The section object is built from the screen's shared holders on each
                    // recomposition, and its invoke() is called in this composable scope.
                    with(BlocklistSection(
                        subName = blocklistName,
                        subUrl = blocklistUrl,
                        blocklistStore = blocklistStore,
                        context = context,
                        activeBlocklistEntries = activeEntryCount,
                        indexedBlocklistEntries = indexedBlocklistEntries,
                        importBlocklistLauncher = blocklistImportLauncher,
                        isSyncingBlocklists = isSyncing,
                        blocklistStatusError = blocklistError,
                        blocklistStatus = blocklistMessage,
                        refresh = refreshState,
                        autoSyncHours = autoSyncHours,
                        subscriptions = subscriptions,
                        scope = coroutineScope,
                        onRulesChanged = onRulesChanged,
                        subUrlError = blocklistUrlError,
                    )) { invoke() }
                }
            }

            // ── 5. Backup & restore ────────────────────────────────────────────────
            CollapsibleSection(stringResource(R.string.backup_title), stringResource(R.string.backup_desc), defaultExpanded = false) {
                // Export and import buttons split the row width evenly.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The picker is given a suggested file name. The user may change it or cancel.
                    BBOutlinedButton(
                        onClick = { exportLauncher.launch("pelvono-firewall-backup.json") },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.backup_export)) }
                    // The import picker accepts JSON and plain-text documents.
                    BBOutlinedButton(
                        onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.backup_import)) }
                }
                // The color follows backupError, which the export and import helpers set together
                // with the message.
                backupMessage?.let {
                    BBSingleLine(it, style = MaterialTheme.typography.labelSmall,
                        color = if (backupError) FirewallColors.danger else FirewallColors.success,
                        fontWeight = FontWeight.Medium)
                }
            }
            // Only opens the confirmation dialog. The reset itself happens in the dialog's confirm
            // button.
            BBOutlinedButton(
                onClick = { confirmReset = true },
                modifier = Modifier.fillMaxWidth(),
                contentColor = FirewallColors.danger,
            ) { Text(stringResource(R.string.reset_rules)) }
            // Divider before the about block.
            HorizontalDivider()

            // ── 6. About (brand mark + version) ──────────────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Any failure in the package lookup is caught by runCatching. A null or blank
                // version name then falls back to the generic unknown string. Keyed on context,
                // the lookup runs once per context.
                val versionName = remember(context) {
                    runCatching {
                        context.packageManager
                            .getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L)).versionName
                    }.getOrNull()?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_unknown)
                }
                // Rounded tinted square that holds the brand icon.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(FirewallColors.successBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative only, so it has no content description.
                    Icon(
                        painter = painterResource(R.drawable.ic_brand_shield),
                        contentDescription = null,
                        tint = FirewallColors.successOnTint,
                        modifier = Modifier.size(24.dp),
                    )
                }
                // Gap between the icon and the version line.
                Spacer(Modifier.height(10.dp))
                // The version name is inserted into the formatted about string.
                Text(
                    stringResource(R.string.about_version, versionName),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                )
                // License line.
                Text(
                    stringResource(R.string.about_license),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
                // Font credit line, drawn in the muted text color.
                Text(
                    stringResource(R.string.about_fonts),
                    color = FirewallColors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
                // Source + privacy links.
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // The URI handler is read from the composition here so the click lambdas can
                    // use it.
                    val uriHandler = LocalUriHandler.current
                    // Opens the project source page through the platform URI handler.
                    TextButton(onClick = {
                        uriHandler.openUri("https://git.example/firewall/firewall-app")
                    }) { Text(stringResource(R.string.about_source)) }
                    // Opens the privacy document through the same handler.
                    TextButton(onClick = {
                        uriHandler.openUri("https://git.example/firewall/firewall-app/blob/main/docs/PRIVACY.md")
                    }) { Text(stringResource(R.string.about_privacy)) }
                }
            }
            // Bottom spacing after the about block.
            Spacer(Modifier.height(16.dp))
        }
        // Drawn over the column's end edge inside the Box, so it does not take layout width from
        // the content.
        BBScrollbar(
            scrollState,
            Modifier.align(Alignment.CenterEnd).padding(top = 8.dp, end = 2.dp, bottom = 8.dp),
        )
    }

    // The dialog lives outside the Box and is shown only while confirmReset is true. Dismissing it
    // or pressing Cancel just clears the flag.
    if (confirmReset) {
        // The store must be reset before its values are read back. The refresh bump reloads the
        // lists, onRulesChanged notifies the engine, and onRestartVpnIfActive applies the defaults
        // to a running tunnel.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    // Reset the engine rule-set to defaults, reload the form state and apply it;
                    // LaunchedEffect(refresh) reloads the rule lists.
                    store.resetAll()
                    fullTunnel = store.isFullTunnelEnabled()
                    killSwitch = store.isKillSwitchEnabled()
                    autoStartOnBoot = store.isAutoStartOnBoot()
                    mtuInput = store.tunnelMtu().toString()
                    mtuError = false
                    confirmReset = false
                    refresh++
                    onRulesChanged()
                    onRestartVpnIfActive()
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.reset_rules)) },
            text = { Text(stringResource(R.string.reset_rules_confirm)) },
        )
    }
}

// Top-level helpers of the engine rules screen: the sync result handler and the file picker
// callbacks with the background work they start.

/**
 * Publishes a blocklist sync result on the main thread: sets the failure flag, the
 * status line and bumps the refresh counter.
 */
internal fun applySyncResult(
    context: Context,
    syncFailed: MutableState<Boolean>,
    syncStatus: MutableState<String?>,
    refreshKey: MutableIntState,
    result: BlocklistSyncManager.SyncResult,
) {
    // The three state writes are grouped in the single block handed to UiRuntime.onMain.
    UiRuntime.onMain {
        // Only a sync in which nothing was updated counts as failed.
        syncFailed.value = result.failedCount > 0 && result.updatedCount == 0
        // updatedCount chooses the plural form. updatedCount and failedCount are then the two
        // format arguments, so updated 3 with failed 1 picks the form for 3 and fills in 3 and 1.
        syncStatus.value = context.resources.getQuantityString(
            R.plurals.blocklist_sync_done, result.updatedCount, result.updatedCount, result.failedCount,
        )
        // Incrementing the screen's refresh counter re-runs its load effect, so the subscription
        // list and indexed entry count reflect the sync.
        refreshKey.intValue += 1
    }
}

/**
 * Picker callback for the blocklist import: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the import runs in [scope].
 */
internal fun handleBlocklistUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: Context,
    store: BlocklistSubscriptionStore,
    onDone: () -> Unit,
    refresh: MutableIntState,
    statusError: MutableState<Boolean>,
    uri: Uri?,
) {
    // The picker passes null when the user cancels, and then nothing changes.
    if (uri == null) return

    // The message is cleared before the coroutine starts, so an old status does not stay visible
    // while the import runs.
    pendingMessage.value = null
    // The import gets the status, error and refresh holders, so its outcome appears in the
    // blocklist section when it finishes.
    scope.launch {
        importBlocklist(context, uri, store, onDone, refresh, statusError, pendingMessage)
    }
}

/**
 * Picker callback for the rules export: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the export runs in [scope].
 */
internal fun handleExportUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: Context,
    exportError: MutableState<Boolean>,
    uri: Uri?,
) {
    // Nothing happens when the user cancels the save dialog.
    if (uri == null) return

    // An earlier backup message is cleared before the export starts.
    pendingMessage.value = null
    // The export writes its outcome through the error and message holders.
    scope.launch {
        exportRules(context, uri, exportError, pendingMessage)
    }
}

/**
 * Picker callback for the rules import: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the import runs in [scope].
 */
internal fun handleRulesUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: Context,
    onRulesChanged: () -> Unit,
    onRestartVpnIfActive: () -> Unit,
    blocklistStore: BlocklistSubscriptionStore,
    ruleStore: RuleStore,
    fullTunnel: MutableState<Boolean>,
    killSwitch: MutableState<Boolean>,
    autoStartOnBoot: MutableState<Boolean>,
    mtuInput: MutableState<String>,
    mtuError: MutableState<Boolean>,
    autoSyncHours: MutableIntState,
    refresh: MutableIntState,
    backupError: MutableState<Boolean>,
    uri: Uri?,
) {
    // A cancelled pick leaves every state holder untouched.
    if (uri == null) return

    // Clears the previous backup message before the restore starts.
    pendingMessage.value = null
    // The restore runs in the screen's scope, so it is cancelled if the screen leaves composition.
    scope.launch {
        // Named arguments keep the many same-typed states from being swapped.
        importBackup(
            context = context,
            uri = uri,
            blocklistStore = blocklistStore,
            ruleStore = ruleStore,
            onRulesChanged = onRulesChanged,
            onRestartVpnIfActive = onRestartVpnIfActive,
            fullTunnel = fullTunnel,
            killSwitch = killSwitch,
            autoStartOnBoot = autoStartOnBoot,
            mtuInput = mtuInput,
            mtuError = mtuError,
            autoSyncHours = autoSyncHours,
            refresh = refresh,
            backupError = backupError,
            backupMessage = pendingMessage,
        )
    }
}
