/*
 * Builds an IP toggle button label from one monitor entry: the localized action, then ": ", then
 * the entry's destination IP, centered and cut with an ellipsis after two lines.
 */
package com.pelvono.firewall.ui

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore

internal class AllowOrBlockIpLabel(
    private val entry: ConnectionMonitorStore.Entry,
) {
    @Composable
    operator fun invoke() {
        // Only the exact result "BLOCKED" picks the allow action, so any other result, including
        // other casing, picks block.
        @StringRes val labelRes: Int =
            if (entry.result == "BLOCKED") R.string.allow_ip_action else R.string.block_ip_action
        Text(
            textAlign = TextAlign.Center,
            text = stringResource(labelRes) + ": " + entry.destinationIp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
