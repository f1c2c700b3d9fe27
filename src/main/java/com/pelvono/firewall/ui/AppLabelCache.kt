/*
 * Reads a package's visible label through the package manager and keeps up to 240 results in a
 * process-wide LRU cache.
 */
package com.pelvono.firewall.ui

import android.content.pm.PackageManager
import android.util.LruCache

/** Bounded cache of app labels, keyed by package name. */
object AppLabelCache {

    private val cache = LruCache<String, String>(240)

    fun getCached(packageName: String): String? = cache.get(packageName)

    fun loadSync(packageManager: PackageManager, packageName: String): String? {
        cache.get(packageName)?.let { return it }
        // These names are never looked up or cached, so they and failed lookups return null on
        // every call.
        if (packageName.isBlank() || packageName == "unknown" || packageName == "android-system-resolver") return null
        return try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(info).toString().also { cache.put(packageName, it) }
        } catch (_: Throwable) {
            null
        }
    }
}
