/*
 * Renders a label string by passing it straight to BBSingleLine.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable

@Composable
internal fun SingleLineLabel(label: String) = BBSingleLine(label)
