/*
 * Removes a stored profile by id, synchronously on the caller's thread.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.data.RuleProfileStore

internal fun deleteSelectedProfile(
    profileStore: RuleProfileStore,
    id: String,
) {
    profileStore.deleteProfile(id)
}
