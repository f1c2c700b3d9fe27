/*
 * Wraps one monitor entry as a no-argument callback that, when invoked, stores that entry into the
 * shared selected-entry state.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableState

import com.pelvono.firewall.vpn.ConnectionMonitorStore

private class SelectEntryAction(
    private val entry: ConnectionMonitorStore.Entry,
    private val selectedEntry: MutableState<ConnectionMonitorStore.Entry?>,
) : (() -> Unit) {
    override fun invoke() {
        selectedEntry.value = entry
    }
}
