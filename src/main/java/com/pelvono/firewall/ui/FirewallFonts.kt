package com.pelvono.firewall.ui

import androidx.compose.ui.text.font.FontFamily

/**
 * Font families for the body, display and monospaced text roles.
 */
object FirewallFonts {
    /**
     * These are initialised once, on first access of the object, and shared by every caller.
     */
    val Body: FontFamily = InterFamily
    val Display: FontFamily = SpaceGroteskFamily
    val Mono: FontFamily = JetBrainsMonoFamily
}
