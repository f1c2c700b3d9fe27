/*
 * Keeps running DNS query counters in one JSON document stored in private SharedPreferences under
 * a single key. Each call to record loads the whole document, bumps counters in the totals,
 * per-app, per-protocol and per-day sections, trims the app and day sections, and writes the
 * document back. Snapshot re-reads the same document and turns it into immutable data classes for
 * display. Both public methods are synchronized on the instance, so a record's read-modify-write
 * is not interleaved with another call on the same object.
 */
package com.pelvono.firewall.vpn

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 永久统计信息只保存计数器和时间桶，不保存域名、查询 ID 或 DNS 应答内容。
 */
class DnsStatisticsStore(context: Context) {
    /**
     * dnsBytes is not stored; snapshot fills it with sentBytes plus receivedBytes for the app.
     */
    data class AppStats(
        val packageName: String,
        val queries: Long,
        val blocked: Long,
        val resolved: Long,
        val errors: Long,
        val dnsBytes: Long
    )

    data class DayStats(
        val date: String,
        val queries: Long,
        val blocked: Long,
        val resolved: Long,
        val errors: Long
    )

    data class Snapshot(
        val queries: Long,
        val blocked: Long,
        val resolved: Long,
        val errors: Long,
        val sentBytes: Long,
        val receivedBytes: Long,
        val apps: List<AppStats>,
        val protocols: Map<String, Long>,
        val days: List<DayStats>
    )

    private val prefs = context.applicationContext.getSharedPreferences("dns_statistics", Context.MODE_PRIVATE)

    @Synchronized
    fun record(entry: DnsConnectionLogStore.Entry) {
        val root = loadRoot()
        val totals = root.optJSONObject("totals") ?: JSONObject()
        increment(totals, "queries", 1)
        increment(totals, "sentBytes", entry.bytesSent.toLong())
        increment(totals, "receivedBytes", entry.bytesReceived.toLong())
        /**
         * Counter names come from the lowercased result, so "ERROR" and "error" share one counter;
         * snapshot only reads the "blocked", "resolved" and "error" keys.
         */
        val resultKey = entry.result.lowercase(Locale.ROOT)
        increment(totals, resultKey, 1)
        root.put("totals", totals)

        val apps = root.optJSONObject("apps") ?: JSONObject()
        val app = apps.optJSONObject(entry.packageName) ?: JSONObject()
        increment(app, "queries", 1)
        increment(app, resultKey, 1)
        increment(app, "sentBytes", entry.bytesSent.toLong())
        increment(app, "receivedBytes", entry.bytesReceived.toLong())
        apps.put(entry.packageName, app)
        // Keep only the 50 apps with the most queries
        if (apps.length() > 50) {
            // The newly updated app can be the one dropped: with 50 busier apps, a first-time app
            // at 1 query sorts last and is removed at once. Ties fall in key iteration order.
            val excess = apps.keys().asSequence().sortedByDescending { apps.optJSONObject(it)?.optLong("queries", 0L) ?: 0L }.drop(50).toList()
            excess.forEach(apps::remove)
        }
        root.put("apps", apps)

        val protocols = root.optJSONObject("protocols") ?: JSONObject()
        increment(protocols, entry.protocol, 1)
        root.put("protocols", protocols)

        /**
         * The day bucket uses the device's default time zone, so one instant may land on different
         * dates if the zone changes.
         */
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(entry.timeMillis))
        val days = root.optJSONObject("days") ?: JSONObject()
        val day = days.optJSONObject(date) ?: JSONObject()
        increment(day, "queries", 1)
        increment(day, resultKey, 1)
        increment(day, "sentBytes", entry.bytesSent.toLong())
        increment(day, "receivedBytes", entry.bytesReceived.toLong())
        days.put(date, day)
        /**
         * The yyyy-MM-dd strings sort the same way as dates, so a plain string comparison finds
         * old buckets. The day exactly 30 days back is kept, since only keys strictly before the
         * cutoff are removed. An entry whose own date is older is added and then removed again.
         */
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(System.currentTimeMillis() - 30L * 86_400_000L))
        val obsolete = days.keys()?.asSequence()?.filter { it < cutoff }?.toList().orEmpty()
        obsolete.forEach(days::remove)
        root.put("days", days)
        /**
         * apply writes asynchronously. A later loadRoot on the same prefs object still sees the
         * new string.
         */
        prefs.edit().putString(KEY_DATA, root.toString()).apply()
    }

    @Synchronized
    fun snapshot(): Snapshot {
        val root = loadRoot()
        val totals = root.optJSONObject("totals") ?: JSONObject()
        val apps = root.optJSONObject("apps") ?: JSONObject()
        val appList = mutableListOf<AppStats>()
        val iterator = apps.keys()
        while (iterator.hasNext()) {
            val name = iterator.next()
            val app = apps.optJSONObject(name) ?: continue
            // Missing counters read as 0 through optLong.
            appList += AppStats(name, app.optLong("queries"), app.optLong("blocked"), app.optLong("resolved"), app.optLong("error"), app.optLong("sentBytes") + app.optLong("receivedBytes"))
        }
        val protocols = root.optJSONObject("protocols") ?: JSONObject()
        val protocolMap = mutableMapOf<String, Long>()
        val protocolIterator = protocols.keys()
        while (protocolIterator.hasNext()) {
            val name = protocolIterator.next()
            protocolMap[name] = protocols.optLong(name)
        }
        val days = root.optJSONObject("days") ?: JSONObject()
        val dayList = mutableListOf<DayStats>()
        val dayIterator = days.keys()
        while (dayIterator.hasNext()) {
            val date = dayIterator.next()
            val day = days.optJSONObject(date) ?: continue
            dayList += DayStats(date, day.optLong("queries"), day.optLong("blocked"), day.optLong("resolved"), day.optLong("error"))
        }
        // Apps are cut to the 20 with the most queries, and days are returned oldest first.
        return Snapshot(
            totals.optLong("queries"), totals.optLong("blocked"), totals.optLong("resolved"), totals.optLong("error"),
            totals.optLong("sentBytes"), totals.optLong("receivedBytes"), appList.sortedByDescending { it.queries }.take(20),
            protocolMap.toMap(), dayList.sortedBy { it.date }
        )
    }

    /**
     * A missing or unparsable stored value yields an empty root. The next record then starts
     * counting from zero and overwrites the old data.
     */
    private fun loadRoot(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_DATA, null) ?: "{}")
    }.getOrDefault(JSONObject())

    private fun increment(target: JSONObject, key: String, amount: Long) {
        // Negative amounts are clamped, so a byte count of -5 adds 0 instead of lowering the
        // counter.
        target.put(key, target.optLong(key) + amount.coerceAtLeast(0L))
    }

    companion object { private const val KEY_DATA = "aggregate_v1" }
}
