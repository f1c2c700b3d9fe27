package com.pelvono.firewall.data

/**
 * Previews an allow/deny decision for the set of packages attributed to a flow.
 *
 * By default an empty (unattributed) set is allowed; a group is allowed only if every package is.
 */
object AppRuleEvaluator {
    enum class ReasonCode {
        ALLOWED,
        APP_OR_CHANNEL_BLOCKED,
        SHARED_UID_DENY,
        UNATTRIBUTED,
    }

    data class Decision(
        val allowed: Boolean,
        val attributionKnown: Boolean,
        val blockedPackages: List<String> = emptyList(),
        val reasonCode: ReasonCode = if (allowed) ReasonCode.ALLOWED else ReasonCode.APP_OR_CHANNEL_BLOCKED,
    )

    /** DNS-channel preview; allows when no package is attributed. */
    fun evaluate(
        packageNames: Collection<String>,
        isAllowed: (String) -> Boolean,
    ): Decision = evaluateForChannel(packageNames, NetworkChannel.DNS, failClosedUnattributed = false) { pkg, _ ->
        isAllowed(pkg)
    }

    /** Channel-aware preview: allowed only if every distinct package is allowed on [channel]. */
    fun evaluateForChannel(
        packageNames: Collection<String>,
        channel: NetworkChannel,
        failClosedUnattributed: Boolean = false,
        isAllowedOnChannel: (String, NetworkChannel) -> Boolean,
    ): Decision {
        // Duplicates collapse first, so [a, a] counts as one package and a block there reports
        // APP_OR_CHANNEL_BLOCKED, not SHARED_UID_DENY.
        val normalized = packageNames.distinct()
        // With no attributed package the outcome depends only on failClosedUnattributed, never on
        // the predicate.
        if (normalized.isEmpty()) {
            return Decision(
                allowed = !failClosedUnattributed,
                attributionKnown = false,
                reasonCode = ReasonCode.UNATTRIBUTED,
            )
        }

        val blocked = normalized.filterNot { pkg -> isAllowedOnChannel(pkg, channel) }
        val reasonCode = when {
            blocked.isEmpty() -> ReasonCode.ALLOWED
            // With several distinct packages one block denies all, e.g. [a, b] with only b blocked
            // is denied with blockedPackages [b].
            normalized.size > 1 -> ReasonCode.SHARED_UID_DENY
            else -> ReasonCode.APP_OR_CHANNEL_BLOCKED
        }

        return Decision(
            allowed = blocked.isEmpty(),
            attributionKnown = true,
            blockedPackages = blocked,
            reasonCode = reasonCode,
        )
    }
}
