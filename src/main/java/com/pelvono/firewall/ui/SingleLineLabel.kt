package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable

/**
 * Passes label straight to BBSingleLine without adding anything.
 */
@Composable
private fun SingleLineLabel(label: String) = BBSingleLine(label)
