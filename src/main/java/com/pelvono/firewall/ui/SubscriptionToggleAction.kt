/*
 * Wraps one subscription as a Boolean callback, such as a switch's change handler. Each call
 * launches the toggle-and-sync action in the given scope and returns at once.
 */
package com.pelvono.firewall.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvono.firewall.data.BlocklistSubscriptionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SubscriptionToggleAction(
    private val subscription: BlocklistSubscriptionStore.Subscription,
    private val scope: CoroutineScope,
    private val onRulesChanged: () -> Unit,
    private val context: Context,
    private val blocklistStore: BlocklistSubscriptionStore,
    private val refresh: MutableIntState,
    private val blocklistStatusError: MutableState<Boolean>,
    private val blocklistStatus: MutableState<String?>
) : (Boolean) -> Unit {
    /**
     * Returns before any store work runs. The launched coroutine lives in scope, so cancelling
     * scope also stops a pending toggle.
     */
    override fun invoke(enabled: Boolean) {
        // The store flips the flag itself, so the requested state is not passed on.
        scope.launch {
            BlocklistToggleAndSyncAction(onRulesChanged, context, blocklistStore, subscription.id,
                refresh, blocklistStatusError, blocklistStatus).run()
        }
    }
}
