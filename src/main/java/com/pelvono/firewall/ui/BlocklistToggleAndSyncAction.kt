/*
 * Flips a subscription's enabled flag and rereads that entry off the main thread, then bumps the
 * refresh counter and signals a rules change. A remote list that has never been fetched also
 * starts a background sync, whose result is written into the shared status states.
 */
package com.pelvono.firewall.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.vpn.BlocklistSyncManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BlocklistToggleAndSyncAction(
    private val onRulesChanged: () -> Unit,
    private val context: Context,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val id: String,
    private val refresh: MutableIntState,
    private val blocklistStatusError: MutableState<Boolean>,
    private val blocklistStatus: MutableState<String?>,
) {
    suspend fun run() {
        val updated = withContext(Dispatchers.IO) {
            blocklistStore.toggleEnabled(id)
            // Rereads the list after the toggle to learn the new state. The value is null when no
            // entry has this id, and then no sync starts.
            blocklistStore.list().firstOrNull { it.id == id }
        }
        refresh.intValue++
        onRulesChanged()
        // A freshly enabled remote list that was never fetched gets synced right away.
        if (updated != null && updated.enabled && updated.lastUpdatedMillis == 0L &&
            BlocklistSubscriptionStore.isValidRemoteUrl(updated.url)
        ) {
            BlocklistSyncManager.syncAsync(context) { result ->
                applySyncResult(context, blocklistStatusError, blocklistStatus, refresh, result)
            }
        }
    }
}
