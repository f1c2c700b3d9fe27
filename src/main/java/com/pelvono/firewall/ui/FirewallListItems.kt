/*
 * Holds the firewall screen's list inputs and, when called with a LazyListScope, hands them to
 * addFirewallListItems, so one instance can serve as a lazy list's content. allowedCount,
 * blockedCount and fullTunnel are plain values fixed at construction, while the MutableState
 * fields stay live, so changes made through them are seen on later reads.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.AppEntry
import com.pelvono.firewall.data.RuleStore

/**
 * Carries the values captured by the screen and forwards them, with the list scope, to
 * addFirewallListItems, which adds FirewallScreen's list items.
 */
internal class FirewallListItems(
    private val apps: List<AppEntry>,
    private val onOpenEngineTab: () -> Unit,
    private val fullTunnel: Boolean,
    private val query: MutableState<String>,
    private val filter: MutableState<FirewallFilter>,
    private val showSystem: MutableState<Boolean>,
    private val allowedCount: Int,
    private val blockedCount: Int,
    private val fullTunnelEnabled: MutableState<Boolean>,
    private val store: RuleStore,
    private val onRulesChanged: () -> Unit,
    private val refreshKey: MutableIntState,
    private val selectedApp: MutableState<AppEntry?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Argument order must match addFirewallListItems's parameters, with the scope passed last.
     * Several captures share a type (two Int counts, three Boolean states, two callbacks), so a
     * swapped pair still compiles.
     */
    override fun invoke(scope: LazyListScope): Unit = addFirewallListItems(
        apps,
        onOpenEngineTab,
        fullTunnel,
        query,
        filter,
        showSystem,
        allowedCount,
        blockedCount,
        fullTunnelEnabled,
        store,
        onRulesChanged,
        refreshKey,
        selectedApp,
        scope,
    )
}
