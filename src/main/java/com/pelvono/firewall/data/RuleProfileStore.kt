/*
 * Keeps named snapshots of the firewall configuration as one JSON array in private
 * SharedPreferences, and can copy a snapshot back into the live stores. saveCurrentAs reads
 * RuleStore, DomainRuleStore and NetworkFilterRuleStore to build a Profile, then inserts it or
 * replaces an existing one with the same name ignoring case. applyProfile writes a stored Profile
 * into those same stores and restores their previous values if any write throws. The mutating
 * methods hold StoreWriteLock and each rewrites the whole array after reading it through list();
 * the companion's encode and decode functions define the stored JSON shape.
 */
package com.pelvono.firewall.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RuleProfileStore(context: Context) {

    data class Profile(
        val id: String,
        val name: String,
        val fullTunnel: Boolean,
        val killSwitch: Boolean,
        val appRules: Map<String, Boolean>,
        val domainRules: List<DomainRuleStore.Rule>,
        val updatedAt: Long = System.currentTimeMillis(),
        val networkRules: List<NetworkFilterRuleStore.Rule> = emptyList()
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The stores created in saveCurrentAs and applyProfile are built from the application context,
     * not from the caller's context.
     */
    private val context = context.applicationContext
    /**
     * Set after the first copy so that later failed parses in this instance do not write the copy
     * again.
     */
    @Volatile private var corruptReported: Boolean = false

    fun list(): List<Profile> {
        // Nothing has been saved yet, so there are no profiles.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        val arr = try { JSONArray(raw) } catch (_: Exception) {
            // Keep a copy of the unreadable payload once per instance.
            if (!corruptReported) {
                // KEY_PROFILES itself is left as it is, but a later save or delete starts from
                // this empty list and overwrites it, which leaves this key as the only copy of the
                // old text.
                prefs.edit().putString(KEY_PROFILES_CORRUPT, raw).apply()
                corruptReported = true
            }
            return emptyList()
        }
        return decodeProfilesArray(arr)
    }

    fun saveCurrentAs(name: String): Profile? = synchronized(StoreWriteLock) {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return null

        val ruleStore = RuleStore(context)
        val domainStore = DomainRuleStore(context)
        val networkStore = NetworkFilterRuleStore(context)
        val profiles = list().toMutableList()
        // Saving "Work" when "work" exists replaces that entry and keeps its id, and the stored
        // name becomes "Work".
        val existingIndex = profiles.indexOfFirst { it.name.equals(cleanName, ignoreCase = true) }
        val profileId = if (existingIndex >= 0) profiles[existingIndex].id else UUID.randomUUID().toString()
        val profile = Profile(
            id = profileId,
            name = cleanName,
            fullTunnel = ruleStore.isFullTunnelEnabled(),
            killSwitch = ruleStore.isKillSwitchEnabled(),
            appRules = ruleStore.exportRulesSnapshot(),
            domainRules = domainStore.list(),
            updatedAt = System.currentTimeMillis(),
            networkRules = networkStore.list()
        )
        if (existingIndex >= 0) {
            profiles[existingIndex] = profile
        } else {
            // New profiles go to the front, while a replaced profile keeps its old position.
            profiles.add(0, profile)
        }
        prefs.edit().putString(KEY_PROFILES, encodeProfiles(profiles)).apply()
        profile
    }

    fun applyProfile(profileId: String): Profile? = synchronized(StoreWriteLock) {
        val profile = list().firstOrNull { it.id == profileId } ?: return null
        val ruleStore = RuleStore(context)
        val domainStore = DomainRuleStore(context)
        val networkStore = NetworkFilterRuleStore(context)
        // Captured before any write so the catch block can restore all three stores.
        val previousAppRules = ruleStore.exportRulesSnapshot()
        val previousFullTunnel = ruleStore.isFullTunnelEnabled()
        val previousKillSwitch = ruleStore.isKillSwitchEnabled()
        val previousAutoStart = ruleStore.isAutoStartOnBoot()
        val previousMtu = ruleStore.tunnelMtu()
        val previousDomainRules = domainStore.list()
        val previousNetworkRules = networkStore.list()
        try {
            // Auto-start and MTU are not part of a profile, so the current values are read and
            // passed back in unchanged.
            val autoStartOnBoot = ruleStore.isAutoStartOnBoot()
            val tunnelMtu = ruleStore.tunnelMtu()
            ruleStore.importSnapshot(
                fullTunnel = profile.fullTunnel,
                killSwitch = profile.killSwitch,
                appRules = profile.appRules,
                autoStartOnBoot = autoStartOnBoot,
                tunnelMtu = tunnelMtu
            )
            domainStore.replaceAll(profile.domainRules)
            networkStore.replaceAll(profile.networkRules)
        } catch (e: Exception) {
            // Roll back every store mutated during the apply, e.g. if
            // networkStore.replaceAll threw after rules + domain rules already
            // swapped. Best-effort: if rollback also fails we still return null.
            runCatching {
                // Restores the stores in the same order they were written; an exception inside
                // runCatching stops the remaining restores.
                ruleStore.importSnapshot(
                    fullTunnel = previousFullTunnel,
                    killSwitch = previousKillSwitch,
                    appRules = previousAppRules,
                    autoStartOnBoot = previousAutoStart,
                    tunnelMtu = previousMtu
                )
                domainStore.replaceAll(previousDomainRules)
                networkStore.replaceAll(previousNetworkRules)
            }
            // Callers get null both for an unknown id and for a failed apply.
            return null
        }
        profile
    }

    fun deleteProfile(profileId: String) = synchronized(StoreWriteLock) {
        // An unknown id leaves the list unchanged, but it is still re-encoded and written.
        val remaining = list().filterNot { it.id == profileId }
        prefs.edit().putString(KEY_PROFILES, encodeProfiles(remaining)).apply()
    }

    companion object {
        private const val PREFS_NAME = "rule_profiles"
        private const val KEY_PROFILES = "profiles_json"
        private const val KEY_PROFILES_CORRUPT = "profiles_json_corrupt"

        fun encodeProfiles(profiles: List<Profile>): String {
            val arr = JSONArray()
            profiles.forEach { profile ->
                arr.put(JSONObject().apply {
                    put("id", profile.id)
                    put("name", profile.name)
                    put("fullTunnel", profile.fullTunnel)
                    put("killSwitch", profile.killSwitch)
                    put("updatedAt", profile.updatedAt)
                    put("appRules", JSONObject().apply {
                        profile.appRules.forEach { (pkg, allowed) -> put(pkg, allowed) }
                    })
                    put("domainRules", JSONArray().apply {
                        profile.domainRules.forEach { rule ->
                            put(JSONObject().apply {
                                put("id", rule.id)
                                put("pattern", rule.pattern)
                                put("action", rule.action.name)
                                put("note", rule.note)
                                put("enabled", rule.enabled)
                            })
                        }
                    })
                    // encodeRules returns a string that is parsed back into a JSONArray, so it
                    // must hold JSON array text or this call throws.
                    put("networkRules", JSONArray(NetworkFilterRuleStore.encodeRules(profile.networkRules)))
                })
            }
            return arr.toString()
        }

        fun decodeProfiles(raw: String?): List<Profile> {
            // Null, empty and whitespace-only input all decode to an empty list.
            if (raw.isNullOrBlank()) return emptyList()
            // Tolerate corrupted JSON instead of crashing.
            val arr = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
            return decodeProfilesArray(arr)
        }

        /**
         * Walks a [JSONArray] of profile records and reconstructs the typed
         * list, skipping malformed entries. Shared between [decodeProfiles]
         * and [list].
         */
        fun decodeProfilesArray(arr: JSONArray): List<Profile> {
            val profiles = mutableListOf<Profile>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects, that have a blank name or that lack an appRules
                // object are dropped without an error.
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                val appRulesObj = obj.optJSONObject("appRules") ?: continue
                val appRules = mutableMapOf<String, Boolean>()
                // A value that is not a boolean becomes true, so an app with an unreadable entry
                // counts as allowed.
                appRulesObj.keys().forEach { key -> appRules[key] = appRulesObj.optBoolean(key, true) }
                // A missing domainRules array means the profile has no domain rules, and the
                // profile is still kept.
                val domainRulesArr = obj.optJSONArray("domainRules") ?: JSONArray()
                val domainRules = mutableListOf<DomainRuleStore.Rule>()
                for (j in 0 until domainRulesArr.length()) {
                    val r = domainRulesArr.optJSONObject(j) ?: continue
                    // Patterns are trimmed and lowercased, so " Example.COM " is stored as
                    // "example.com".
                    val pattern = r.optString("pattern").trim().lowercase()
                    if (pattern.isEmpty()) continue
                    domainRules += DomainRuleStore.Rule(
                        id = r.optString("id").ifBlank { UUID.randomUUID().toString() },
                        pattern = pattern,
                        action = if (r.optString("action") == "ALLOW") DomainRuleStore.Action.ALLOW else DomainRuleStore.Action.BLOCK,
                        note = r.optString("note", ""),
                        enabled = r.optBoolean("enabled", true)
                    )
                }
                // If networkRules is missing or not an array, the profile gets no network rules.
                val networkRules = obj.optJSONArray("networkRules")?.let {
                    NetworkFilterRuleStore.decodeRules(it.toString())
                } ?: emptyList()
                profiles += Profile(
                    id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                    name = name,
                    fullTunnel = obj.optBoolean("fullTunnel", true),
                    killSwitch = obj.optBoolean("killSwitch", false),
                    appRules = appRules,
                    domainRules = domainRules,
                    updatedAt = obj.optLong("updatedAt", 0L),
                    networkRules = networkRules
                )
            }
            return profiles
        }
    }
}
