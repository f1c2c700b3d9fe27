package com.pelvono.firewall.ui

/** The Firewall tab's list filter, chosen with the chips under the search field. */
internal enum class FirewallFilter { ALL, ALLOWED, BLOCKED, SHARED_UID }
