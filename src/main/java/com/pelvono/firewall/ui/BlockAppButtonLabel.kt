/*
 * Builds the block-app button label from one monitor entry: the localized block action, then ": ",
 * then the entry's package name, centered and cut with an ellipsis after two lines. Unlike the
 * domain and IP labels, the action shown never depends on the entry's result.
 */
package com.pelvono.firewall.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore

internal class BlockAppButtonLabel(
    private val entry: ConnectionMonitorStore.Entry,
) {
    @Composable
    operator fun invoke() {
        val action: String = stringResource(R.string.block_app_action)
        val text: String = action + ": " + entry.packageName
        Text(
            textAlign = TextAlign.Center,
            text = text,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
