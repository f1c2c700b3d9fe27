/*
 * Gives a composable a cached icon at once, or loads it off the main thread and recomposes when
 * the bitmap arrives.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberAppIcon(packageName: String): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on packageName, so a new name starts from its own cached value, not the previous icon.
    val icon = remember(packageName) { mutableStateOf(AppIconCache.getCached(packageName)) }
    LaunchedEffect(packageName) {
        // If the load returns null, the icon stays null until packageName changes or the effect
        // starts again.
        if (icon.value != null || packageName.isBlank() || packageName == "unknown" || packageName == "android-system-resolver") return@LaunchedEffect
        icon.value = withContext(Dispatchers.IO) {
            AppIconCache.loadSync(context.packageManager, packageName)
        }
    }
    return icon.value
}
