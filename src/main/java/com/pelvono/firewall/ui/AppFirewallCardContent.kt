/*
 * Renders one app's firewall controls into a caller-supplied flow row: three channel chips for
 * Wi-Fi, mobile and DNS, followed by a status label. The class holds an app snapshot and three
 * click callbacks, and calling it with the FlowRowScope emits the chips in that scope so they wrap
 * with the row. Every chip is disabled while the app is not allowed, and the label's text and
 * color follow the same flag.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.pelvono.firewall.R
import com.pelvono.firewall.data.AppEntry

/**
 * The entry is only read here, never changed, and each chip forwards its click to the matching
 * callback.
 */
internal class AppFirewallCardContent(
    private val app: AppEntry,
    private val onToggleWifi: () -> Unit,
    private val onToggleMobile: () -> Unit,
    private val onToggleDns: () -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Using with puts the FlowRowScope in receiver position, so Modifier.align on the label
        // resolves against the row.
        with(flowRowScope) {
            // active is ANDed with app.allowed, so a blocked app shows every channel off even
            // when its per-channel flag is still true.
            ChannelToggleChip(
                label = stringResource(R.string.channel_wifi),
                icon = Icons.Outlined.Wifi,
                enabled = app.allowed,
                active = app.allowed && app.wifiAllowed,
                onClick = onToggleWifi,
            )
            ChannelToggleChip(
                label = stringResource(R.string.channel_mobile),
                icon = Icons.Outlined.Smartphone,
                enabled = app.allowed,
                active = app.allowed && app.mobileAllowed,
                onClick = onToggleMobile,
            )
            ChannelToggleChip(
                label = stringResource(R.string.channel_dns),
                icon = Icons.Outlined.Dns,
                enabled = app.allowed,
                active = app.allowed && app.dnsAllowed,
                onClick = onToggleDns,
            )
            // The label shows allow in the success color or block in the danger color. For
            // example, allowed=false gives block in danger, vertically centered against the chips.
            Text(
                text = stringResource(if (app.allowed) R.string.allow else R.string.block),
                modifier = Modifier.align(Alignment.CenterVertically),
                style = MaterialTheme.typography.labelSmall,
                color = if (app.allowed) FirewallColors.success else FirewallColors.danger,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
