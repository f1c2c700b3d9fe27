/*
 * Decides whether one network flow is allowed and builds a readable reason, testing in a fixed
 * order. The order is: kill switch without a validated network, domain BLOCK rule, domain
 * blocklist hit, IP/port BLOCK rule, IP blocklist hit, then per-app channel rules. An ALLOW rule
 * for the domain or network target only cancels the matching blocklist hit; later checks still
 * apply, and it becomes the reason text when the app check allows. The kill switch flag is also
 * passed on as failClosedUnattributed, so flows with no owning app are blocked while it is on.
 */
package com.pelvono.firewall.vpn

import com.pelvono.firewall.data.AppRuleEvaluator
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import com.pelvono.firewall.data.DomainRuleStore
import com.pelvono.firewall.data.NetworkChannel
import com.pelvono.firewall.data.NetworkFilterRuleStore

object FlowPolicyResolver {
    /**
     * Lookups are done by the caller beforehand; a null rule or hit means nothing matched, and
     * isAllowedOnChannel is handed to AppRuleEvaluator to query packages.
     */
    data class Input(
        val killSwitchEnabled: Boolean,
        val hasValidatedNetwork: Boolean,
        val domainRule: DomainRuleStore.Rule?,
        val domainBlocklistHit: BlocklistSubscriptionStore.BlockMatch?,
        val networkRule: NetworkFilterRuleStore.Rule?,
        val ipBlocklistHit: BlocklistSubscriptionStore.BlockMatch?,
        val packages: List<String>,
        val channel: NetworkChannel,
        val networkLabel: String,
        val isAllowedOnChannel: (String, NetworkChannel) -> Boolean,
    )

    data class Decision(
        val allowed: Boolean,
        val reason: String,
    )

    fun evaluate(input: Input): Decision {
        /**
         * Fails closed before any rule is read: with the kill switch on and no validated network,
         * every flow is denied.
         */
        if (input.killSwitchEnabled && !input.hasValidatedNetwork) {
            return Decision(
                allowed = false,
                reason = "Kill Switch: sin red física validada",
            )
        }

        if (input.domainRule?.action == DomainRuleStore.Action.BLOCK) {
            return Decision(
                allowed = false,
                reason = "Regla de dominio (${input.domainRule.pattern})",
            )
        }

        /**
         * The condition is true for a null rule as well as a non-ALLOW one; for example, a domain
         * ALLOW rule plus a blocklist hit skips this and moves on to the network checks.
         */
        if (input.domainRule?.action != DomainRuleStore.Action.ALLOW &&
            input.domainBlocklistHit != null
        ) {
            return Decision(
                allowed = false,
                reason = "Lista (${input.domainBlocklistHit.sourceName}): ${input.domainBlocklistHit.target}",
            )
        }

        if (input.networkRule?.action == NetworkFilterRuleStore.Action.BLOCK) {
            return Decision(
                allowed = false,
                reason = "Regla IP/Puerto (${input.networkRule.target})",
            )
        }

        /**
         * Same override as for domains: a network ALLOW rule cancels an IP blocklist hit.
         */
        if (input.networkRule?.action != NetworkFilterRuleStore.Action.ALLOW &&
            input.ipBlocklistHit != null
        ) {
            return Decision(
                allowed = false,
                reason = "Lista IP (${input.ipBlocklistHit.sourceName}): ${input.ipBlocklistHit.target}",
            )
        }

        /**
         * Reached only when nothing above blocked, so the app rules alone set allowed.
         */
        val packageDecision = AppRuleEvaluator.evaluateForChannel(
            packageNames = input.packages,
            channel = input.channel,
            failClosedUnattributed = input.killSwitchEnabled,
            isAllowedOnChannel = input.isAllowedOnChannel,
        )
        val reason = when (packageDecision.reasonCode) {
            AppRuleEvaluator.ReasonCode.SHARED_UID_DENY ->
                "UID compartido bloqueado: ${packageDecision.blockedPackages.joinToString()}"
            AppRuleEvaluator.ReasonCode.APP_OR_CHANNEL_BLOCKED ->
                "Bloqueado en ${if (input.channel == NetworkChannel.DNS) "DNS" else input.networkLabel}"
            AppRuleEvaluator.ReasonCode.UNATTRIBUTED ->
                if (packageDecision.allowed) "Sin atribución UID (permitido)"
                else "Sin atribución UID (bloqueado por Kill Switch)"
            // Names the ALLOW rule that matched, with domain checked before network; with neither,
            // the reason is empty.
            AppRuleEvaluator.ReasonCode.ALLOWED -> when {
                input.domainRule?.action == DomainRuleStore.Action.ALLOW ->
                    "Excepción (${input.domainRule.pattern})"
                input.networkRule?.action == NetworkFilterRuleStore.Action.ALLOW ->
                    "Excepción (${input.networkRule.target})"
                else -> ""
            }
        }
        return Decision(
            allowed = packageDecision.allowed,
            reason = reason,
        )
    }
}
