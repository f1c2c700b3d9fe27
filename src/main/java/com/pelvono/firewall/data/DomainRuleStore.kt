/*
 * Keeps domain rules as one JSON array in private shared preferences and picks the rule that
 * applies to a domain. Reads go through list(), which parses the stored array, seeds two default
 * BLOCK rules when nothing is stored, and caches the result against a version counter shared by
 * every instance. Each change builds the full new list and passes it to saveAll, which writes the
 * JSON, moves the counter and refreshes the cache. evaluate runs the current list through the
 * static matcher, where an enabled ALLOW match beats any BLOCK match.
 */
package com.pelvono.firewall.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class DomainRuleStore(context: Context) {

    data class Rule(
        val id: String,
        val pattern: String,
        val action: Action,
        val note: String = "",
        val enabled: Boolean = true
    )

    enum class Action { BLOCK, ALLOW }

    private val prefs = context.applicationContext.getSharedPreferences("domain_rules", Context.MODE_PRIVATE)
    @Volatile private var cachedRules: List<Rule>? = null
    @Volatile private var cachedVersion: Long = -1L

    @Synchronized
    fun list(): List<Rule> {
        // A cached list is reused only while no write from any instance has moved the shared
        // version since it was cached.
        cachedRules?.let { cached ->
            if (cachedVersion == metadataVersion.get()) return cached
        }
        // The version is taken before parsing, so a write that lands during parsing leaves this
        // result uncached.
        val stableVersion = metadataVersion.get()
        val raw = prefs.getString(KEY_RULES, null) ?: run {
            val defaults = defaultRules()
            saveAll(defaults)
            return defaults
        }
        val array = try {
            JSONArray(raw)
        } catch (_: Exception) {
            // Keep the unreadable payload aside and continue with no rules
            prefs.edit().putString(KEY_RULES_CORRUPT, raw).apply()
            val version = metadataVersion.get()
            cachedRules = emptyList()
            cachedVersion = version
            return emptyList()
        }
        // Entries that fail to parse, or whose pattern is blank after trimming, are dropped. An
        // action other than ALLOW becomes BLOCK, and a missing enabled flag becomes true.
        val result = (0 until array.length()).mapNotNull { index ->
            runCatching {
                val item = array.getJSONObject(index)
                // Patterns are trimmed and lowercased here as in add, so stored and new rules
                // compare the same way.
                Rule(
                    id = item.optString("").ifBlank { UUID.randomUUID().toString() },
                    pattern = item.optString("pattern").trim().lowercase(),
                    action = if (item.optString("action") == "ALLOW") Action.ALLOW else Action.BLOCK,
                    note = item.optString("note", ""),
                    enabled = item.optBoolean("enabled", true)
                )
            }.getOrNull()?.takeIf { it.pattern.isNotBlank() }
        }
        // Only cache if no write happened while parsing
        if (metadataVersion.get() == stableVersion) {
            cachedRules = result
            cachedVersion = stableVersion
        }
        return result
    }

    @Synchronized
    fun add(pattern: String, action: Action, note: String = ""): Rule? {
        synchronized(StoreWriteLock) {
            val cleanPattern = pattern.trim().lowercase()
            if (cleanPattern.isBlank()) return null
            val rule = Rule(
                id = UUID.randomUUID().toString(),
                pattern = cleanPattern,
                action = action,
                note = note.trim(),
                enabled = true
            )
            // The new rule goes first, ahead of every existing rule. If nothing is stored yet,
            // list() seeds the defaults, which then follow it.
            saveAll(listOf(rule) + list())
            return rule
        }
    }

    @Synchronized
    fun toggleEnabled(id: String) {
        synchronized(StoreWriteLock) {
            // An unknown id leaves every rule unchanged, but the list is still rewritten and the
            // version still moves.
            val updated = list().map { rule ->
                if (rule.id == id) rule.copy(enabled = !rule.enabled) else rule
            }
            saveAll(updated)
        }
    }

    @Synchronized
    fun delete(id: String) {
        synchronized(StoreWriteLock) {
            saveAll(list().filterNot { it.id == id })
        }
    }

    @Synchronized
    fun replaceAll(rules: List<Rule>) {
        synchronized(StoreWriteLock) {
            saveAll(rules)
        }
    }

    fun evaluate(domain: String?): Rule? {
        // Null or blank domains match nothing and never touch the store.
        if (domain.isNullOrBlank()) return null
        return evaluateDomain(domain, list())
    }

    private fun saveAll(rules: List<Rule>) {
        // Copies the caller's list, so later changes to a mutable list passed in do not reach the
        // cache.
        val stableRules = rules.toList()
        val array = JSONArray()
        stableRules.forEach { rule ->
            array.put(JSONObject().apply {
                put("", rule.id)
                put("pattern", rule.pattern)
                put("action", rule.action.name)
                put("note", rule.note)
                put("enabled", rule.enabled)
            })
        }
        // The preferences are written before the version moves, so a reader in another instance
        // that sees the new version also reads the new rules.
        prefs.edit().putString(KEY_RULES, array.toString()).apply()
        // The counter moves for every save, even when the rules are unchanged. This makes caches
        // in all other instances reload on their next list().
        val version = metadataVersion.incrementAndGet()
        cachedRules = stableRules
        cachedVersion = version
    }

    private fun defaultRules(): List<Rule> = listOf(
        Rule(
            id = "default-1",
            pattern = "*.doubleclick.net",
            action = Action.BLOCK,
            note = "Red publicitaria y seguimiento"
        ),
        Rule(
            id = "default-2",
            pattern = "app-measurement.com",
            action = Action.BLOCK,
            note = "Telemetría en segundo plano"
        )
    )

    companion object {
        private const val KEY_RULES = "rules_v1"
        private const val KEY_RULES_CORRUPT = "rules_v1_corrupt"
        // Shared across instances so every store's cache is invalidated on write
        private val metadataVersion = AtomicLong(0L)

        // With '*.doubleclick.net', both 'doubleclick.net' and 'ads.doubleclick.net' match, but
        // 'notdoubleclick.net' does not, because the suffix must follow a dot. Any other pattern
        // needs an exact match after trimming and lowercasing.
        fun matchesPattern(domain: String, pattern: String): Boolean {
            val d = domain.trim().lowercase()
            val p = pattern.trim().lowercase()
            if (d.isBlank() || p.isBlank()) return false
            return if (p.startsWith("*.")) {
                val suffix = p.removePrefix("*.")
                d == suffix || d.endsWith(".$suffix")
            } else {
                d == p
            }
        }

        // Enabled ALLOW rules take precedence over BLOCK rules
        fun evaluateDomain(domain: String, rules: List<Rule>): Rule? {
            // Within each action the earliest rule in list order wins, and add puts the newest
            // rule first.
            val active = rules.filter { it.enabled }
            return active.firstOrNull { it.action == Action.ALLOW && matchesPattern(domain, it.pattern) }
                ?: active.firstOrNull { it.action == Action.BLOCK && matchesPattern(domain, it.pattern) }
        }
    }
}
