package com.pelvono.firewall.data

import java.io.BufferedReader
import java.io.StringReader

/**
 * Pure JVM parser for the blocklist formats we support.
 *
 * Supported line formats:
 *  - Plain domain:           `example.com`
 *  - Domain with leading `*.`: `*.example.com`  (we normalize to `example.com`)
 *  - Hosts file format:       `0.0.0.0 example.com`
 *  - AdGuard / Adblock-Plus:  `||example.com`
 *  - Comments:                `# ...`, `! ...`, `[Adblock Plus ...]` are skipped
 *
 * Comments are also stripped when they appear inline (anything after a `#`). Empty lines and
 * element-hiding rules (`##`, `#@#`, `#?#`) are skipped.
 */
object BlocklistParser {

    data class ParsedList(
        val domains: Set<String>,
        val exactIps: Set<String>,
        val cidrs: Set<String>,
    ) {
        val totalCount: Int
            get() = domains.size + exactIps.size + cidrs.size
    }

    /**
     * Walk a blocklist body line-by-line and return the canonical set of entries. Any IP literal or
     * CIDR-shaped entry is routed to exact/CIDR buckets instead of the domain bucket.
     */
    fun parse(content: String, maxEntries: Int = 200_000): ParsedList {
        return parse(BufferedReader(StringReader(content)), maxEntries)
    }

    /**
     * Stream-parse the list from a reader, which is closed once parsing ends.
     */
    fun parse(reader: BufferedReader, maxEntries: Int = 200_000): ParsedList {
        val domains = mutableSetOf<String>()
        val exactIps = mutableSetOf<String>()
        val cidrs = mutableSetOf<String>()

        // Routes an IP/CIDR target to its bucket, otherwise tries it as a domain.
        fun addEntry(entry: String) {
            val target = NetworkFilterRuleStore.parseTarget(entry)
            if (target != null && target.ipBytes != null && target.port == null) {
                if (entry.contains('/')) cidrs.add(target.canonical) else exactIps.add(target.canonical)
                return
            }
            val domain = normalizeDomain(entry)
            if (domain != null) domains.add(domain)
        }

        reader.use { input ->
            while (true) {
                val raw = input.readLine() ?: break
                if (domains.size + exactIps.size + cidrs.size >= maxEntries) break
                if (raw.contains("##") || raw.contains("#@#") || raw.contains("#?#")) continue

                val line = stripComment(raw).trim()
                if (line.isEmpty()) continue
                if (line.startsWith("!")) continue
                if (line.startsWith("[")) continue
                if (line.startsWith("@@")) continue // exception rules

                if (line.startsWith("||")) {
                    val end = line.indexOfAny(charArrayOf('^', '$'), 2)
                    val body = if (end >= 2) line.substring(2, end) else line.substring(2)
                    addEntry(body)
                    continue
                }

                val parts = WHITESPACE_REGEX.split(line, 0)
                if (parts.size >= 2 && parts[0] in HOSTS_PREFIX_IPS) {
                    for (i in 1 until parts.size) {
                        val normalized = normalizeDomain(parts[i]) ?: continue
                        domains.add(normalized)
                    }
                    continue
                }

                val first = parts[0]
                if (parts.size >= 2 && NetworkFilterRuleStore.parseNumericIp(first) != null) {
                    continue
                }
                addEntry(first)
            }
        }
        return ParsedList(domains, exactIps, cidrs)
    }

    /**
     * Normalize a candidate host string: strip leading `*.`, lowercase, validate, and reject obvious
     * non-domains. Returns null if invalid.
     */
    fun normalizeDomain(raw: String): String? {
        var domain = raw.trim().lowercase()
        if (domain.startsWith("*.")) domain = domain.removePrefix("*.")
        domain = domain.trimEnd('.')
        if (domain.isEmpty() || domain.length > 253) return null
        if (domain in IGNORED_HOSTS) return null
        if (!domain.contains('.')) return null
        if (domain.startsWith(".") || domain.contains("..")) return null
        if (NetworkFilterRuleStore.parseNumericIp(domain) != null) return null
        // Reject anything with characters that are typically invalid in DNS names. Underscore is
        // allowed.
        for (c in domain) {
            val ok = c in 'a'..'z' ||
                c in '0'..'9' ||
                c == '-' ||
                c == '.' ||
                c == '_'
            if (!ok) return null
        }
        return domain
    }

    fun <T> findMatchingDomainEntry(domain: String?, lookup: Map<String, T>): Pair<String, T>? {
        var current = normalizeDomainForLookup(domain) ?: return null
        while (true) {
            lookup[current]?.let { return current to it }
            val nextDot = current.indexOf('.')
            if (nextDot < 0 || nextDot + 1 >= current.length) return null
            current = current.substring(nextDot + 1)
        }
    }

    fun normalizeDomainForLookup(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val normalized = raw.trim().lowercase().trimEnd('.')
        if (normalized.isEmpty() || !normalized.contains('.')) return null
        return normalized
    }

    private fun stripComment(line: String): String {
        val idx = line.indexOf('#')
        return if (idx >= 0) line.substring(0, idx) else line
    }

    private val HOSTS_PREFIX_IPS = setOf("0.0.0.0", "127.0.0.1", "::", "::1")
    private val WHITESPACE_REGEX = Regex("\\s+")

    private val IGNORED_HOSTS = setOf(
        "localhost",
        "localhost.localdomain",
        "local",
        "broadcasthost",
        "ip6-localhost",
        "ip6-loopback",
        "ip6-localnet",
        "ip6-mcastprefix",
        "ip6-allnodes",
        "ip6-allrouters",
        "0.0.0.0",
    )
}
