/*
 * Starts the firewall VPN as a foreground service after the device boots.
 */
package com.pelvono.firewall.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

import androidx.core.content.ContextCompat

import com.pelvono.firewall.data.RuleStore

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!RuleStore(context).isAutoStartOnBoot()) return
        // VpnService.prepare returns an intent when the user has not yet granted VPN consent. A
        // receiver cannot show that consent screen, so startup is skipped.
        if (VpnService.prepare(context) != null) return

        ContextCompat.startForegroundService(
            context,
            Intent(context, FirewallVpnService::class.java).setAction("com.pelvono.firewall.action.START")
        )
    }
}
