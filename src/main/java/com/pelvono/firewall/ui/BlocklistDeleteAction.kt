/*
 * Deletes one blocklist subscription by id on the IO dispatcher, then, once the delete returns,
 * bumps the shared refresh counter and calls the rules-changed callback on the caller's context.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState

import com.pelvono.firewall.data.BlocklistSubscriptionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BlocklistDeleteAction(
    private val onRulesChanged: () -> Unit,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val id: String,
    private val refresh: MutableIntState
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            blocklistStore.delete(id)
        }
        refresh.intValue++
        onRulesChanged()
    }
}
