package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleProfileStore
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.BlocklistSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers of the engine rules screen: the sync result handler and the file picker
// callbacks with the background work they start.

/**
 * Publishes a blocklist sync result on the main thread: sets the failure flag, the
 * status line and bumps the refresh counter.
 */
private fun applySyncResult(
    context: Context,
    syncFailed: MutableState<Boolean>,
    syncStatus: MutableState<String?>,
    refreshKey: MutableIntState,
    result: BlocklistSyncManager.SyncResult,
) {
    // All three writes run in one block, so the flag, status line and refresh land together.
    UiRuntime.onMain {
        // Only a sync in which nothing was updated counts as failed.
        syncFailed.value = result.failedCount > 0 && result.updatedCount == 0
        // The plural form is chosen by updatedCount alone; failedCount is only a format argument.
        // With 3 updated and 1 failed, the quantity is 3 and the arguments are 3 and 1.
        syncStatus.value = context.resources.getQuantityString(
            R.plurals.blocklist_sync_done, result.updatedCount, result.updatedCount, result.failedCount,
        )
        // Only the change matters, not the value, so wrapping past Int.MAX_VALUE still counts as a
        // refresh.
        refreshKey.intValue += 1
    }
}

/**
 * Picker callback for the blocklist import: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the import runs in [scope].
 */
private fun handleBlocklistUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: android.content.Context,
    store: BlocklistSubscriptionStore,
    onDone: () -> Unit,
    importedCount: androidx.compose.runtime.MutableIntState,
    statusText: MutableState<String?>,
    uri: Uri?,
) {
    // Returning before the clear keeps the previous status visible after a cancelled pick.
    if (uri == null) return

    // Cleared before launching, so a stale message is gone while the import runs; the import
    // receives this same state to report into.
    pendingMessage.value = null
    // The callback returns at once, and cancelling scope cancels the import.
    scope.launch {
        importBlocklist(context, uri, store, onDone, importedCount, statusText, pendingMessage)
    }
}

/**
 * Picker callback for the rules export: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the export runs in [scope].
 */
private fun handleExportUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: android.content.Context,
    exportStatus: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return

    pendingMessage.value = null
    scope.launch {
        exportRules(context, uri, exportStatus, pendingMessage)
    }
}

/**
 * Picker callback for the rules import: a cancelled pick (null `uri`) does nothing,
 * otherwise the status line is cleared and the import runs in [scope].
 */
private fun handleRulesUri(
    scope: CoroutineScope,
    pendingMessage: MutableState<String?>,
    context: android.content.Context,
    onDone: () -> Unit,
    onFailed: () -> Unit,
    subscriptionStore: BlocklistSubscriptionStore,
    ruleStore: RuleStore,
    domainRules: MutableState<List<DomainRuleStore.Rule>>,
    networkRules: MutableState<List<NetworkFilterRuleStore.Rule>>,
    subscriptions: MutableState<List<BlocklistSubscriptionStore.Subscription>>,
    profiles: MutableState<List<RuleProfileStore.Profile>>,
    busy: MutableState<Boolean>,
    importedCount: androidx.compose.runtime.MutableIntState,
    skippedCount: androidx.compose.runtime.MutableIntState,
    importStatus: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return

    pendingMessage.value = null
    scope.launch {
        // Named arguments keep the many same-typed states from being swapped, since several names
        // differ here (domainRules goes to rules, networkRules to networkFilterRules).
        importRules(
            context = context,
            uri = uri,
            onDone = onDone,
            onFailed = onFailed,
            subscriptionStore = subscriptionStore,
            ruleStore = ruleStore,
            rules = domainRules,
            networkFilterRules = networkRules,
            subscriptions = subscriptions,
            profiles = profiles,
            busy = busy,
            importedCount = importedCount,
            skippedCount = skippedCount,
            importStatus = importStatus,
            pendingMessage = pendingMessage,
        )
    }
}
