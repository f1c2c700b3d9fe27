package com.pelvono.firewall.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.RuleStore

/**
 * Carries the values captured by the screen and forwards them, with the list scope, to
 * firewallScreenLambda.
 */
class FirewallScreenLambda8(
    private val apps: List<Any>,
    private val onRefresh: () -> Unit,
    private val fullTunnel: Boolean,
    private val query: MutableState<Any>,
    private val selected: MutableState<Any>,
    private val pending: MutableState<Any>,
    private val count: Int,
    private val index: Int,
    private val target: MutableState<Any>,
    private val store: RuleStore,
    private val onToggle: () -> Unit,
    private val selectedTab: MutableIntState,
    private val showDialog: MutableState<Any>,
) : Function1<Any?, Any?> {
    /**
     * The argument must be a LazyListScope; anything else throws ClassCastException at the cast.
     */
    override fun invoke(p1: Any?): Any? = firewallScreenLambda(
        apps,
        onRefresh,
        fullTunnel,
        query,
        selected,
        pending,
        count,
        index,
        target,
        store,
        onToggle,
        selectedTab,
        showDialog,
        (p1 as LazyListScope),
    )
}
