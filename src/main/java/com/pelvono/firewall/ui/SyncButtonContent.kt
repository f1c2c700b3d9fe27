/*
 * Fills a row-scoped sync button with an icon, a small gap and a one-line label whose text follows
 * the syncing flag.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelvono.firewall.R

@Composable
internal fun RowScope.SyncButtonContent(isSyncingBlocklists: State<Boolean>) {
    // The icon has no content description because the label beside it carries the meaning.
    Icon(Icons.Outlined.Sync, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(
        text = if (isSyncingBlocklists.value) {
            stringResource(R.string.blocklist_syncing)
        } else {
            stringResource(R.string.blocklist_sync_now)
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
