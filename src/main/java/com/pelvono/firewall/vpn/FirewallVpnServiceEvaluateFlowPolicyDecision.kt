package com.pelvono.firewall.vpn

import com.pelvono.firewall.data.NetworkChannel
import com.pelvono.firewall.data.RuleStore

/**
 * Adapts RuleStore.isAllowedForChannel to the per-app callback that FlowPolicyResolver.Input
 * expects.
 */
internal class FirewallVpnServiceEvaluateFlowPolicyDecision(
    private val receiver: RuleStore,
) : Function2<String, NetworkChannel, Boolean> {
    override fun invoke(target: String, channel: NetworkChannel): Boolean = receiver.isAllowedForChannel(target, channel)
}
