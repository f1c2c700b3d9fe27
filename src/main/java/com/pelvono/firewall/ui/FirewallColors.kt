/*
 * Gives screens the app's named colors without passing a palette around: each property is a
 * @Composable getter that reads LocalFirewallPalette.current on every access. It returns whatever
 * palette the nearest provider in the composition supplies and follows it when that changes. No
 * values are stored here, and the getters can only be read from composable code.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object FirewallColors {
    /**
     * Four status groups follow one pattern: a base color, a Bg variant and an OnTint variant,
     * each read from the matching palette field.
     */
    val success: Color @Composable get() = LocalFirewallPalette.current.success
    val successBg: Color @Composable get() = LocalFirewallPalette.current.successBg
    val successOnTint: Color @Composable get() = LocalFirewallPalette.current.successOnTint
    val danger: Color @Composable get() = LocalFirewallPalette.current.danger
    val dangerBg: Color @Composable get() = LocalFirewallPalette.current.dangerBg
    val dangerOnTint: Color @Composable get() = LocalFirewallPalette.current.dangerOnTint
    val warning: Color @Composable get() = LocalFirewallPalette.current.warning
    val warningBg: Color @Composable get() = LocalFirewallPalette.current.warningBg
    val warningOnTint: Color @Composable get() = LocalFirewallPalette.current.warningOnTint
    val info: Color @Composable get() = LocalFirewallPalette.current.info
    val infoBg: Color @Composable get() = LocalFirewallPalette.current.infoBg
    val infoOnTint: Color @Composable get() = LocalFirewallPalette.current.infoOnTint

    val text: Color @Composable get() = LocalFirewallPalette.current.text
    val textSecondary: Color @Composable get() = LocalFirewallPalette.current.textSecondary
    val textMuted: Color @Composable get() = LocalFirewallPalette.current.textMuted

    /**
     * Surface and border colors; hairline below also reads border, so changing border changes
     * both.
     */
    val surface: Color @Composable get() = LocalFirewallPalette.current.surface
    val surfaceAlt: Color @Composable get() = LocalFirewallPalette.current.surfaceAlt
    val border: Color @Composable get() = LocalFirewallPalette.current.border
    val borderLight: Color @Composable get() = LocalFirewallPalette.current.borderLight

    /** Alias of [border]. */
    val hairline: Color @Composable get() = LocalFirewallPalette.current.border

    val accentInk: Color @Composable get() = LocalFirewallPalette.current.accentInk
}
