/*
 * Serializes recent monitor entries and writes them as UTF-8 bytes to the given content URI,
 * returning any thrown failure inside the Result instead of propagating it.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri

import com.pelvono.firewall.R
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import com.pelvono.firewall.vpn.MonitorExportManager

internal suspend fun exportEntries(
    kind: String,
    monitor: ConnectionMonitorStore,
    context: Context,
    uri: Uri,
): Result<Unit> =
    runCatching {
        val entries = monitor.recent(2000)
        // Any kind other than exactly "csv" falls back to JSON.
        val text =
            when (kind) {
                "csv" -> MonitorExportManager.toCsv(entries)
                else -> MonitorExportManager.toJson(entries)
            }
        // openOutputStream may return null. checkNotNull then throws with the localized message,
        // runCatching turns that into a failed Result, and use closes any stream that did open.
        context.contentResolver.openOutputStream(uri).use { stream ->
            checkNotNull(stream) { context.getString(R.string.export_open_failed) }
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    }
