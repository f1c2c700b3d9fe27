/*
 * Records one row per network flow in a SQLite table, reads rows back newest-first and tallies
 * them, and bumps a shared counter after each write so observers know to query again. The database
 * helper, the lock, the insert counter and the update flow all live in the companion object, so
 * every instance in the process shares them. Every read and write runs under dbLock. append
 * returns the row id that updateTraffic later uses to patch byte counts, and recent or recentByUid
 * feed summary.
 */
package com.pelvono.firewall.vpn

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Connection Monitor Store — SQLite-backed shared connection flow log.
 *
 * StateFlow updates notify collectors.
 */
class ConnectionMonitorStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Comes from the process-wide singleton, so separate stores share one database.
     */
    private val db: MonitorDbHelper = getDbHelper(appContext)

    /**
     * Mirrors one table row; updateTraffic looks rows up by id, which defaults to a fresh random
     * UUID.
     */
    data class Entry(
        val id: String = UUID.randomUUID().toString(),
        val timeMillis: Long = System.currentTimeMillis(),
        val packageName: String,
        val uid: Int,
        val protocol: String,
        val destinationIp: String,
        val destinationPort: Int,
        val domain: String = "",
        val networkType: String = "Wi-Fi",
        val result: String,
        val reason: String = "",
        val bytesSent: Long = 0,
        val bytesReceived: Long = 0
    ) {
        // Builds a new formatter on each call and uses the device's default time zone.
        fun formattedTime(): String =
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
        fun displayTarget(): String = if (domain.isNotBlank() && domain != "?") {
            "$domain (${destinationIp}${if (destinationPort > 0) ":$destinationPort" else ""})"
        } else {
            if (destinationPort > 0) "$destinationIp:$destinationPort" else destinationIp
        }
    }

    fun append(entry: Entry): String {
        val values = ContentValues().apply {
            put("id", entry.id)
            put("time_ms", entry.timeMillis)
            put("package_name", entry.packageName)
            put("uid", entry.uid)
            put("protocol", entry.protocol)
            put("dst_ip", entry.destinationIp)
            put("dst_port", entry.destinationPort)
            put("domain", entry.domain)
            put("network_type", entry.networkType)
            put("result", entry.result)
            put("reason", entry.reason)
            put("bytes_sent", entry.bytesSent)
            put("bytes_recv", entry.bytesReceived)
        }
        synchronized(dbLock) {
            val writable = db.writableDatabase
            // id is UNIQUE, so reusing an id deletes the old row and inserts a new one with a new
            // seq, which moves it to the newest position.
            writable.insertWithOnConflict(TABLE_FLOWS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Periodic cleanup: keep only the most recent MAX_ENTRIES
            val count = insertCounter.incrementAndGet()
            // The trim runs only on every 50th insert in this process, so the table can briefly
            // hold more than MAX_ENTRIES rows: with MAX(seq) 2050 it deletes seq <= 50, which
            // leaves at most 2000.
            if (count % 50 == 0) {
                writable.execSQL(
                    "DELETE FROM flows WHERE seq <= (SELECT COALESCE(MAX(seq), 0) - $MAX_ENTRIES FROM flows)"
                )
            }
        }
        // Collectors see only that the counter changed, not which row, and must call a read method
        // again.
        updatesFlow.value += 1
        return entry.id
    }

    fun updateTraffic(entryId: String, bytesSent: Long, bytesReceived: Long) {
        // A blank id, such as one never returned by append, does nothing.
        if (entryId.isBlank()) return
        val values = ContentValues().apply {
            // Negative counts are stored as zero.
            put("bytes_sent", bytesSent.coerceAtLeast(0L))
            put("bytes_recv", bytesReceived.coerceAtLeast(0L))
        }
        val updated = synchronized(dbLock) {
            db.writableDatabase.update(TABLE_FLOWS, values, "id = ?", arrayOf(entryId))
        }
        // Notifies only when a row matched, so updates for rows already trimmed or cleared stay
        // silent.
        if (updated > 0) updatesFlow.value += 1
    }

    /**
     * readEntries clamps the limit to 1..MAX_ENTRIES.
     */
    fun recent(limit: Int = 300): List<Entry> =
        readEntries(where = null, whereArgs = emptyArray(), limit = limit)

    /** A null uid applies no uid filter. */
    fun recentByUid(uid: Int?, limit: Int = 200): List<Entry> =
        if (uid == null) recent(limit) else readEntries(where = "uid = ?", whereArgs = arrayOf(uid.toString()), limit = limit)

    private fun readEntries(
        where: String?,
        whereArgs: Array<String>,
        limit: Int
    ): List<Entry> {
        val entries = mutableListOf<Entry>()
        // where is pasted into the SQL as written; values must go through whereArgs.
        val whereClause = if (where.isNullOrBlank()) "" else " WHERE $where"
        // The limit is bound last to fill the trailing LIMIT ?: 0 becomes 1, and 5000 becomes
        // 2000.
        val args = whereArgs + limit.coerceIn(1, MAX_ENTRIES).toString()
        synchronized(dbLock) {
            val readable = db.readableDatabase
            readable.rawQuery(
                "SELECT id, time_ms, package_name, uid, protocol, dst_ip, dst_port, domain, " +
                "network_type, result, reason, bytes_sent, bytes_recv FROM $TABLE_FLOWS" +
                "$whereClause ORDER BY seq DESC LIMIT ?",
                args
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The cursor indices follow the column order of the SELECT above.
                    entries.add(
                        Entry(
                            id = cursor.getString(0),
                            timeMillis = cursor.getLong(1),
                            packageName = cursor.getString(2),
                            uid = cursor.getInt(3),
                            protocol = cursor.getString(4),
                            destinationIp = cursor.getString(5),
                            destinationPort = cursor.getInt(6),
                            domain = cursor.getString(7),
                            networkType = cursor.getString(8),
                            result = cursor.getString(9),
                            reason = cursor.getString(10),
                            bytesSent = cursor.getLong(11),
                            bytesReceived = cursor.getLong(12)
                        )
                    )
                }
            }
        }
        return entries
    }

    /**
     * Queries nothing and counts only the list it is given; ALLOWED and RESOLVED both count as
     * allowed, and any other result appears only in totalFlows.
     */
    fun summary(entries: List<Entry>): Summary {
        return Summary(
            totalFlows = entries.size,
            allowedFlows = entries.count { it.result == "ALLOWED" || it.result == "RESOLVED" },
            blockedFlows = entries.count { it.result == "BLOCKED" },
            errorFlows = entries.count { it.result == "ERROR" },
            unattributedFlows = entries.count { it.result == "UNATTRIBUTED" },
            totalBytesSent = entries.sumOf { it.bytesSent },
            totalBytesReceived = entries.sumOf { it.bytesReceived }
        )
    }

    /**
     * Removes every row but leaves insertCounter as it is, so the trim schedule carries on.
     */
    fun clear() {
        synchronized(dbLock) {
            db.writableDatabase.delete(TABLE_FLOWS, null, null)
        }
        updatesFlow.value += 1
    }

    data class Summary(
        val totalFlows: Int,
        val allowedFlows: Int,
        val blockedFlows: Int,
        val errorFlows: Int,
        val unattributedFlows: Int = 0,
        val totalBytesSent: Long,
        val totalBytesReceived: Long
    )

    private class MonitorDbHelper(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            // Turns on write-ahead logging each time the connection is configured.
            db.enableWriteAheadLogging()
        }
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_FLOWS (\n" +
                "    seq INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    id TEXT UNIQUE NOT NULL,\n" +
                "    time_ms INTEGER NOT NULL,\n" +
                "    package_name TEXT NOT NULL,\n" +
                "    uid INTEGER NOT NULL,\n" +
                "    protocol TEXT NOT NULL,\n" +
                "    dst_ip TEXT NOT NULL,\n" +
                "    dst_port INTEGER NOT NULL,\n" +
                "    domain TEXT NOT NULL,\n" +
                "    network_type TEXT NOT NULL,\n" +
                "    result TEXT NOT NULL,\n" +
                "    reason TEXT NOT NULL,\n" +
                "    bytes_sent INTEGER NOT NULL,\n" +
                "    bytes_recv INTEGER NOT NULL\n" +
                ")"
            )
            // Serves both ORDER BY seq DESC and the seq range in the trim delete.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_flows_seq ON $TABLE_FLOWS(seq DESC)")
        }
        /**
         * Any version change drops all stored flows and rebuilds an empty table.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_FLOWS")
            onCreate(db)
        }
    }

    companion object {
        private const val DB_NAME = "connection_monitor.db"
        private const val DB_VERSION = 1
        private const val TABLE_FLOWS = "flows"
        private const val MAX_ENTRIES = 2000

        /**
         * Guards both the lazy creation of the helper and every database call.
         */
        private val dbLock = Any()
        /**
         * Counts inserts since the process started, not rows in the table.
         */
        private val insertCounter = AtomicInteger(0)
        @Volatile private var dbHelper: MonitorDbHelper? = null
        /**
         * Double-checked locking on the volatile field; the first caller's application context
         * builds the helper.
         */
        private fun getDbHelper(context: Context): MonitorDbHelper =
            dbHelper ?: synchronized(dbLock) {
                dbHelper ?: MonitorDbHelper(context.applicationContext).also { dbHelper = it }
            }

        private val updatesFlow = MutableStateFlow(0L)
        /**
         * A read-only view whose value only goes up by one after each successful write.
         */
        val updates: StateFlow<Long> = updatesFlow.asStateFlow()
    }
}
