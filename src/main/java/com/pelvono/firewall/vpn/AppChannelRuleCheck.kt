package com.pelvono.firewall.vpn

import com.pelvono.firewall.data.NetworkChannel
import com.pelvono.firewall.data.RuleStore

/**
 * Adapts RuleStore.isAllowedForChannel to the per-app callback that FlowPolicyResolver.Input
 * and AppRuleEvaluator.evaluateForChannel expect.
 */
internal class AppChannelRuleCheck(
    private val rules: RuleStore,
) : Function2<String, NetworkChannel, Boolean> {
    override fun invoke(packageName: String, channel: NetworkChannel): Boolean = rules.isAllowedForChannel(packageName, channel)
}
