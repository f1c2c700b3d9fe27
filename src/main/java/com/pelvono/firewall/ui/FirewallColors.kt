package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object FirewallColors {
    /**
     * No colour is stored here. A Color copied into a non-composable field keeps its old value
     * after the palette changes.
     */
    val Success: Color @Composable get() = LocalFirewallPalette.current.success
    val SuccessBg: Color @Composable get() = LocalFirewallPalette.current.successBg
    val SuccessOnTint: Color @Composable get() = LocalFirewallPalette.current.successOnTint
    val Danger: Color @Composable get() = LocalFirewallPalette.current.danger
    val DangerBg: Color @Composable get() = LocalFirewallPalette.current.dangerBg
    val DangerOnTint: Color @Composable get() = LocalFirewallPalette.current.dangerOnTint
    val Warning: Color @Composable get() = LocalFirewallPalette.current.warning
    val WarningBg: Color @Composable get() = LocalFirewallPalette.current.warningBg
    val WarningOnTint: Color @Composable get() = LocalFirewallPalette.current.warningOnTint
    val Info: Color @Composable get() = LocalFirewallPalette.current.info
    val InfoBg: Color @Composable get() = LocalFirewallPalette.current.infoBg
    val InfoOnTint: Color @Composable get() = LocalFirewallPalette.current.infoOnTint

    val Text: Color @Composable get() = LocalFirewallPalette.current.text
    val TextSecondary: Color @Composable get() = LocalFirewallPalette.current.textSecondary
    val TextMuted: Color @Composable get() = LocalFirewallPalette.current.textMuted

    val Surface: Color @Composable get() = LocalFirewallPalette.current.surface
    val SurfaceAlt: Color @Composable get() = LocalFirewallPalette.current.surfaceAlt
    val Border: Color @Composable get() = LocalFirewallPalette.current.border
    val BorderLight: Color @Composable get() = LocalFirewallPalette.current.borderLight

    /** Alias of [Border]. */
    val Hairline: Color @Composable get() = LocalFirewallPalette.current.border

    val AccentInk: Color @Composable get() = LocalFirewallPalette.current.accentInk
}
