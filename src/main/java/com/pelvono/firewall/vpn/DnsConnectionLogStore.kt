/*
 * Keeps a rolling log of DNS connection events as one JSON array string in private
 * SharedPreferences, and passes each appended event on to DnsStatisticsStore. Both append and
 * recent parse the whole stored array on every call. Both are synchronized on the store instance,
 * so append's read, trim and write cannot interleave with another call on the same instance.
 * recent returns entries newest first.
 */
package com.pelvono.firewall.vpn

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DnsConnectionLogStore(context: Context) {
    data class Entry(
        val timeMillis: Long = System.currentTimeMillis(),
        val packageName: String,
        val uid: Int,
        val domain: String,
        val protocol: String,
        val result: String,
        val detail: String = "",
        val bytesSent: Int = 0,
        val bytesReceived: Int = 0
    ) {
        /**
         * A new formatter is built on each call, using the default locale and the device time
         * zone.
         */
        fun formattedTime(): String =
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("dns_connection_logs", Context.MODE_PRIVATE)
    private val statistics = DnsStatisticsStore(appContext)

    @Synchronized
    fun append(entry: Entry) {
        // Stored text that fails to parse counts as an empty log, so a corrupt value is
        // overwritten by a log holding only the new entry.
        val old = runCatching { JSONArray(prefs.getString(KEY_LOGS, "[]")) }.getOrElse { JSONArray() }
        val next = JSONArray()
        // Copies only the newest MAX_ENTRIES - 1 items, leaving room for the new one. For example,
        // with 500 stored the loop starts at index 1 and drops the oldest. Items that are not
        // objects are silently dropped.
        for (i in (old.length() - MAX_ENTRIES + 1).coerceAtLeast(0) until old.length()) {
            old.optJSONObject(i)?.let(next::put)
        }
        next.put(JSONObject().apply {
            put("time", entry.timeMillis)
            put("package", entry.packageName)
            put("uid", entry.uid)
            put("domain", entry.domain)
            put("protocol", entry.protocol)
            put("result", entry.result)
            put("detail", entry.detail)
            put("sentBytes", entry.bytesSent)
            put("receivedBytes", entry.bytesReceived)
        })
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next recent call already sees this entry.
        prefs.edit().putString(KEY_LOGS, next.toString()).apply()
        statistics.record(entry)
    }

    @Synchronized
    fun recent(limit: Int = 200): List<Entry> {
        val array = runCatching { JSONArray(prefs.getString(KEY_LOGS, "[]")) }.getOrElse { JSONArray() }
        val result = ArrayList<Entry>()
        for (i in 0 until array.length()) {
            // Items that are not objects are skipped. Missing fields take the defaults shown; a
            // missing time becomes 0.
            runCatching {
                val item = array.getJSONObject(i)
                Entry(
                    item.optLong("time"),
                    item.optString("package", "unknown"),
                    item.optInt("uid", -1),
                    item.optString("domain", "?"),
                    item.optString("protocol", "UDP/53"),
                    item.optString("result", "unknown"),
                    item.optString("detail", ""),
                    item.optInt("sentBytes", 0),
                    item.optInt("receivedBytes", 0)
                )
            }.onSuccess(result::add)
        }
        // New items are added at the end, so takeLast keeps the newest `limit` and asReversed puts
        // the newest first. A negative limit makes takeLast throw.
        return result.takeLast(limit).asReversed()
    }

    companion object { private const val KEY_LOGS = "events"; private const val MAX_ENTRIES = 500 }
}
