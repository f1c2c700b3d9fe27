/*
 * Copies the firewall's settings from several stores into one payload, writes it out as indented
 * JSON, and restores such JSON back into the stores. Export runs captureState and then encode.
 * Import runs decode, then captureState on the current settings, then applyPayload; if that apply
 * throws, the captured snapshot is applied again. Every write made by applyPayload happens under
 * StoreWriteLock. decode fills in defaults for absent sections, but it rejects any version other
 * than FORMAT_VERSION and a backup with no appRules object.
 */
package com.pelvono.firewall.data

import android.content.Context
import com.pelvono.firewall.dns.DnsStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object RuleBackupManager {
    /**
     * encode writes this as "version". decode requires an exact match, so a backup with any other
     * version, or with none (read as 0), is rejected.
     */
    private const val FORMAT_VERSION = 1

    /**
     * Holds one backup in memory. captureState or decode builds it, and encode or applyPayload
     * uses it.
     */
    data class BackupPayload(
        val fullTunnel: Boolean,
        val killSwitch: Boolean,
        val appRules: Map<String, Boolean>,
        val domainRules: List<DomainRuleStore.Rule>,
        val dnsProfileId: String,
        val dnsProtocol: String,
        val dnsCustomName: String,
        val dnsCustomEndpoint: String,
        val dnsBootstrap: String,
        val dnsStrictBootstrap: Boolean,
        val autoStartOnBoot: Boolean = false,
        val tunnelMtu: Int = 1500,
        val networkRules: List<NetworkFilterRuleStore.Rule> = emptyList(),
        val blocklistAutoSyncHours: Int = 24,
        val blocklistSubscriptions: List<BlocklistSubscriptionStore.Subscription> = emptyList()
    )

    fun exportToJsonString(context: Context): String {
        return encode(captureState(context))
    }

    /**
     * Creates new store instances from the context on each call and reads their current values.
     * The result serves both as export data and as the rollback snapshot during import.
     */
    private fun captureState(context: Context): BackupPayload {
        val ruleStore = RuleStore(context)
        val domainStore = DomainRuleStore(context)
        val networkFilterStore = NetworkFilterRuleStore(context)
        val blocklistStore = BlocklistSubscriptionStore(context)
        val dnsStore = DnsStore(context)

        return BackupPayload(
            fullTunnel = ruleStore.isFullTunnelEnabled(),
            killSwitch = ruleStore.isKillSwitchEnabled(),
            appRules = ruleStore.exportRulesSnapshot(),
            domainRules = domainStore.list(),
            dnsProfileId = dnsStore.selectedProfileId(),
            dnsProtocol = dnsStore.protocol(),
            dnsCustomName = dnsStore.customName(),
            dnsCustomEndpoint = dnsStore.customEndpoint(),
            dnsBootstrap = dnsStore.bootstrapAddresses(),
            dnsStrictBootstrap = dnsStore.strictBootstrap(),
            autoStartOnBoot = ruleStore.isAutoStartOnBoot(),
            tunnelMtu = ruleStore.tunnelMtu(),
            networkRules = networkFilterStore.list(),
            blocklistAutoSyncHours = blocklistStore.autoSyncHours(),
            blocklistSubscriptions = blocklistStore.list()
        )
    }

    /**
     * On success the Result holds a count of entries: app rules plus domain rules plus network
     * rules plus subscriptions, so 3 + 2 + 0 + 1 gives 6. Engine and DNS settings are not counted.
     * Any exception from decode, capture or apply becomes a failure Result.
     */
    fun importFromJsonString(context: Context, rawJson: String): Result<Int> {
        return runCatching {
            val payload = decode(rawJson)
            // This runs only after decode has succeeded, so malformed JSON fails before any store
            // is read or written.
            val snapshot = captureState(context)
            // applyPayload can throw after some stores already hold the backup values. Applying
            // the snapshot again writes the earlier values back.
            try {
                applyPayload(context, payload)
            } catch (importError: Throwable) {
                // Restore the state captured before the import
                runCatching {
                    applyPayload(context, snapshot)
                }.onFailure { rollbackError ->
                    throw IllegalStateException(
                        "Backup import failed and rollback failed: ${importError.message}; rollback error: ${rollbackError.message}",
                        importError
                    )
                }
                // The import error is rethrown even after a successful rollback, so the caller
                // still gets a failure.
                throw importError
            }
            payload.appRules.size + payload.domainRules.size + payload.networkRules.size + payload.blocklistSubscriptions.size
        }
    }

    private fun applyPayload(context: Context, payload: BackupPayload) {
        // Other writers that synchronize on StoreWriteLock cannot interleave with the store writes
        // made here.
        synchronized(StoreWriteLock) {
            RuleStore(context).importSnapshot(
                fullTunnel = payload.fullTunnel,
                killSwitch = payload.killSwitch,
                appRules = payload.appRules,
                autoStartOnBoot = payload.autoStartOnBoot,
                tunnelMtu = payload.tunnelMtu
            )
            DomainRuleStore(context).replaceAll(payload.domainRules)
            NetworkFilterRuleStore(context).replaceAll(payload.networkRules)
            val blocklistStore = BlocklistSubscriptionStore(context)
            // An empty list, whether from a missing blocklists section or an empty array, leaves
            // the existing subscriptions in place.
            if (payload.blocklistSubscriptions.isNotEmpty()) {
                blocklistStore.replaceFromBackup(payload.blocklistSubscriptions, payload.blocklistAutoSyncHours)
            } else {
                // No subscriptions in the backup: keep current subscriptions, restore schedule only
                blocklistStore.setAutoSyncHours(payload.blocklistAutoSyncHours)
            }

            // DNS settings are written last, with one setter per field.
            DnsStore(context).apply {
                setSelectedProfile(payload.dnsProfileId)
                setProtocol(payload.dnsProtocol)
                setCustomName(payload.dnsCustomName)
                setCustomEndpoint(payload.dnsCustomEndpoint)
                setBootstrapAddresses(payload.dnsBootstrap)
                setStrictBootstrap(payload.dnsStrictBootstrap)
            }
        }
    }

    fun encode(payload: BackupPayload): String {
        val root = JSONObject()
        root.put("version", FORMAT_VERSION)
        // decode never reads this timestamp.
        root.put("exportedAt", System.currentTimeMillis())

        val engine = JSONObject()
        engine.put("fullTunnel", payload.fullTunnel)
        engine.put("killSwitch", payload.killSwitch)
        engine.put("autoStartOnBoot", payload.autoStartOnBoot)
        engine.put("tunnelMtu", payload.tunnelMtu)
        root.put("engine", engine)

        val appRulesJson = JSONObject()
        // Each map key becomes a JSON field holding its Boolean. decode reads them back in key
        // order into a LinkedHashMap.
        payload.appRules.forEach { (pkg, allow) ->
            appRulesJson.put(pkg, allow)
        }
        root.put("appRules", appRulesJson)

        val domainRulesArray = JSONArray()
        payload.domainRules.forEach { rule ->
            domainRulesArray.put(
                JSONObject().apply {
                    put("id", rule.id)
                    put("pattern", rule.pattern)
                    // The action is stored by enum name. decode maps "ALLOW" back to ALLOW and any
                    // other string to BLOCK.
                    put("action", rule.action.name)
                    put("note", rule.note)
                    put("enabled", rule.enabled)
                }
            )
        }
        root.put("domainRules", domainRulesArray)
        // The store's own encoder output is wrapped in a JSONArray so it nests in the document.
        // decode passes the array's text back to the matching decoder.
        root.put("networkRules", JSONArray(NetworkFilterRuleStore.encodeRules(payload.networkRules)))

        val blocklists = JSONObject()
        blocklists.put("autoSyncHours", payload.blocklistAutoSyncHours)
        blocklists.put("subscriptions", JSONArray(BlocklistSubscriptionStore.encodeSubscriptions(payload.blocklistSubscriptions)))
        root.put("blocklists", blocklists)

        val dns = JSONObject()
        dns.put("profileId", payload.dnsProfileId)
        dns.put("protocol", payload.dnsProtocol)
        dns.put("customName", payload.dnsCustomName)
        dns.put("customEndpoint", payload.dnsCustomEndpoint)
        dns.put("bootstrapAddresses", payload.dnsBootstrap)
        dns.put("strictBootstrap", payload.dnsStrictBootstrap)
        root.put("dns", dns)

        // The output uses two-space indentation.
        return root.toString(2)
    }

    fun decode(rawJson: String): BackupPayload {
        val root = JSONObject(rawJson)
        // A missing version reads as 0, so require fails and throws IllegalArgumentException.
        val version = root.optInt("version", 0)
        require(version == FORMAT_VERSION) { "Unsupported backup version: $version" }

        // A missing engine object gives the defaults below: full tunnel on, kill switch off, no
        // auto start, MTU 1500.
        val engine = root.optJSONObject("engine") ?: JSONObject()
        val fullTunnel = engine.optBoolean("fullTunnel", true)
        val killSwitch = engine.optBoolean("killSwitch", false)
        val autoStartOnBoot = engine.optBoolean("autoStartOnBoot", false)
        // An out-of-range MTU is clamped, so 100 becomes 576 and 65535 becomes 9000.
        val tunnelMtu = engine.optInt("tunnelMtu", 1500).coerceIn(576, 9000)

        // This is the only required section; every other section has a fallback.
        val appRulesJson = root.optJSONObject("appRules") ?: throw IllegalArgumentException("Backup has no appRules object")
        val appRules = linkedMapOf<String, Boolean>()
        // A value that optBoolean cannot read as a boolean falls back to true.
        appRulesJson.keys().forEach { pkg ->
            appRules[pkg] = appRulesJson.optBoolean(pkg, true)
        }

        val domainRules = mutableListOf<DomainRuleStore.Rule>()
        val domainRulesArray = root.optJSONArray("domainRules") ?: JSONArray()
        for (i in 0 until domainRulesArray.length()) {
            // Non-object entries and blank patterns are skipped without error. Patterns are
            // trimmed and lowercased, so " Ads.Example.COM " becomes "ads.example.com".
            val item = domainRulesArray.optJSONObject(i) ?: continue
            val pattern = item.optString("pattern").trim().lowercase()
            if (pattern.isBlank()) continue

            domainRules.add(
                DomainRuleStore.Rule(
                    id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                    pattern = pattern,
                    action = if (item.optString("action") == DomainRuleStore.Action.ALLOW.name) {
                        DomainRuleStore.Action.ALLOW
                    } else {
                        DomainRuleStore.Action.BLOCK
                    },
                    note = item.optString("note", ""),
                    enabled = item.optBoolean("enabled", true)
                )
            )
        }

        // A missing array yields an empty list, and applyPayload passes that to replaceAll.
        val networkRules = root.optJSONArray("networkRules")?.let {
            NetworkFilterRuleStore.decodeRules(it.toString())
        } ?: emptyList()

        val blocklists = root.optJSONObject("blocklists")
        // If either the blocklists object or its autoSyncHours field is missing, the value is 24.
        val blocklistAutoSyncHours = blocklists?.optInt("autoSyncHours", 24) ?: 24
        val blocklistSubscriptions = blocklists?.optJSONArray("subscriptions")?.let {
            BlocklistSubscriptionStore.decodeSubscriptions(it.toString())
        } ?: emptyList()

        val dns = root.optJSONObject("dns") ?: JSONObject()
        // Any value other than exactly "dot", including a missing value or "DOT", becomes "doh".
        val dnsProtocol = if (dns.optString("protocol") == "dot") {
            "dot"
        } else {
            "doh"
        }

        // A missing or blank profile id becomes "cf-standard". A missing strictBootstrap becomes
        // true, and missing endpoint and bootstrap strings become empty.
        return BackupPayload(
            fullTunnel = fullTunnel,
            killSwitch = killSwitch,
            appRules = appRules,
            domainRules = domainRules,
            dnsProfileId = dns.optString("profileId", "cf-standard").ifBlank { "cf-standard" },
            dnsProtocol = dnsProtocol,
            dnsCustomName = dns.optString("customName", "Custom DNS"),
            dnsCustomEndpoint = dns.optString("customEndpoint", ""),
            dnsBootstrap = dns.optString("bootstrapAddresses", ""),
            dnsStrictBootstrap = dns.optBoolean("strictBootstrap", true),
            autoStartOnBoot = autoStartOnBoot,
            tunnelMtu = tunnelMtu,
            networkRules = networkRules,
            blocklistAutoSyncHours = blocklistAutoSyncHours,
            blocklistSubscriptions = blocklistSubscriptions
        )
    }
}
