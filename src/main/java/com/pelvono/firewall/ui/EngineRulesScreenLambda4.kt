package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import kotlinx.coroutines.CoroutineScope

// Forwards the chosen Uri together with the captured screen state.
internal class EngineRulesScreenLambda4(
    private val `scope`: CoroutineScope,
    private val `dialogOpen`: MutableState<Any>,
    private val `context`: Context,
    private val `blocklistStore`: BlocklistSubscriptionStore,
    private val `onImported`: () -> Unit,
    private val `refresh`: MutableIntState,
    private val `showDialog`: MutableState<Any>,
) : Function1<Uri, Any> {
  /**
   * Argument order must match engineRulesScreenLambda4's parameters; dialogOpen and showDialog are
   * both MutableState<Any>, so swapping them still compiles.
   */
  override fun invoke(uri: Uri): Any = engineRulesScreenLambda4(`scope`, `dialogOpen`, `context`, `blocklistStore`, `onImported`, `refresh`, `showDialog`, uri)
}
