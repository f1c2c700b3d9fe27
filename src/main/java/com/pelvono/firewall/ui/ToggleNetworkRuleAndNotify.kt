/*
 * Flips a network rule's enabled flag on the IO dispatcher, then bumps the refresh counter and
 * calls onRulesChanged.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState
import com.pelvono.firewall.data.NetworkFilterRuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleNetworkRuleAndNotify(
    onRulesChanged: () -> Unit,
    networkRuleStore: NetworkFilterRuleStore,
    id: String,
    refresh: MutableIntState,
) {
    withContext(Dispatchers.IO) { networkRuleStore.toggleEnabled(id) }
    // Runs back on the caller's dispatcher, after the toggle returns.
    refresh.intValue++
    onRulesChanged()
}
