package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.RuleStore
import kotlinx.coroutines.CoroutineScope

// Forwards the chosen Uri together with the captured screen state.
internal class RulesUriCallback(
    private val scope: CoroutineScope,
    private val pendingMessage: MutableState<String?>,
    private val context: Context,
    private val onRulesChanged: () -> Unit,
    private val onRestartVpnIfActive: () -> Unit,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val ruleStore: RuleStore,
    private val fullTunnel: MutableState<Boolean>,
    private val killSwitch: MutableState<Boolean>,
    private val autoStartOnBoot: MutableState<Boolean>,
    private val mtuInput: MutableState<String>,
    private val mtuError: MutableState<Boolean>,
    private val autoSyncHours: MutableIntState,
    private val refresh: MutableIntState,
    private val backupError: MutableState<Boolean>,
) : Function1<Uri?, Unit> {
  /**
   * Argument order must match handleRulesUri's parameters. Several captures share a type (four
   * booleans, two int states, two callbacks), so a swapped pair still compiles.
   */
  override fun invoke(uri: Uri?): Unit = handleRulesUri(scope, pendingMessage, context, onRulesChanged, onRestartVpnIfActive, blocklistStore, ruleStore, fullTunnel, killSwitch, autoStartOnBoot, mtuInput, mtuError, autoSyncHours, refresh, backupError, uri)
}
