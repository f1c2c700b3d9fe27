package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import kotlinx.coroutines.CoroutineScope

class MonitorScreenKtExternalSyntheticLambda3(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val store: ConnectionMonitorStore,
    private val context: Context,
    private val pendingState: MutableState<*>,
) : (Uri) -> Any? {
    /**
     * Same as the sibling class, but forwards the picked Uri and captured values to
     * handlePickedUri3 and returns its result unchanged.
     */
    override fun invoke(uri: Uri): Any? = handlePickedUri3(scope, state, store, context, pendingState, uri)
}
