/*
 * Renders one app's DNS statistics as a padded column: a semibold label, the package name in small
 * monospace, a one-line query summary and the DNS byte count. An instance only holds the label and
 * the stats record. All layout happens when it is called as a composable through invoke.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.DnsStatisticsStore

import java.util.Locale

internal class StatsAppContent(
    private val label: String,
    private val app: DnsStatisticsStore.AppStats
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, fontWeight = FontWeight.SemiBold)
            BBSingleLine(
                app.packageName, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FirewallFonts.mono
            )
            Spacer(Modifier.height(4.dp))
            // The summary joins the counters with middle dots, and each label after a count is
            // lowercased with the device's default locale. For queries 12, resolved 9, blocked 2
            // and errors 1, it reads 12 · 9 and the resolved label · 2 and the blocked label · 1
            // and the errors label.
            BBSingleLine(
                "${app.queries} · ${app.resolved} ${stringResource(R.string.stats_resolved).lowercase(Locale.getDefault())} · " +
                        "${app.blocked} ${stringResource(R.string.stats_blocked).lowercase(Locale.getDefault())} · " +
                        "${app.errors} ${stringResource(R.string.stats_errors).lowercase(Locale.getDefault())}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                UiRuntime.formatBytes(app.dnsBytes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FirewallFonts.mono
            )
        }
    }
}
