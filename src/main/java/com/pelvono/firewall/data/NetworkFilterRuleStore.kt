/*
 * Keeps a list of network filter rules as a JSON array in private shared preferences and decides
 * which rule applies to an outgoing flow. Writers hold StoreWriteLock, read the list, change it
 * and pass it to save, which encodes it, bumps a version counter and refreshes the in-memory
 * cache. Readers go through list(), which returns the cache while its version matches the counter
 * and otherwise decodes the stored JSON. Targets are always normalised through parseTarget, both
 * on add and on decode, so matching compares canonical strings and raw address bytes.
 */
package com.pelvono.firewall.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Block or allow arbitrary remote targets: IPs, CIDRs, IPv6 `[::1]:443`, or `port:N` / `*:N`.
 */
class NetworkFilterRuleStore(context: Context) {

    enum class Protocol { ANY, TCP, UDP, ICMP }
    enum class Action { BLOCK, ALLOW }

    /**
     * Target holds the canonical form from parseTarget when built by add or decodeRulesArray;
     * replaceAll stores whatever it is given.
     */
    data class Rule(
        val id: String,
        val target: String,
        val protocol: Protocol = Protocol.ANY,
        val action: Action = Action.BLOCK,
        val note: String = "",
        val enabled: Boolean = true,
    )

    /**
     * Shares the instance monitor with save, so a cache check, decode and cache store never
     * interleave with this instance's save.
     */
    @Synchronized
    fun list(): List<Rule> {
        /**
         * cachedVersion starts at -1 and the counter starts at 0 and only grows, so the first call
         * always decodes.
         */
        cachedRules?.let { cached ->
            if (cachedVersion == metadataVersion.get()) return cached
        }

        val version = metadataVersion.get()
        /**
         * A missing key yields an empty list without touching the cache, so every such call reads
         * preferences again.
         */
        val raw = prefs.getString(KEY_RULES, null) ?: return emptyList()
        val decoded = try {
            JSONArray(raw)
        } catch (e: Exception) {
            // The unreadable text is kept under a separate key, and an empty list is cached so
            // later calls skip the failed parse until the next save.
            prefs.edit().putString(KEY_RULES_CORRUPT, raw).apply()
            val current = metadataVersion.get()
            cachedRules = emptyList()
            cachedVersion = current
            return emptyList()
        }
        val parsed = decodeRulesArray(decoded)
        // Only cache when no save happened while decoding.
        val current = metadataVersion.get()
        /**
         * The counter lives in the companion object and is shared by every instance, so a save
         * through another instance during decoding leaves the cache untouched and the next call
         * decodes again.
         */
        if (current == version) {
            cachedRules = parsed
            cachedVersion = current
        }
        return parsed
    }

    /**
     * Returns null without saving when the target does not parse; otherwise the new rule gets a
     * fresh id and is placed first.
     */
    fun add(
        target: String,
        protocol: Protocol = Protocol.ANY,
        action: Action = Action.BLOCK,
        note: String = "",
    ): Rule? = synchronized(StoreWriteLock) {
        val parsed = parseTarget(target) ?: return null
        val canonical = parsed.canonical
        val current = list().toMutableList()
        val rule = Rule(
            id = UUID.randomUUID().toString(),
            target = canonical,
            protocol = protocol,
            action = action,
            note = note.trim(),
            enabled = true,
        )
        current.removeAll { it.target.equals(canonical, ignoreCase = true) && it.protocol == protocol }
        current.add(0, rule)
        save(current)
        rule
    }

    /**
     * An unknown id saves the list unchanged, which still bumps the version.
     */
    fun toggleEnabled(id: String) = synchronized(StoreWriteLock) {
        val next = list().map { rule ->
            if (rule.id != id) rule else rule.copy(enabled = !rule.enabled)
        }
        save(next)
    }

    fun delete(id: String) = synchronized(StoreWriteLock) {
        save(list().filterNot { it.id == id })
    }

    /**
     * Rules are saved as passed, without canonicalising or checking targets; the next decode from
     * storage drops unparseable targets and rewrites the rest in canonical form.
     */
    fun replaceAll(rules: List<Rule>) = synchronized(StoreWriteLock) {
        save(rules)
    }

    /**
     * Returns the enabled rule that matches a flow to [ip] on [port] over [protocol], or null.
     */
    fun evaluate(ip: String?, port: Int, protocol: String): Rule? =
        evaluateRules(list(), ip, port, protocol)

    // Synchronized with list(), so a decode that raced this save cannot cache its older rules over
    // these; the preferences are written before the version moves.
    @Synchronized
    private fun save(rules: List<Rule>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // the cache is set from the same snapshot that was encoded.
        val snapshot = rules.map { it.copy() }
        prefs.edit()
            .putString(KEY_RULES, encodeRules(snapshot))
            .apply()
        // The version moves only after the preferences edit, so a list() that sees the new version
        // also reads the new JSON.
        val version = metadataVersion.incrementAndGet()
        cachedRules = snapshot
        cachedVersion = version
    }

    companion object {
        private const val PREFS_NAME = "network_filter_rules"
        private const val KEY_RULES = "rules_json"
        private const val KEY_RULES_CORRUPT = "rules_json_corrupt"
        /**
         * Shared by all instances in the process; it is the only signal that tells a cache it is
         * stale.
         */
        private val metadataVersion = AtomicLong(0L)

        /**
         * Flow protocol text is upper-cased and an unparseable or blank ip gives a null peer,
         * which only port-only targets can match. Among enabled rules matching both protocol and
         * target, the first ALLOW in list order is returned, else the first match of any action;
         * since add inserts at the front, the newest block wins among blocks.
         */
        fun evaluateRules(rules: List<Rule>, ip: String?, port: Int, protocol: String): Rule? {
            val flowProtocol = protocol.uppercase(Locale.ROOT)
            val dst = ip?.trim().orEmpty()
            val peer = dst.takeIf { it.isNotEmpty() }?.let { parseNumericIp(it) }
            // An allow rule wins over block rules that match the same flow.
            return rules
                .filter { it.enabled && protocolMatches(it.protocol, flowProtocol) }
                .filter { targetMatches(it.target, peer, port) }
                .let { matches -> matches.firstOrNull { it.action == Action.ALLOW } ?: matches.firstOrNull() }
        }

        /**
         * Uses substring matching, so a flow protocol such as "tcp6" still matches a TCP rule.
         */
        private fun protocolMatches(ruleProto: Protocol, flowProtoUpper: String): Boolean = when (ruleProto) {
            Protocol.ANY -> true
            Protocol.TCP -> flowProtoUpper.contains("TCP")
            Protocol.UDP -> flowProtoUpper.contains("UDP")
            Protocol.ICMP -> flowProtoUpper.contains("ICMP")
        }

        fun targetMatches(
            target: String,
            flowIpBytes: ByteArray?,
            flowPort: Int,
        ): Boolean {
            val parsed = parseTarget(target) ?: return false
            parsed.port?.let { if (it != flowPort) return false }
            val targetIpBytes = parsed.ipBytes
            // A port-only target matches any address on that port.
            if (targetIpBytes == null) return parsed.port != null
            if (flowIpBytes == null || targetIpBytes.size != flowIpBytes.size) return false
            return prefixMatches(targetIpBytes, flowIpBytes, parsed.prefixBits)
        }

        data class ParsedTarget(
            val ipBytes: ByteArray?,
            val prefixBits: Int,
            val port: Int?,
            val canonical: String,
        )

        fun parseTarget(raw: String): ParsedTarget? {
            val trimmed = raw.trim()
            val lower = trimmed.lowercase(Locale.ROOT)
            if (lower.isEmpty()) return null

            if (lower.startsWith("port:")) {
                val port = lower.removePrefix("port:").toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                return ParsedTarget(null, 0, port, "port:$port")
            }
            if (lower.startsWith("*:")) {
                val port = lower.removePrefix("*:").toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                return ParsedTarget(null, 0, port, "port:$port")
            }

            var work = lower
            var port: Int? = null

            when {
                // Brackets are the only way to give a port with an IPv6 address; "[]" and text
                // after "]" that is not ":port" are rejected.
                work.startsWith("[") -> {
                    val close = work.indexOf(']')
                    if (close <= 1) return null
                    val inside = work.substring(1, close)
                    val tail = work.substring(close + 1)
                    if (tail.isNotEmpty()) {
                        if (!tail.startsWith(":")) return null
                        val p = tail.substring(1).toIntOrNull() ?: return null
                        if (p !in 1..65535) return null
                        port = p
                    }
                    work = inside
                }
                // Exactly one colon means host:port, since a bare IPv6 address has at least two
                // colons.
                work.count { it == ':' } == 1 -> {
                    val idx = work.indexOf(':')
                    val host = work.substring(0, idx)
                    val p = work.substring(idx + 1).toIntOrNull() ?: return null
                    if (p !in 1..65535) return null
                    port = p
                    work = host
                }
            }

            val slash = work.indexOf('/')
            val ipPart = if (slash >= 0) work.substring(0, slash) else work
            val ipBytes = parseNumericIp(ipPart) ?: return null
            val maxBits = ipBytes.size * 8
            /**
             * Without a slash the prefix is the full width, 32 or 128 bits, so the rule matches
             * one host.
             */
            val prefix = if (slash >= 0) {
                val p = work.substring(slash + 1).toIntOrNull() ?: return null
                if (p !in 0..maxBits) return null
                p
            } else {
                maxBits
            }

            val hostCanonical = canonicalIp(ipBytes)
            val canonical = buildString {
                append(hostCanonical)
                if (slash >= 0) append("/").append(prefix)
                if (port != null) {
                    // An IPv6 canonical form with a port is rebuilt in brackets so it parses back
                    // the same way.
                    if (ipBytes.size == 16) insert(0, "[").append("]:").append(port) else append(":").append(port)
                }
            }
            return ParsedTarget(ipBytes, prefix, port, canonical)
        }

        /**
         * Compares whole bytes first, then the leading bits of the next byte. For prefix 12,
         * fullBytes is 1 and rem 4, so the mask is 0xF0 on the second byte; prefix 0 compares
         * nothing and matches every address of that length.
         */
        private fun prefixMatches(netBytes: ByteArray, hostBytes: ByteArray, prefixBits: Int): Boolean {
            val fullBytes = prefixBits / 8
            for (i in 0 until fullBytes) {
                if (netBytes[i] != hostBytes[i]) return false
            }
            val rem = prefixBits % 8
            if (rem > 0) {
                val mask = (0xFF shl (8 - rem)) and 0xFF
                if ((netBytes[fullBytes].toInt() and mask) != (hostBytes[fullBytes].toInt() and mask)) return false
            }
            return true
        }

        /** Canonical IPv4 (dotted decimal) / IPv6 (lowercase, `::` longest-zero-run compression). */
        fun canonicalIp(bytes: ByteArray): String = when (bytes.size) {
            4 -> "${bytes[0].toInt() and 0xFF}.${bytes[1].toInt() and 0xFF}.${bytes[2].toInt() and 0xFF}.${bytes[3].toInt() and 0xFF}"
            16 -> {
                val hextets = IntArray(8) { i ->
                    ((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)
                }
                var bestStart = -1
                // Starting at 1 means only runs of two or more zero hextets are compressed, and
                // the first of equal-length runs is kept. For 2001:db8:0:0:1:0:0:1 the output is
                // "2001:db8::1:0:0:1"; all zeros gives "::".
                var bestLen = 1
                var i = 0
                while (i < 8) {
                    if (hextets[i] == 0) {
                        var j = i
                        while (j < 8 && hextets[j] == 0) j += 1
                        if (j - i > bestLen) {
                            bestStart = i
                            bestLen = j - i
                        }
                        i = j
                    } else {
                        i += 1
                    }
                }
                if (bestStart < 0) {
                    (0 until 8).joinToString(":") { Integer.toHexString(hextets[it]) }
                } else {
                    buildString {
                        append(
                            (0 until bestStart).joinToString(":") { Integer.toHexString(hextets[it]) },
                        )
                        append("::")
                        append(
                            (bestStart + bestLen until 8)
                                .joinToString(":") { Integer.toHexString(hextets[it]) },
                        )
                    }
                }
            }
            else -> throw IllegalArgumentException("Unsupported address length: ${bytes.size}")
        }

        fun parseNumericIp(ip: String): ByteArray? {
            if (ip.isEmpty()) return null
            if (ip.contains(':') && ip.contains('.')) {
                val lastColon = ip.lastIndexOf(':')
                val ipv4Part = ip.substring(lastColon + 1)
                val v4 = parseIpv4(ipv4Part) ?: return null
                val ipv6Prefix = ip.substring(0, lastColon + 1)
                if (ipv6Prefix.equals("::ffff:", ignoreCase = true)) return v4
                val withoutV4 = ipv6Prefix +
                    Integer.toHexString(((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF)) +
                    ":" +
                    Integer.toHexString(((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF))
                return parseIpv6(withoutV4)
            }
            return if (ip.contains(':')) parseIpv6(ip) else parseIpv4(ip)
        }

        private fun parseIpv4(ip: String): ByteArray? {
            // Requires exactly four dot-separated decimal parts, each 0..255.
            if (!ip.contains('.')) return null
            val parts = ip.split('.')
            if (parts.size != 4) return null
            val out = ByteArray(4)
            parts.forEachIndexed { index, part ->
                val value = part.toIntOrNull() ?: return null
                if (value !in 0..255) return null
                out[index] = value.toByte()
            }
            return out
        }

        private fun parseIpv6(ip: String): ByteArray? {
            val doubleColon = ip.indexOf("::")
            // A second "::" is rejected. With one, the left groups fill from hextet 0 and the
            // right groups from the end, the gap stays zero, and at most seven explicit groups are
            // allowed; without it exactly eight groups are required.
            if (doubleColon >= 0 && ip.indexOf("::", doubleColon + 2) >= 0) return null
            val hextets = IntArray(8)
            if (doubleColon >= 0) {
                val before = ip.substring(0, doubleColon)
                val after = ip.substring(doubleColon + 2)
                val leftParts = if (before.isEmpty()) emptyList() else before.split(':')
                val rightParts = if (after.isEmpty()) emptyList() else after.split(':')
                if (leftParts.size + rightParts.size > 7) return null
                leftParts.forEachIndexed { index, part ->
                    val v = part.toIntOrNull(16) ?: return null
                    if (v !in 0..65535) return null
                    hextets[index] = v
                }
                rightParts.forEachIndexed { index, part ->
                    val v = part.toIntOrNull(16) ?: return null
                    if (v !in 0..65535) return null
                    hextets[8 - rightParts.size + index] = v
                }
            } else {
                val parts = ip.split(':')
                if (parts.size != 8) return null
                parts.forEachIndexed { index, part ->
                    val v = part.toIntOrNull(16) ?: return null
                    if (v !in 0..65535) return null
                    hextets[index] = v
                }
            }
            val out = ByteArray(16)
            for (i in 0 until 8) {
                val v = hextets[i]
                // Each hextet is split high byte first, giving network byte order.
                out[i * 2] = (v ushr 8).toByte()
                out[i * 2 + 1] = (v and 0xFF).toByte()
            }
            return out
        }

        fun encodeRules(rules: List<Rule>): String {
            val arr = JSONArray()
            rules.forEach { rule ->
                arr.put(
                    JSONObject().apply {
                        // The id is written under the same key that decodeRulesArray reads it back
                        // from.
                        put("", rule.id)
                        put("target", rule.target)
                        put("protocol", rule.protocol.name)
                        put("action", rule.action.name)
                        put("note", rule.note)
                        put("enabled", rule.enabled)
                    },
                )
            }
            return arr.toString()
        }

        fun decodeRules(raw: String?): List<Rule> {
            if (raw.isNullOrBlank()) return emptyList()
            // Unlike list(), unparseable text becomes an empty array here and is not kept
            // anywhere.
            val decoded = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
            return decodeRulesArray(decoded)
        }

        /**
         * Entries that are not objects or whose target fails parseTarget are skipped. An unknown
         * protocol falls back to ANY, any action other than exactly "ALLOW" becomes BLOCK, enabled
         * defaults to true, and a blank id gets a fresh random one on each decode.
         */
        fun decodeRulesArray(arr: JSONArray): List<Rule> {
            val out = ArrayList<Rule>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val target = obj.optString("target").trim()
                val parsed = parseTarget(target) ?: continue
                val protoRaw = obj.optString("protocol", Protocol.ANY.name)
                val proto = runCatching { Protocol.valueOf(protoRaw) }.getOrElse { Protocol.ANY }
                val actionRaw = obj.optString("action")
                val action = if (actionRaw == Action.ALLOW.name) Action.ALLOW else Action.BLOCK
                out.add(
                    Rule(
                        id = obj.optString("").ifBlank { UUID.randomUUID().toString() },
                        target = parsed.canonical,
                        protocol = proto,
                        action = action,
                        note = obj.optString("note", ""),
                        enabled = obj.optBoolean("enabled", true),
                    ),
                )
            }
            return out
        }
    }

    /**
     * Built from the application context, so the store does not hold the context passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile so the unsynchronized reads in a cache check see the latest writes from save or
     * list().
     */
    @Volatile
    private var cachedRules: List<Rule>? = null

    @Volatile
    private var cachedVersion: Long = -1L
}
