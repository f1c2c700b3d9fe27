/*
 * Hosts the firewall's Compose UI and controls the VPN service only through intent actions.
 * MainActivity just installs the theme, while MainScreen owns the selected tab, a header refresh
 * counter and two chained permission launchers. Turning the VPN on follows a fixed order: check
 * the notification permission, request it if needed, get VpnService consent, then send a
 * foreground START intent. Turning it off sends STOP. Child screens get callbacks that bump
 * headerTick so the subtitle rereads the stores, and they send RELOAD_RULES or RESTART only while
 * FirewallVpnService.isRunning reports true.
 */
package com.pelvono.firewall

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.dns.DnsProfiles
import com.pelvono.firewall.dns.DnsStore
import com.pelvono.firewall.ui.DnsScreen
import com.pelvono.firewall.ui.EngineRulesScreen
import com.pelvono.firewall.ui.FirewallColors
import com.pelvono.firewall.ui.FirewallScreen
import com.pelvono.firewall.ui.FlightBlockerTheme
import com.pelvono.firewall.ui.MonitorScreen
import com.pelvono.firewall.ui.StatsScreen
import com.pelvono.firewall.vpn.FirewallVpnService

/**
 * Entry activity that keeps no state of its own; everything the screen shows is held inside
 * MainScreen's composition.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FlightBlockerTheme {
                MainScreen()
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen() {
    val context = LocalContext.current
    // Both stores are wrapped in remember, so each composition builds them once instead of on
    // every recomposition.
    val ruleStore = remember { RuleStore(context) }
    val dnsStore = remember { DnsStore(context) }
    // rememberSaveable keeps the tab across configuration changes. Tabs 0 to 3 are Firewall,
    // Monitor, DNS and Stats, and any other value falls to the engine screen through the else
    // branch below.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // This counter's value is never shown. It serves only as the remember key for the header
    // values, so each increment forces them to be read again from the stores.
    var headerTick by remember { mutableIntStateOf(0) }
    // POST_NOTIFICATIONS is requested but not required: the VPN starts either way.
    var notificationDenied by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Shows the snackbar and then clears the flag. The flag must be reset because the effect is
    // keyed on its value: without the reset, a second denial would leave the key at true and no
    // snackbar would appear.
    LaunchedEffect(notificationDenied) {
        if (notificationDenied) {
            snackbarHostState.showSnackbar(context.getString(R.string.notifications_denied))
            notificationDenied = false
        }
    }
    // The switch and all callbacks branch on the service's reported state rather than on local UI
    // state, so the header follows whatever the service actually does.
    val isVpnActive by FirewallVpnService.isRunning.collectAsState()

    // Receives the result of the system VPN consent dialog. Only RESULT_OK starts the service, so
    // a cancelled dialog leaves isRunning unchanged and the switch stays off.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.START"),
            )
        }
    }
    // VpnService.prepare returns null when this app already holds VPN consent, so the service can
    // start right away. Otherwise the returned intent opens the system dialog, and starting
    // resumes in the launcher callback above.
    fun startVpnAfterConsent() {
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent == null) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.START"),
            )
        } else {
            vpnPermissionLauncher.launch(prepareIntent)
        }
    }
    // Runs after the notification permission dialog. It records a denial so the snackbar effect
    // can show it, and then continues the start sequence.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationDenied = !granted
        startVpnAfterConsent() // start the VPN whether or not notifications were granted
    }
    // The switch's new checked value is ignored; the action is chosen from isVpnActive alone.
    fun toggleVpn() {
        if (isVpnActive) {
            // STOP uses plain startService, so the service is not required to call startForeground
            // for this intent, as it would be after startForegroundService.
            context.startService(
                Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.STOP"),
            )
        } else {
            val notificationsGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            // The notification permission is asked for only when it is missing; once granted,
            // later toggles go straight to VPN consent.
            if (!notificationsGranted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startVpnAfterConsent()
            }
        }
    }

    // Push rule / toggle changes to the running tunnel (and bump header state).
    val reloadRules = {
        headerTick++
        if (isVpnActive) {
            // When the tunnel is off, no intent is sent and only the header is refreshed.
            context.startService(
                Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.RELOAD_RULES"),
            )
        }
    }
    // Header bump + full tunnel restart while the tunnel is running.
    val restartVpnIfActive = {
        headerTick++
        if (isVpnActive) {
            // Unlike RELOAD_RULES, RESTART is sent with startForegroundService because it brings
            // the tunnel up again.
            ContextCompat.startForegroundService(
                context,
                Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.RESTART"),
            )
        }
    }

    // headerTick is read so subtitle state refreshes when child screens save toggles & services.
    val headerFullTunnel = remember(headerTick) { ruleStore.isFullTunnelEnabled() }
    // Builds the DNS part of the subtitle. For a profile id other than "custom", a profile with
    // provider "P", name "N" and protocol "dot" gives "P N (DOT)". For "custom", the stored custom
    // name replaces the provider and profile name.
    val headerDnsLabel = remember(headerTick) {
        val id = dnsStore.selectedProfileId()
        val transport = dnsStore.protocol().uppercase()
        val provider = if (id == "custom") {
            dnsStore.customName()
        } else {
            val profile = DnsProfiles.byId(id)
            "${profile.provider} ${profile.name}"
        }
        "$provider ($transport)"
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                stringResource(R.string.app_name),
                                fontWeight = FontWeight.Black,
                            )
                            // Picks the full-tunnel or split-tunnel subtitle string from the
                            // stored toggle; both strings take the same DNS label as their
                            // argument.
                            Text(
                                if (headerFullTunnel)
                                    stringResource(R.string.engine_subtitle_dns_full, headerDnsLabel)
                                else
                                    stringResource(R.string.engine_subtitle_dns_split, headerDnsLabel),
                                style = MaterialTheme.typography.labelMedium,
                                color = FirewallColors.textSecondary,
                                maxLines = 1,
                            )
                        }
                    },
                    actions = {
                        Switch(
                            checked = isVpnActive,
                            onCheckedChange = { toggleVpn() },
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onBackground,
                    ),
                )
                // Hairline divider separating the top bar from the content.
                HorizontalDivider(color = FirewallColors.hairline)
            }
        },
        bottomBar = {
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = FirewallColors.successOnTint,
                selectedTextColor = FirewallColors.successOnTint,
                indicatorColor = FirewallColors.successBg,
                unselectedIconColor = FirewallColors.textMuted,
                unselectedTextColor = FirewallColors.textMuted,
            )
            Column {
                HorizontalDivider(color = FirewallColors.hairline)
                // Zero tonal elevation keeps the bar the same colour as the background it is
                // placed on.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.background,
                    tonalElevation = 0.dp,
                ) {
                    NavigationBarItem(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        icon = { Icon(Icons.Filled.Shield, contentDescription = null) },
                        enabled = true,
                        label = { Text(stringResource(R.string.firewall_tab)) },
                        colors = itemColors,
                    )
                    NavigationBarItem(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        icon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
                        label = { Text(stringResource(R.string.monitor_tab)) },
                        colors = itemColors,
                    )
                    NavigationBarItem(
                        selected = selectedTab == 2,
                        onClick = { selectedTab = 2 },
                        icon = { Icon(Icons.Filled.Language, contentDescription = null) },
                        label = { Text(stringResource(R.string.dns_tab)) },
                        colors = itemColors,
                    )
                    NavigationBarItem(
                        selected = selectedTab == 3,
                        onClick = { selectedTab = 3 },
                        icon = { Icon(Icons.Filled.BarChart, contentDescription = null) },
                        label = { Text(stringResource(R.string.stats_tab)) },
                        colors = itemColors,
                    )
                    NavigationBarItem(
                        selected = selectedTab == 4,
                        onClick = { selectedTab = 4 },
                        icon = { Icon(Icons.Filled.Memory, contentDescription = null) },
                        label = { Text(stringResource(R.string.engine_tab)) },
                        colors = itemColors,
                    )
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState) { data -> Snackbar(data) }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Tab indices match the navigation items above. The rule-editing screens get
            // reloadRules so changes reach a running tunnel, and the engine screen also gets
            // restartVpnIfActive for changes that need a full restart.
            when (selectedTab) {
                0 -> FirewallScreen(
                    fullTunnel = isVpnActive,
                    onRulesChanged = reloadRules,
                    onOpenEngineTab = { selectedTab = 4 },
                )
                1 -> MonitorScreen(onRulesChanged = reloadRules)
                // A DNS save only refreshes the header here. No reload or restart intent is sent
                // from this callback.
                2 -> DnsScreen(onSaved = { headerTick++ })
                3 -> StatsScreen()
                else -> EngineRulesScreen(onRulesChanged = reloadRules, onRestartVpnIfActive = restartVpnIfActive)
            }
        }
    }
}
