/*
 * Declares the app's bundled font families and maps them to body, display and monospaced roles
 * through FirewallFonts, so text styles can refer to a role rather than to a specific family.
 */
package com.pelvono.firewall.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.pelvono.firewall.R

/**
 * Font families for the body, display and monospaced text roles.
 */
object FirewallFonts {
    val body: FontFamily = InterFamily
    val display: FontFamily = SpaceGroteskFamily
    val mono: FontFamily = JetBrainsMonoFamily
}

val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Has no Normal weight, so a request for regular weight falls back to the nearest bundled face.
 */
val SpaceGroteskFamily = FontFamily(
    Font(R.font.space_grotesk_medium, FontWeight.Medium),
    Font(R.font.space_grotesk_semibold, FontWeight.SemiBold),
    Font(R.font.space_grotesk_bold, FontWeight.Bold),
)

val JetBrainsMonoFamily = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
)
