/*
 * Renders an installed app's icon into a square bitmap and keeps it in a process-wide LRU cache,
 * so later lookups by package name skip the package manager.
 */
package com.pelvono.firewall.ui

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Bounded bitmap cache for app icons, keyed by package name. */
object AppIconCache {

    /**
     * Holds up to 180 icons; at the default 96 px in ARGB_8888, each takes 96*96*4 = 36,864 bytes.
     */
    private val cache = LruCache<String, ImageBitmap>(180)

    fun getCached(packageName: String): ImageBitmap? = cache.get(packageName)

    fun loadSync(packageManager: PackageManager, packageName: String, sizePx: Int = 96): ImageBitmap? {
        cache.get(packageName)?.let { return it }
        return try {
            val drawable = packageManager.getApplicationIcon(packageName)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Setting the bounds to the canvas scales any icon to sizePx square.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap.asImageBitmap().also { cache.put(packageName, it) }
        } catch (_: Throwable) {
            null
        }
    }
}
