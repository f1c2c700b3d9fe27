/*
 * Quick Settings tile that starts or stops the firewall VPN service and shows whether it is
 * running. onClick reads the service's running flag and sends it a STOP or START action. When
 * VpnService.prepare returns a consent intent, it opens MainActivity instead. The tile's look is
 * set by updateTileState, which runs from onStartListening and after each toggle, and picks the
 * subtitle from the full-tunnel setting read through a fresh RuleStore. requestSync lets other
 * code ask the system to bind the tile again, so onStartListening refreshes it.
 */
package com.pelvono.firewall.vpn

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.core.content.ContextCompat

import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.data.RuleStore

class FirewallTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        syncTileUi()
    }

    override fun onClick() {
        super.onClick()

        // While running, a plain startService carries STOP, and the tile is marked inactive at
        // once instead of waiting for the running flag to change.
        if (FirewallVpnService.isRunning.value) {
            startService(
                Intent(this, FirewallVpnService::class.java)
                    .setAction("com.pelvono.firewall.action.STOP")
            )
            updateTileState(active = false)
            return
        }

        // prepare returns null only when this app already holds VPN consent, so the service can be
        // started in the foreground and the tile set active right away.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, FirewallVpnService::class.java)
                    .setAction("com.pelvono.firewall.action.START")
            )
            updateTileState(active = true)
        } else {
            // VPN permission is still missing, so open the app to ask for it.
            val openApp = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for
            // MainActivity, and FLAG_IMMUTABLE meets the mutability flag rule of recent Android
            // releases.
            val pending = PendingIntent.getActivity(
                this,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // From API 34 the tile collapses the shade and launches through the PendingIntent.
            // Older releases collapse it and launch through the Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(pending)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(openApp)
            }
        }
    }

    private fun syncTileUi() {
        updateTileState(active = FirewallVpnService.isRunning.value)
    }

    private fun updateTileState(active: Boolean) {
        // qsTile is null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        val store = RuleStore(this)
        val fullTunnel = store.isFullTunnelEnabled()

        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.qs_tile_label)
        // Inactive text takes priority, so the stored mode is shown only while active; for
        // example, active with full tunnel off shows the DNS-only mode.
        tile.subtitle = when {
            !active -> getString(R.string.qs_tile_inactive)
            fullTunnel -> getString(R.string.mode_full_tunnel)
            else -> getString(R.string.mode_dns_only)
        }
        // Changes to tile fields take effect only once updateTile pushes them.
        tile.updateTile()
    }

    companion object {
        fun requestSync(context: Context) {
            // runCatching swallows any exception from requestListeningState, so callers do not
            // fail when the tile can't be refreshed.
            runCatching {
                requestListeningState(
                    context.applicationContext,
                    ComponentName(context.applicationContext, FirewallTileService::class.java)
                )
            }
        }
    }
}
