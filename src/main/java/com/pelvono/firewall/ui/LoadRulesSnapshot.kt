package com.pelvono.firewall.ui

import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkFilterRuleStore
import com.pelvono.firewall.data.RuleProfileStore

internal fun loadRulesSnapshot(
    domainStore: DomainRuleStore,
    networkRuleStore: NetworkFilterRuleStore,
    blocklistStore: BlocklistSubscriptionStore,
    profileStore: RuleProfileStore,
): RulesSnapshot {
    // Positional arguments follow RulesSnapshot's constructor order; the last two values come from
    // blocklistStore, after its list.
    return RulesSnapshot(
        domainStore.list(),
        networkRuleStore.list(),
        blocklistStore.list(),
        profileStore.list(),
        blocklistStore.totalIndexedEntries(),
        blocklistStore.autoSyncHours(),
    )
}
