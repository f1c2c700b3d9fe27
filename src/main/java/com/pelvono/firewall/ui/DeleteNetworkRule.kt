/*
 * Deletes a network rule by id on whatever dispatcher the caller uses.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.data.NetworkFilterRuleStore

suspend fun deleteNetworkRule(
    networkRuleStore: NetworkFilterRuleStore,
    id: String,
) {
    networkRuleStore.delete(id)
}
