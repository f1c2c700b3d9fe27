package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.RuleStore
import kotlinx.coroutines.CoroutineScope

// Forwards the chosen Uri together with the captured screen state.
internal class EngineRulesScreenLambda6(
    private val `scope`: CoroutineScope,
    private val `dialogOpen`: MutableState<Any>,
    private val `context`: Context,
    private val `onRulesChanged`: () -> Unit,
    private val `onRestartVpnIfActive`: () -> Unit,
    private val `blocklistStore`: BlocklistSubscriptionStore,
    private val `ruleStore`: RuleStore,
    private val `profileName`: MutableState<String>,
    private val `profileMessage`: MutableState<String>,
    private val `fullTunnel`: MutableState<Boolean>,
    private val `killSwitch`: MutableState<Boolean>,
    private val `pendingProfile`: MutableState<Any>,
    private val `refresh`: MutableIntState,
    private val `version`: MutableIntState,
    private val `showDialog`: MutableState<Any>,
) : Function1<Uri, Any> {
  /**
   * Argument order must match engineRulesScreenLambda6's parameters. Several captures share a type
   * (three MutableState<Any>, two strings, two booleans, two int states, two callbacks), so a
   * swapped pair still compiles.
   */
  override fun invoke(uri: Uri): Any = engineRulesScreenLambda6(`scope`, `dialogOpen`, `context`, `onRulesChanged`, `onRestartVpnIfActive`, `blocklistStore`, `ruleStore`, `profileName`, `profileMessage`, `fullTunnel`, `killSwitch`, `pendingProfile`, `refresh`, `version`, `showDialog`, uri)
}
