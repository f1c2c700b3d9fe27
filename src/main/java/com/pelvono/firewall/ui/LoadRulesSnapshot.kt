/*
 * Reads every rule list, subscription list, profile list and two blocklist figures into a single
 * RulesSnapshot.
 */
package com.pelvono.firewall.ui

import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleProfileStore

/** The rule lists and blocklist figures the engine screen loads together off the main thread. */
internal class RulesSnapshot(
    val domain: List<DomainRuleStore.Rule>,
    val network: List<NetworkFilterRuleStore.Rule>,
    val subscriptions: List<BlocklistSubscriptionStore.Subscription>,
    val profiles: List<RuleProfileStore.Profile>,
    val indexedEntries: Int,
    val autoSyncHours: Int,
)

/**
 * Does no dispatching itself: all six store calls run in order on the calling thread.
 */
internal fun loadRulesSnapshot(
    domainStore: DomainRuleStore,
    networkRuleStore: NetworkFilterRuleStore,
    blocklistStore: BlocklistSubscriptionStore,
    profileStore: RuleProfileStore,
): RulesSnapshot {
    /**
     * Arguments are positional; indexedEntries and autoSyncHours are both Int, so swapping them
     * would still compile.
     */
    return RulesSnapshot(
        domainStore.list(),
        networkRuleStore.list(),
        blocklistStore.list(),
        profileStore.list(),
        blocklistStore.totalIndexedEntries(),
        blocklistStore.autoSyncHours(),
    )
}
