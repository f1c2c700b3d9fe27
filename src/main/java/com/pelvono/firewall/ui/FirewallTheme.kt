/*
 * Defines the app's semantic palette and a single light instance of it. The theme copies that
 * palette into a Material3 light colour scheme and assigns the two FirewallFonts families to the
 * typography styles. It then provides both the palette and the MaterialTheme to its content.
 * LightPalette is the only palette here, so the theme never switches for the system dark mode.
 */
package com.pelvono.firewall.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** The app's semantic colours, read through [FirewallColors]. */
@Immutable
data class FirewallPalette(
    val success: Color,
    val successBg: Color,
    val successOnTint: Color,
    val danger: Color,
    val dangerBg: Color,
    val dangerOnTint: Color,
    val warning: Color,
    val warningBg: Color,
    val warningOnTint: Color,
    val info: Color,
    val infoBg: Color,
    val infoOnTint: Color,
    val text: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val borderLight: Color,
    val accentInk: Color,
)

/**
 * Each colour is a full-alpha ARGB literal. The Bg and OnTint entries pair with the base colour of
 * the same name.
 */
private val LightPalette = FirewallPalette(
    success = Color(0xFF1E8E3E), successBg = Color(0xFFE3F4E8), successOnTint = Color(0xFF0D5A24),
    danger = Color(0xFFD93025), dangerBg = Color(0xFFFCE8E6), dangerOnTint = Color(0xFF8C1D18),
    warning = Color(0xFFE37400), warningBg = Color(0xFFFEF3E0), warningOnTint = Color(0xFF7A3E00),
    info = Color(0xFF1A73E8), infoBg = Color(0xFFE8F0FE), infoOnTint = Color(0xFF0B4A9E),
    text = Color(0xFF111827), textSecondary = Color(0xFF4B5563), textMuted = Color(0xFF6B7280),
    surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF3F4F6),
    border = Color(0xFFD1D5DB), borderLight = Color(0xFFE5E7EB), accentInk = Color(0xFF0F172A),
)

/**
 * The default is LightPalette, so reads outside FlightBlockerTheme still get colours. Because the
 * local is static, providing a new value recomposes the whole subtree under the provider.
 */
val LocalFirewallPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun FlightBlockerTheme(content: @Composable () -> Unit) {
    val p = LightPalette
    // Roles not listed here keep the lightColorScheme defaults. Primary maps to success, so
    // Material widgets take that tint.
    val scheme = lightColorScheme(
        primary = p.success, onPrimary = Color.White, primaryContainer = p.successBg,
        onPrimaryContainer = p.successOnTint, error = p.danger, errorContainer = p.dangerBg,
        onErrorContainer = p.dangerOnTint, background = p.surface, onBackground = p.text,
        surface = p.surface, onSurface = p.text, surfaceVariant = p.surfaceAlt,
        onSurfaceVariant = p.textSecondary, outline = p.border, outlineVariant = p.borderLight,
    )
    val base = Typography()
    // These local helpers change only the font family and keep the size, weight and spacing of
    // each default style.
    fun TextStyle.body() = copy(fontFamily = FirewallFonts.body)
    fun TextStyle.display() = copy(fontFamily = FirewallFonts.display)
    // Display, headline and titleLarge styles use the display family; titleMedium and every
    // smaller style use the body family.
    val typography = base.copy(
        displayLarge = base.displayLarge.display(), displayMedium = base.displayMedium.display(),
        displaySmall = base.displaySmall.display(), headlineLarge = base.headlineLarge.display(),
        headlineMedium = base.headlineMedium.display(), headlineSmall = base.headlineSmall.display(),
        titleLarge = base.titleLarge.display(), titleMedium = base.titleMedium.body(),
        titleSmall = base.titleSmall.body(), bodyLarge = base.bodyLarge.body(),
        bodyMedium = base.bodyMedium.body(), bodySmall = base.bodySmall.body(),
        labelLarge = base.labelLarge.body(), labelMedium = base.labelMedium.body(),
        labelSmall = base.labelSmall.body(),
    )
    // The palette is provided outside MaterialTheme, so content can read both the palette and the
    // Material theme.
    CompositionLocalProvider(LocalFirewallPalette provides p) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
