/*
 * Flips a domain rule's enabled flag off the main thread, then bumps the refresh counter and calls
 * onRulesChanged.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState
import com.pelvono.firewall.data.DomainRuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleDomainRuleAndNotify(
    onRulesChanged: () -> Unit,
    domainStore: DomainRuleStore,
    id: String,
    refresh: MutableIntState,
) {
    // Later steps wait for the toggle to return.
    withContext(Dispatchers.IO) { domainStore.toggleEnabled(id) }
    refresh.intValue++
    onRulesChanged()
}
