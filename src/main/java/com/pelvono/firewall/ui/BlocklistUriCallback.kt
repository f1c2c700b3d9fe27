package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import kotlinx.coroutines.CoroutineScope

// Forwards the chosen Uri together with the captured screen state.
internal class BlocklistUriCallback(
    private val scope: CoroutineScope,
    private val pendingMessage: MutableState<String?>,
    private val context: Context,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val onImported: () -> Unit,
    private val refresh: MutableIntState,
    private val statusError: MutableState<Boolean>,
) : Function1<Uri?, Unit> {
  /**
   * Argument order must match handleBlocklistUri's parameters.
   */
  override fun invoke(uri: Uri?): Unit = handleBlocklistUri(scope, pendingMessage, context, blocklistStore, onImported, refresh, statusError, uri)
}
