/*
 * Saves the current rules under a given name on the IO dispatcher and reports success through
 * Compose state.
 */
package com.pelvono.firewall.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.RuleProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfileAndReport(
    context: Context,
    profileStore: RuleProfileStore,
    name: String,
    profileName: MutableState<String>,
    profileMessage: MutableState<String?>,
    refresh: MutableIntState,
) {
    val profile = withContext(Dispatchers.IO) { profileStore.saveCurrentAs(name) }
    // On null nothing changes, so the typed name stays; on success the input is cleared, a message
    // set and refresh bumped.
    if (profile != null) {
        profileName.value = ""
        profileMessage.value = context.getString(R.string.profile_saved, profile.name)
        refresh.value += 1
    }
}
