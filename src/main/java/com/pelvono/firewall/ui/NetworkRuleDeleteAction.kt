/*
 * Deletes one network filter rule by id on the IO dispatcher, then, once the delete returns, bumps
 * the shared refresh counter and calls the rules-changed callback on the caller's context.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState

import com.pelvono.firewall.data.NetworkFilterRuleStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NetworkRuleDeleteAction(
    private val onRulesChanged: () -> Unit,
    private val networkRuleStore: NetworkFilterRuleStore,
    private val id: String,
    private val refresh: MutableIntState
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            networkRuleStore.delete(id)
        }
        refresh.intValue++
        onRulesChanged()
    }
}
