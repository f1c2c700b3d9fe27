/*
 * Groups connection monitor entries by domain, IP and port, summing bytes in both directions,
 * counting entries and keeping the newest timestamp. Mutable accumulators gather each group, then
 * become summaries sorted by bytes, largest first, with the label breaking ties.
 */
package com.pelvono.firewall.vpn

/**
 * Pure helpers for grouping monitor entries into destination flows.
 */
object MonitorDestinations {

    data class Summary(
        val key: String,
        val label: String,
        val domain: String,
        val ip: String,
        val port: Int,
        val bytes: Long,
        val flows: Int,
        val lastMillis: Long
    )

    fun group(entries: List<ConnectionMonitorStore.Entry>): List<Summary> {
        val groups = LinkedHashMap<String, Accumulator>()
        for (e in entries) {
            val domain = e.domain.takeUnless { it.isBlank() || it == "?" }?.trim().orEmpty()
            val ip = e.destinationIp.trim()
            val key = "$domain|$ip|${e.destinationPort}"
            val g = groups.getOrPut(key) {
                Accumulator(domain = domain, ip = ip, port = e.destinationPort)
            }
            // Negative counters add nothing, so sent -1 and received 500 adds 500.
            g.bytes += e.bytesSent.coerceAtLeast(0) + e.bytesReceived.coerceAtLeast(0)
            g.flows += 1
            g.lastMillis = maxOf(g.lastMillis, e.timeMillis)
        }
        /**
         * The sort is stable, so groups equal in both bytes and label keep their first-seen order.
         */
        return groups.map { (key, g) ->
            Summary(
                key = key,
                label = g.label,
                domain = g.domain,
                ip = g.ip,
                port = g.port,
                bytes = g.bytes,
                flows = g.flows,
                lastMillis = g.lastMillis
            )
        }.sortedWith(compareByDescending<Summary> { it.bytes }.thenBy { it.label })
    }

    private data class Accumulator(
        val domain: String,
        val ip: String,
        val port: Int,
        var bytes: Long = 0,
        var flows: Int = 0,
        var lastMillis: Long = 0
    ) {
        val label: String
            get() = when {
                domain.isNotEmpty() -> if (port > 0) "$domain:$port" else domain
                ip.isNotEmpty() -> if (port > 0) "$ip:$port" else ip
                port > 0 -> ":$port"
                else -> "unknown"
            }
    }
}
