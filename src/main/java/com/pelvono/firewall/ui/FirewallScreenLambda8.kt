package com.pelvono.firewall.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.AppEntry
import com.pelvono.firewall.data.RuleStore

/**
 * Carries the values captured by the screen and forwards them, with the list scope, to
 * firewallScreenLambda, which adds FirewallScreen's list items.
 */
internal class FirewallScreenLambda8(
    private val apps: List<AppEntry>,
    private val onOpenEngineTab: () -> Unit,
    private val fullTunnel: Boolean,
    private val query: MutableState<String>,
    private val selected: MutableState<FirewallFilter>,
    private val showSystem: MutableState<Boolean>,
    private val count: Int,
    private val index: Int,
    private val fullTunnelEnabled: MutableState<Boolean>,
    private val store: RuleStore,
    private val onToggle: () -> Unit,
    private val refreshKey: MutableIntState,
    private val showDialog: MutableState<AppEntry?>,
) : Function1<Any?, Any?> {
    /**
     * The argument must be a LazyListScope; anything else throws ClassCastException at the cast.
     */
    override fun invoke(p1: Any?): Any? = firewallScreenLambda(
        apps,
        onOpenEngineTab,
        fullTunnel,
        query,
        selected,
        showSystem,
        count,
        index,
        fullTunnelEnabled,
        store,
        onToggle,
        refreshKey,
        showDialog,
        (p1 as LazyListScope),
    )
}
