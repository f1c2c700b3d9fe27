/*
 * Deletes a domain rule off the main thread, then bumps the refresh counter and calls
 * onRulesChanged.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState
import com.pelvono.firewall.data.DomainRuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteDomainRuleAndNotify(
    onRulesChanged: () -> Unit,
    domainStore: DomainRuleStore,
    id: String,
    refresh: MutableIntState,
) {
    // Both later steps run only after the delete returns.
    withContext(Dispatchers.IO) { domainStore.delete(id) }
    refresh.intValue++
    onRulesChanged()
}
