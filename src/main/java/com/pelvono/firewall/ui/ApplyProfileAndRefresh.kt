/*
 * Applies a stored rule profile on the IO dispatcher, then bumps a Compose counter so composables
 * reading it recompose.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.MutableIntState
import com.pelvono.firewall.data.RuleProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyProfileAndRefresh(
    profileStore: RuleProfileStore, id: String,
    refresh: MutableIntState,
) {
    withContext(Dispatchers.IO) { profileStore.applyProfile(id) }
    // Runs only after the apply finishes.
    refresh.intValue++
}
