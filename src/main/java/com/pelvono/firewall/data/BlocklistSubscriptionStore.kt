/*
 * Keeps blocklist subscriptions as a JSON list in SharedPreferences, one cache file per list, and
 * a process-wide compiled index that answers domain and IP lookups. Reads go through list(), which
 * returns a per-instance copy until the shared metadataVersion moves; loadList() merges the stored
 * list with the built-in catalog. Mutating methods hold the instance monitor and StoreWriteLock,
 * edit a copy from list(), persist it with saveList(), and most then call rebuildIndex(). Lookups
 * call ensureLoaded() first, so the first query builds the index, and then read the volatile
 * compiledIndex without locking.
 */
package com.pelvono.firewall.data

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists DNS blocklist subscriptions locally.
 *
 * Subscription METADATA lives in SharedPreferences; each list's full payload
 * lives in its own cache file. The cached payload uses a compact format: one
 * record per line, prefixed by its kind:
 *
 *   D <domain>
 *   I <ip>
 *   C <cidr>
 *
 * Evaluation is backed by a compiled, immutable index. Store mutations replace
 * that index after changing metadata or caches; lookups read one volatile
 * reference and query its maps.
 */
class BlocklistSubscriptionStore(context: Context) {

    /**
     * Metadata for one list, stored as one JSON object by encodeSubscriptions; entryCount and
     * lastUpdatedMillis are only set by storeParsedList and are reset to 0 when the cached payload
     * is dropped.
     */
    data class Subscription(
        val id: String,
        val name: String,
        /** Remote HTTPS URL, a local:// reference, or empty. */
        val url: String,
        val enabled: Boolean = false,
        val builtin: Boolean = false,
        val entryCount: Int = 0,
        val lastUpdatedMillis: Long = 0L,
        val lastError: String = ""
    )

    /**
     * Result of a lookup: the rule text that matched (a domain entry, canonical IP or canonical
     * CIDR) and the name of the subscription that supplied it.
     */
    data class BlockMatch(val target: String, val sourceName: String)

    /**
     * One parsed CIDR rule; ipBytes has 4 or 16 bytes and evaluateIp compares it only against
     * hosts of the same length.
     */
    private data class CidrEntry(
        val ipBytes: ByteArray,
        val prefixBits: Int,
        val canonical: String,
        val sourceName: String
    )

    /**
     * Built once per rebuildIndexLocked call and never mutated afterwards; each map value is the
     * name of the first enabled subscription that listed the key.
     */
    private data class CompiledIndex(
        val domains: Map<String, String> = emptyMap(),
        val exactIps: Map<String, String> = emptyMap(),
        val cidrs: List<CidrEntry> = emptyList()
    ) {
        /**
         * Counts distinct domains and IPs but every CIDR line, because CIDRs are appended to a
         * list without de-duplication.
         */
        val totalEntries: Int get() = domains.size + exactIps.size + cidrs.size
    }

    companion object {
        /**
         * Key for the encoded subscription list; a value that fails to parse is copied to
         * KEY_SUBSCRIPTIONS_CORRUPT by loadList.
         */
        private const val KEY_SUBSCRIPTIONS = "subscriptions_v1"
        private const val KEY_SUBSCRIPTIONS_CORRUPT = "subscriptions_v1_corrupt"
        private const val KEY_AUTO_SYNC_HOURS = "auto_sync_hours"

        /**
         * Guards index rebuilds. It is in the companion object, so all store instances in the
         * process share it, along with the index, the version counter and the count flow.
         */
        private val indexLock = Any()
        /**
         * Replaced wholesale on every rebuild, so a lookup that reads this once sees one
         * consistent index.
         */
        @Volatile private var compiledIndex = CompiledIndex()
        @Volatile private var indexInitialized = false
        /**
         * Bumped by every saveList in any instance; list() compares it with cachedVersion to tell
         * when its copy is stale.
         */
        private val metadataVersion = AtomicLong(0L)
        private val activeEntryCountFlow = MutableStateFlow(0)

        /** Process-wide count of indexed entries; 0 until an index is built. */
        val activeEntryCount: StateFlow<Int> = activeEntryCountFlow.asStateFlow()

        /** URL prefix accepted for locally imported lists. */
        const val LOCAL_URL_PREFIX = "local://"

        /** Accepts only HTTPS custom-list URLs without spaces. */
        fun isValidRemoteUrl(url: String): Boolean =
            url.startsWith("https://", ignoreCase = true) &&
                url.length > 10 && ' ' !in url

        /**
         * Returns a fresh catalog on each call, all builtin and disabled. Its order decides where
         * missing presets are appended by reconcileCatalog and the order a first run stores.
         */
        fun defaultPresets(): List<Subscription> = listOf(
            Subscription(
                "preset-hagezi-multi-normal",
                "HaGeZi Multi Normal · balanced all-round",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/multi.txt",
                builtin = true
            ),
            Subscription(
                "preset-oisd-small",
                "OISD Small · conservative",
                "https://small.oisd.nl/domainswild",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-native-apple",
                "Privacy · Apple device telemetry",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/native.apple.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-native-samsung",
                "Privacy · Samsung device telemetry",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/native.samsung.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-native-xiaomi",
                "Privacy · Xiaomi device telemetry",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/native.xiaomi.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-native-amazon",
                "Privacy · Amazon device telemetry",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/native.amazon.txt",
                builtin = true
            ),
            Subscription(
                "preset-perflyst-android",
                "Privacy · Android trackers (Perflyst)",
                "https://raw.githubusercontent.com/Perflyst/PiHoleBlocklist/master/android-tracking.txt",
                builtin = true
            ),
            Subscription(
                "preset-windows-spy",
                "Privacy · Windows OS telemetry",
                "https://raw.githubusercontent.com/crazy-max/WindowsSpyBlocker/master/data/hosts/spy.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-doh",
                "DNS leak guard · DoH provider domains",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/doh.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-doh-ips",
                "DNS leak guard · DoH provider IPs",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/ips/doh.txt",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-tif-mini",
                "Security · threat intelligence (mini)",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/adblock/tif.mini.txt",
                builtin = true
            ),
            Subscription(
                "preset-dandelion-antimalware",
                "Security · anti-malware (DandelionSprout)",
                "https://raw.githubusercontent.com/DandelionSprout/adfilt/master/Alternate%20versions%20Anti-Malware%20List/AntiMalwareHosts.txt",
                builtin = true
            ),
            Subscription(
                "preset-stalkerware",
                "Security · stalkerware indicators",
                "https://raw.githubusercontent.com/AssoEchap/stalkerware-indicators/master/generated/hosts",
                builtin = true
            ),
            Subscription(
                "preset-hagezi-pro-mini",
                "Strict · HaGeZi Pro Mini (may break sites)",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/pro.mini.txt",
                builtin = true
            )
        )

        /**
         * Field names here must match the keys read by decodeSubscriptionsArray, or a round trip
         * loses that field.
         */
        fun encodeSubscriptions(subs: List<Subscription>): String {
            val arr = JSONArray()
            subs.forEach { sub ->
                arr.put(
                    JSONObject().apply {
                        put("id", sub.id)
                        put("name", sub.name)
                        put("url", sub.url)
                        put("enabled", sub.enabled)
                        put("builtin", sub.builtin)
                        put("entryCount", sub.entryCount)
                        put("lastUpdatedMillis", sub.lastUpdatedMillis)
                        put("lastError", sub.lastError)
                    }
                )
            }
            return arr.toString()
        }

        /**
         * Null, blank or malformed JSON all yield an empty list rather than an exception, unlike
         * loadList, which keeps unparsable text aside.
         */
        fun decodeSubscriptions(raw: String?): List<Subscription> {
            if (raw.isNullOrBlank()) return emptyList()
            val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
            return decodeSubscriptionsArray(arr)
        }

        /**
         * Skips non-object items and items with a blank name. A blank id gets a fresh random id on
         * every decode, so it only stays stable once the list is saved.
         */
        fun decodeSubscriptionsArray(arr: JSONArray): List<Subscription> {
            val result = mutableListOf<Subscription>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                result.add(
                    Subscription(
                        id = obj.optString("id").ifBlank {
                            "sub-${UUID.randomUUID()}"
                        },
                        name = name,
                        url = obj.optString("url", "").trim(),
                        enabled = obj.optBoolean("enabled", false),
                        builtin = obj.optBoolean("builtin", false),
                        entryCount = obj.optInt("entryCount", 0).coerceAtLeast(0),
                        lastUpdatedMillis = obj.optLong("lastUpdatedMillis", 0L).coerceAtLeast(0L),
                        lastError = obj.optString("lastError", "")
                    )
                )
            }
            return result
        }
    }

    /**
     * The store keeps the application context, not the passed one, because it is held for the
     * lifetime of the instance.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("blocklist_subscriptions", Context.MODE_PRIVATE)
    /**
     * Created at construction so cacheFile paths have an existing parent when storeParsedList
     * writes its temporary file.
     */
    private val cacheDir = File(appContext.filesDir, "blocklists").apply { mkdirs() }

    @Volatile private var cachedList: List<Subscription>? = null
    /**
     * Starts at -1, which never equals metadataVersion (starting at 0), so the first list() call
     * always loads.
     */
    @Volatile private var cachedVersion = -1L

    @Synchronized
    fun list(): List<Subscription> {
        val cached = cachedList
        if (cached != null && cachedVersion == metadataVersion.get()) {
            return cached
        }
        // Loading can run while another instance saves. If the version moved during loadList, the
        // result may predate that save, so it is returned but not cached.
        val beforeVersion = metadataVersion.get()
        val loaded = loadList()
        val afterVersion = metadataVersion.get()
        if (afterVersion == beforeVersion) {
            cachedList = loaded
            cachedVersion = afterVersion
        }
        return loaded
    }

    private fun loadList(): List<Subscription> {
        val stored = prefs.getString(KEY_SUBSCRIPTIONS, null)
        if (stored == null) {
            // First run: the catalog is saved, which bumps the version, so list() does not cache
            // this result itself, but saveList has already cached it.
            return defaultPresets().also { saveList(it) }
        }
        val parsed = try {
            decodeSubscriptionsArray(JSONArray(stored))
        } catch (_: Exception) {
            // The unreadable text is kept under a separate key, and presets are returned without
            // being saved, so each load re-reads the bad value until a mutation overwrites it.
            prefs.edit().putString(KEY_SUBSCRIPTIONS_CORRUPT, stored).apply()
            return defaultPresets()
        }
        val reconciled = reconcileCatalog(parsed)
        // Saves only when reconciliation changed something, so an unchanged load does not bump the
        // version and invalidate other instances' copies.
        if (reconciled != parsed) saveList(reconciled)
        return reconciled
    }

    /**
     * Reconciles the persisted list with the built-in catalog.
     *
     * Built-ins no longer in the catalog are dropped. A built-in whose URL
     * changed loses its cached payload and counters but keeps the user's
     * enabled preference. Other built-ins take the catalog's name/URL while
     * keeping their local state. Catalog entries missing from the stored list
     * are appended.
     */
    private fun reconcileCatalog(stored: List<Subscription>): List<Subscription> {
        // associateBy keeps catalog order, which the append on the last line relies on.
        val defaultById = defaultPresets().associateBy { it.id }
        val filtered = stored.mapNotNull { sub ->
            if (!sub.builtin) return@mapNotNull sub
            val canonical = defaultById[sub.id] ?: return@mapNotNull null
            if (canonical.url != sub.url) {
                // The old payload came from the previous URL, so it is removed before the counters
                // are reset.
                cacheFile(sub.id).delete()
                canonical.copy(
                    enabled = sub.enabled,
                    entryCount = 0,
                    lastUpdatedMillis = 0L,
                    lastError = ""
                )
            } else {
                canonical.copy(
                    enabled = sub.enabled,
                    entryCount = sub.entryCount,
                    lastUpdatedMillis = sub.lastUpdatedMillis,
                    lastError = sub.lastError
                )
            }
        }
        val existingIds = filtered.map { it.id }.toSet()
        // Example: stored [custom A, builtin X], catalog [X, Y] gives [A, X, Y]; stored order is
        // kept and missing presets follow in catalog order.
        return filtered + defaultById.values.filter { it.id !in existingIds }
    }

    @Synchronized
    fun addCustom(
        name: String,
        url: String,
        builtin: Boolean = false
    ): Subscription? = synchronized(StoreWriteLock) {
        val trimmedName = name.trim()
        val trimmedUrl = url.trim()
        if (trimmedName.isEmpty()) return null
        // Built-ins come only from the catalog: reconcileCatalog would drop any other.
        if (builtin) return null
        // An empty URL is allowed; any other URL must be https as checked by isValidRemoteUrl or
        // start with LOCAL_URL_PREFIX.
        if (trimmedUrl.isNotEmpty() && !isValidRemoteUrl(trimmedUrl) &&
            !trimmedUrl.startsWith(LOCAL_URL_PREFIX)
        ) {
            return null
        }
        val current = list().toMutableList()
        // Duplicate URLs are rejected case-insensitively, but entries with an empty URL never
        // count as duplicates.
        if (
            trimmedUrl.isNotEmpty() &&
            current.any { it.url.equals(trimmedUrl, ignoreCase = true) }
        ) {
            return null
        }

        val created = Subscription(
            id = "sub-${UUID.randomUUID()}",
            name = trimmedName,
            url = trimmedUrl,
            enabled = true,
            builtin = builtin
        )
        // The new entry goes first and is enabled at once; its cache file does not exist yet, so
        // the rebuild adds no entries for it.
        current.add(0, created)
        saveList(current)
        rebuildIndex()
        created
    }

    @Synchronized
    fun toggleEnabled(id: String) = synchronized(StoreWriteLock) {
        // An unknown id leaves the list unchanged, but it is still saved and the index is still
        // rebuilt.
        val updated = list().map { sub ->
            if (sub.id == id) sub.copy(enabled = !sub.enabled) else sub
        }
        saveList(updated)
        rebuildIndex()
    }

    @Synchronized
    fun delete(id: String): Unit = synchronized(StoreWriteLock) {
        val target = list().firstOrNull { it.id == id } ?: return
        // Built-ins cannot be removed; they can only be disabled through toggleEnabled.
        if (target.builtin) return
        val updated = list().filter { it.id != id }
        saveList(updated)
        cacheFile(id).delete()
        rebuildIndex()
    }

    /**
     * Writes an already parsed list to the subscription's cache file through a
     * temporary file and updates its metadata. Returns false for an unknown id
     * or when the cache file could not be written.
     */
    @Synchronized
    fun storeParsedList(
        id: String,
        parsed: BlocklistParser.ParsedList,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean = synchronized(StoreWriteLock) {
        // Holding both locks keeps the metadata update and the file write together against other
        // writers.
        val current = list().toMutableList()
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return@synchronized false

        val output = cacheFile(id)
        // The payload is written beside the target and renamed over it, so rebuildIndexLocked
        // never reads a partly written cache file.
        val temporary = File(output.parentFile, "${output.name}.tmp")
        val written = try {
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(temporary), Charsets.UTF_8)
            ).use { writer ->
                fun emit(kind: Char, value: String) {
                    // Each record is one kind character, a space and the value, the layout
                    // rebuildIndexLocked reads with line[0] and substring(2).
                    writer.write(kind.code)
                    writer.write(' '.code)
                    writer.write(value)
                    writer.newLine()
                }
                parsed.domains.forEach { emit('D', it) }
                parsed.exactIps.forEach { emit('I', it) }
                parsed.cidrs.forEach { emit('C', it) }
            }
            // renameTo returns false on failure without throwing, so its result is the success
            // flag.
            temporary.renameTo(output)
        } catch (_: Exception) {
            false
        }

        if (!written) {
            temporary.delete()
            // Only the error is recorded. The index is not rebuilt, so it keeps serving whatever
            // the previous cache file held.
            current[index] = current[index].copy(lastError = "No se pudo guardar la lista compilada")
            saveList(current)
            return@synchronized false
        }

        current[index] = current[index].copy(
            entryCount = parsed.totalCount,
            lastUpdatedMillis = nowMillis,
            lastError = ""
        )
        saveList(current)
        rebuildIndex()
        true
    }

    @Synchronized
    fun recordError(id: String, errorMessage: String) = synchronized(StoreWriteLock) {
        // The message is cut to 180 characters. The index is not rebuilt because no entries
        // changed.
        val updated = list().map { sub ->
            if (sub.id == id) sub.copy(lastError = errorMessage.take(180)) else sub
        }
        saveList(updated)
    }

    // ───────────────────────── Scheduled sync ─────────────────────────

    /**
     * Scheduled sync interval in hours; 0 disables scheduled syncing. Only 0,
     * 24 and 168 are accepted, anything else falls back to 24.
     */
    fun autoSyncHours(): Int {
        val value = prefs.getInt(KEY_AUTO_SYNC_HOURS, 24)
        // Example: a stored 12 reads back as 24.
        return if (value == 0 || value == 24 || value == 168) value else 24
    }

    fun setAutoSyncHours(hours: Int) {
        synchronized(StoreWriteLock) {
            // Takes the same lock as the list writers; replaceFromBackup calls this while already
            // holding it, which works because monitors are reentrant.
            val safeValue = if (hours == 0 || hours == 24 || hours == 168) hours else 24
            prefs.edit().putInt(KEY_AUTO_SYNC_HOURS, safeValue).apply()
        }
    }

    @Synchronized
    fun replaceFromBackup(
        subscriptions: List<Subscription>,
        autoSyncHours: Int
    ) = synchronized(StoreWriteLock) {
        // Backup entries go through the same catalog merge as a normal load, which can delete
        // caches of built-ins whose URL changed.
        val reconciled = reconcileCatalog(subscriptions).map { subscription ->
            if (!cacheFile(subscription.id).isFile) {
                // Counters claim entries only when a cache file exists on this device; lastError
                // is kept as restored.
                subscription.copy(entryCount = 0, lastUpdatedMillis = 0L)
            } else {
                subscription
            }
        }
        saveList(reconciled)
        setAutoSyncHours(autoSyncHours)
        rebuildIndex()
    }

    // ───────────────────────── Domain matching ─────────────────────────

    /**
     * Returns (matchedRuleTarget, sourceListName) if [domain] matches an entry
     * of any enabled subscription, or null.
     */
    fun evaluateDomain(domain: String?): BlockMatch? {
        ensureLoaded()
        // Matching rules live in BlocklistParser.findMatchingDomainEntry; this method only
        // supplies the compiled domain map and wraps the pair.
        val match = BlocklistParser.findMatchingDomainEntry(domain, compiledIndex.domains)
            ?: return null
        return BlockMatch(match.first, match.second)
    }

    // ───────────────────────── IP matching ─────────────────────────

    /**
     * Match an IP literal against enabled IP lists: exact addresses first, then
     * CIDR ranges of the same address length, where the most specific covering
     * range wins. Returns (canonicalized-target, sourceListName), or null on
     * no match or an unparsable input.
     */
    fun evaluateIp(ip: String?): BlockMatch? {
        ensureLoaded()
        val normalizedInput = ip?.trim()?.lowercase() ?: return null
        if (normalizedInput.isEmpty()) return null
        // Non-numeric input such as a hostname returns null here, before any map lookup.
        val hostBytes = NetworkFilterRuleStore.parseNumericIp(normalizedInput) ?: return null
        val canonicalHost = NetworkFilterRuleStore.canonicalIp(hostBytes)
        // The exact map is keyed by the stored text, so a hit needs that text to equal
        // canonicalIp's form of the address.
        compiledIndex.exactIps[canonicalHost]?.let { sourceName ->
            return BlockMatch(canonicalHost, sourceName)
        }
        var bestMatch: CidrEntry? = null
        for (entry in compiledIndex.cidrs) {
            // Skips IPv6 ranges for IPv4 hosts and the reverse, which also keeps prefixMatches
            // inside both arrays.
            if (entry.ipBytes.size != hostBytes.size) continue
            if (prefixMatches(entry.ipBytes, hostBytes, entry.prefixBits) &&
                (bestMatch == null || entry.prefixBits > bestMatch.prefixBits)
            ) {
                bestMatch = entry
            }
        }
        val match = bestMatch ?: return null
        return BlockMatch(match.canonical, match.sourceName)
    }

    fun totalIndexedEntries(): Int {
        ensureLoaded()
        return compiledIndex.totalEntries
    }

    private fun ensureLoaded() {
        // Double-checked: the volatile flag skips the lock once built, and the second check stops
        // two first callers from both rebuilding.
        if (!indexInitialized) {
            synchronized(indexLock) {
                if (!indexInitialized) rebuildIndexLocked()
            }
        }
    }

    /**
     * Always rebuilds, even when the index is already loaded; the mutators call it after saving so
     * the new metadata is what loadList reads.
     */
    fun rebuildIndex() {
        synchronized(indexLock) { rebuildIndexLocked() }
    }

    private fun rebuildIndexLocked() {
        // Uses loadList rather than list(), so it reads the stored preferences directly and can
        // run without this instance's monitor.
        val subs = loadList()
        val domains = HashMap<String, String>(4_096)
        val exactIps = HashMap<String, String>(512)
        val cidrs = ArrayList<CidrEntry>(128)
        for (sub in subs) {
            if (!sub.enabled) continue
            val cache = cacheFile(sub.id)
            if (!cache.isFile) continue
            // A read error in one file keeps the entries already taken from it and moves on to the
            // next subscription.
            runCatching {
                cache.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    for (line in lines) {
                        // A usable line needs a kind, a space and at least one value character.
                        // Shorter lines and unknown kinds are ignored.
                        if (line.length < 3) continue
                        val value = line.substring(2)
                        when (line[0]) {
                            'D' -> domains.putIfAbsent(value, sub.name)
                            'I' -> exactIps.putIfAbsent(value, sub.name)
                            'C' -> {
                                // CIDR lines that parseTarget rejects, or that have no address
                                // bytes, are dropped silently.
                                val target = NetworkFilterRuleStore.parseTarget(value)
                                val bytes = target?.ipBytes
                                if (target != null && bytes != null) {
                                    cidrs += CidrEntry(bytes, target.prefixBits, target.canonical, sub.name)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The index is published before the flag, so a reader that sees indexInitialized true
        // through the volatile write also sees this index.
        compiledIndex = CompiledIndex(domains, exactIps, cidrs)
        indexInitialized = true
        // Updated on every rebuild, including to 0 when nothing is enabled.
        activeEntryCountFlow.value = compiledIndex.totalEntries
    }

    private fun cacheFile(id: String): File {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores; for
        // example "sub-a/b" maps to "sub-a_b.list".
        val safe = id.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(cacheDir, "$safe.list")
    }

    private fun saveList(subs: List<Subscription>) {
        // Copies the list so later edits to a caller's MutableList cannot change the cached copy.
        val snapshot = subs.toList()
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // loadList already sees this value. It comes before the version moves, so a reader that
        // sees the new version also reads the new list.
        prefs.edit().putString(KEY_SUBSCRIPTIONS, encodeSubscriptions(snapshot)).apply()
        // Caching under the version this save produced lets list() return the snapshot until some
        // other save moves the counter.
        val version = metadataVersion.incrementAndGet()
        cachedList = snapshot
        cachedVersion = version
    }

    /**
     * Requires both arrays to be the same length and prefixBits to be at most 8 times that length.
     * A full-length prefix returns before indexing past the end.
     */
    private fun prefixMatches(network: ByteArray, host: ByteArray, prefixBits: Int): Boolean {
        val wholeBytes = prefixBits / 8
        for (index in 0 until wholeBytes) {
            if (network[index] != host[index]) return false
        }
        val remainder = prefixBits % 8
        if (remainder == 0) return true
        // Example: /20 gives wholeBytes 2 and remainder 4, so the mask is 0xF0 and only the high
        // four bits of byte 2 are compared.
        val mask = (0xFF shl (8 - remainder)) and 0xFF
        return (network[wholeBytes].toInt() and mask) == (host[wholeBytes].toInt() and mask)
    }
}
