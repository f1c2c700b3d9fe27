package com.pelvono.firewall.ui

/**
 * Private to this file, so other files in the package cannot reference it.
 */
private enum class FirewallFilter { ALL, ALLOWED, BLOCKED, SHARED_UID }
