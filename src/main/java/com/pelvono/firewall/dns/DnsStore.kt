/*
 * Persists the DNS settings in a private shared-preferences file, with one key and one getter and
 * setter pair per setting. Getters supply a default when a key is unset. Setters write
 * asynchronously through apply, so a read made right after a set sees the new value in memory
 * before it reaches disk.
 */
package com.pelvono.firewall.dns

import android.content.Context

class DnsStore(context: Context) {
    /**
     * Uses the application context so the store does not keep the caller's context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("dns_settings", Context.MODE_PRIVATE)

    /**
     * The saved id is not checked here. Pass it through DnsProfiles.byId, which maps an unknown id
     * to the first profile.
     */
    fun selectedProfileId(): String = prefs.getString(KEY_PROFILE, "cf-standard") ?: "cf-standard"
    fun setSelectedProfile(id: String) = prefs.edit().putString(KEY_PROFILE, id).apply()

    // Any value other than "dot" is treated as "doh".
    fun protocol(): String = if (prefs.getString(KEY_PROTOCOL, "doh") == "dot") "dot" else "doh"
    /**
     * Matching is case-sensitive, so setProtocol("DOT") stores "doh".
     */
    fun setProtocol(value: String) = prefs.edit().putString(KEY_PROTOCOL, if (value == "dot") "dot" else "doh").apply()

    fun customEndpoint(): String = prefs.getString(KEY_CUSTOM_ENDPOINT, "") ?: ""
    fun setCustomEndpoint(value: String) = prefs.edit().putString(KEY_CUSTOM_ENDPOINT, value).apply()

    fun customName(): String = prefs.getString(KEY_CUSTOM_NAME, "Custom DNS") ?: "Custom DNS"
    fun setCustomName(value: String) = prefs.edit().putString(KEY_CUSTOM_NAME, value).apply()

    /**
     * Stored as one raw string, with no splitting or validation here.
     */
    fun bootstrapAddresses(): String = prefs.getString(KEY_BOOTSTRAP_ADDRESSES, "") ?: ""
    fun setBootstrapAddresses(value: String) = prefs.edit().putString(KEY_BOOTSTRAP_ADDRESSES, value).apply()

    fun strictBootstrap(): Boolean = prefs.getBoolean(KEY_STRICT_BOOTSTRAP, true)
    fun setStrictBootstrap(value: Boolean) = prefs.edit().putBoolean(KEY_STRICT_BOOTSTRAP, value).apply()

    companion object {
        private const val KEY_PROFILE = "profile"
        private const val KEY_PROTOCOL = "protocol"
        private const val KEY_CUSTOM_ENDPOINT = "custom_endpoint"
        private const val KEY_CUSTOM_NAME = "custom_name"
        private const val KEY_BOOTSTRAP_ADDRESSES = "bootstrap_addresses"
        private const val KEY_STRICT_BOOTSTRAP = "strict_bootstrap"
    }
}
