/*
 * Returns an app's label, showing the raw package name until loadSync resolves it on an IO thread.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberAppLabel(packageName: String): String {
    val label = remember(packageName) {
        // Starting from packageName keeps the result non-null even before the label is loaded.
        mutableStateOf(AppLabelCache.getCached(packageName) ?: packageName)
    }
    val context = LocalContext.current
    LaunchedEffect(packageName) {
        if (AppLabelCache.getCached(packageName) != null) return@LaunchedEffect
        val loaded = withContext(Dispatchers.IO) {
            AppLabelCache.loadSync(context.packageManager, packageName)
        }
        // A failed lookup keeps the package name shown rather than clearing it.
        if (loaded != null) label.value = loaded
    }
    return label.value
}
