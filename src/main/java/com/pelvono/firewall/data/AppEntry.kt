package com.pelvono.firewall.data

/**
 * One row in the firewall UI: an installed app with its overall and per-channel
 * network access flags. Channel flags default to allowed.
 */
data class AppEntry(
    val packageName: String,
    val label: String,
    val uid: Int,
    val isSystem: Boolean,
    val allowed: Boolean,
    val wifiAllowed: Boolean = true,
    val mobileAllowed: Boolean = true,
    val dnsAllowed: Boolean = true,
    /** Other packages sharing this same UID. */
    val sharedUidPackages: List<String> = emptyList(),
)
