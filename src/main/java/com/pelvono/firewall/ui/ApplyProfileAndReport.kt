/*
 * Applies a stored rule profile on the IO dispatcher, then, back on the caller's context, mirrors
 * the result into Compose state and fires the callbacks.
 */
package com.pelvono.firewall.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.RuleProfileStore
import com.pelvono.firewall.data.RuleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyProfileAndReport(
    ruleStore: RuleStore,
    context: Context,
    onRulesChanged: () -> Unit,
    onRestartVpnIfActive: () -> Unit,
    profileStore: RuleProfileStore,
    id: String,
    fullTunnel: MutableState<Boolean>,
    killSwitch: MutableState<Boolean>,
    profileMessage: MutableState<String?>,
    refresh: MutableIntState,
) {
    val profile = withContext(Dispatchers.IO) { profileStore.applyProfile(id) }
    // Null means no profile was applied, so nothing below runs.
    if (profile != null) {
        // Both switches are reread from ruleStore, not taken from the profile.
        fullTunnel.value = ruleStore.isFullTunnelEnabled()
        killSwitch.value = ruleStore.isKillSwitchEnabled()
        profileMessage.value = context.getString(R.string.profile_applied, profile.name)
        // Incrementing, e.g. 3 to 4, signals readers of refresh to reload.
        refresh.value += 1
        onRulesChanged()
        onRestartVpnIfActive()
    }
}
