/*
 * Imports a JSON rule backup from a content URI and copies the restored settings into the caller's
 * Compose state. Opening, reading and parsing run on the IO dispatcher inside runCatching, so any
 * failure there reaches a single failure branch. On success, blocklist syncing is rescheduled and
 * the stored settings are read back on IO into a SettingsSnapshot. Those values are then written
 * to the state holders on the caller's context, followed by the rule-change and VPN-restart
 * callbacks. backupError and backupMessage report the outcome either way.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.RuleBackupManager
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.vpn.BlocklistSyncManager
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The engine settings read back from the stores after a backup import. */
private class SettingsSnapshot(
    val fullTunnel: Boolean,
    val killSwitch: Boolean,
    val autoStart: Boolean,
    val mtu: String,
    val autoSyncHours: Int,
)

internal suspend fun importBackup(
    context: Context,
    uri: Uri,
    blocklistStore: BlocklistSubscriptionStore,
    ruleStore: RuleStore,
    onRulesChanged: () -> Unit,
    onRestartVpnIfActive: () -> Unit,
    fullTunnel: MutableState<Boolean>,
    killSwitch: MutableState<Boolean>,
    autoStartOnBoot: MutableState<Boolean>,
    mtuInput: MutableState<String>,
    mtuError: MutableState<Boolean>,
    autoSyncHours: MutableIntState,
    refresh: MutableIntState,
    backupError: MutableState<Boolean>,
    backupMessage: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream becomes an exception carrying a localized message, so it is reported
            // like a parse error; use closes the stream once the whole text is read.
            val json = context.contentResolver.openInputStream(uri)?.use { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered(8192).readText()
            } ?: throw IllegalStateException(context.getString(R.string.io_open_failed))
            // getOrThrow rethrows the import error into runCatching, and the count it returns on
            // success feeds the plural message below.
            RuleBackupManager.importFromJsonString(context, json).getOrThrow()
        }
    }
    result.onSuccess { count ->
        val snap = withContext(Dispatchers.IO) {
            // Reschedule blocklist syncing with the imported interval and sync once now.
            val syncHours = blocklistStore.autoSyncHours()
            BlocklistSyncManager.schedulePeriodicSync(context, syncHours)
            BlocklistSyncManager.syncAsync(context)
            // Reading the stores after the import picks up whatever the backup overwrote; the MTU
            // becomes text to match the input field.
            SettingsSnapshot(
                ruleStore.isFullTunnelEnabled(),
                ruleStore.isKillSwitchEnabled(),
                ruleStore.isAutoStartOnBoot(),
                ruleStore.tunnelMtu().toString(),
                syncHours,
            )
        }
        // Apply every setting the backup may have changed (MTU included), then notify
        // about the new rules and restart the VPN if it is running.
        fullTunnel.value = snap.fullTunnel
        killSwitch.value = snap.killSwitch
        autoStartOnBoot.value = snap.autoStart
        mtuInput.value = snap.mtu
        // The MTU text now comes from the store, so any earlier validation error is cleared.
        mtuError.value = false
        autoSyncHours.intValue = snap.autoSyncHours
        // Incrementing gives refresh a new value on every import, even when the rules look
        // unchanged.
        refresh.intValue++
        onRulesChanged()
        onRestartVpnIfActive()
        backupError.value = false
        backupMessage.value = context.resources.getQuantityString(
            R.plurals.backup_imported,
            count,
            count,
        )
    }.onFailure { e ->
        backupError.value = true
        // Falls back to a generic string when the exception has no message.
        backupMessage.value = context.getString(
            R.string.backup_failed,
            e.message ?: context.getString(R.string.error_unknown),
        )
    }
}
