/*
 * Keeps per-package allow rules and tunnel engine settings in one private SharedPreferences file,
 * with a key prefix for each rule kind ("app:", "wifi:", "mobile:", "dns:") and "engine:" for
 * settings. A rule that was never written reads as allowed, and a channel check needs both the
 * package's app-wide rule and its channel rule to be true. Every write goes through apply(), so it
 * is in memory at once and written to disk in the background. Export returns only the prefixed
 * rule keys, and import writes those keys back with the engine settings after clearing the store.
 */
package com.pelvono.firewall.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores per-application "allow internet" rules in SharedPreferences.
 *
 * Default behavior is allow (unknown package => allowed).
 */
class RuleStore(context: Context) {

    /**
     * The application context is used, so the store never keeps a reference to the Context it was
     * built from.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "firewall_rules",
        Context.MODE_PRIVATE
    )

    /**
     * A missing key reads as true, so a package with no stored rule is allowed.
     */
    fun isAllowed(packageName: String): Boolean = prefs.getBoolean(key(packageName), true)

    fun setAllowed(packageName: String, allowed: Boolean) {
        prefs.edit().putBoolean(key(packageName), allowed).apply()
    }

    fun isWifiAllowed(packageName: String): Boolean =
        prefs.getBoolean(wifiKey(packageName), true)

    fun setWifiAllowed(packageName: String, allowed: Boolean) {
        prefs.edit().putBoolean(wifiKey(packageName), allowed).apply()
    }

    fun isMobileAllowed(packageName: String): Boolean =
        prefs.getBoolean(mobileKey(packageName), true)

    fun setMobileAllowed(packageName: String, allowed: Boolean) {
        prefs.edit().putBoolean(mobileKey(packageName), allowed).apply()
    }

    fun isDnsAllowed(packageName: String): Boolean =
        prefs.getBoolean(dnsKey(packageName), true)

    fun setDnsAllowed(packageName: String, allowed: Boolean) {
        prefs.edit().putBoolean(dnsKey(packageName), allowed).apply()
    }

    /** Returns true if the package may use the given network channel. */
    fun isAllowedForChannel(packageName: String, channel: NetworkChannel): Boolean {
        // The app-wide rule takes priority: if "app:" is false, every channel returns false, OTHER
        // included. For example, with app=true and wifi=false, WIFI gives false and MOBILE gives
        // true.
        if (!isAllowed(packageName)) return false
        return when (channel) {
            NetworkChannel.WIFI -> isWifiAllowed(packageName)
            NetworkChannel.MOBILE -> isMobileAllowed(packageName)
            NetworkChannel.DNS -> isDnsAllowed(packageName)
            NetworkChannel.OTHER -> true
        }
    }

    /**
     * All keys are put on one editor and committed with one apply(). Only the app-wide key is
     * written, and the channel rules are left unchanged.
     */
    fun setBulkAllowed(packageNames: Collection<String>, allowed: Boolean) {
        synchronized(StoreWriteLock) {
            val editor = prefs.edit()
            for (packageName in packageNames) {
                editor.putBoolean(key(packageName), allowed)
            }
            editor.apply()
        }
    }

    /** Whether all traffic is routed through the VPN tunnel. */
    fun isFullTunnelEnabled(): Boolean =
        prefs.getBoolean(KEY_FULL_TUNNEL, true)

    fun setFullTunnelEnabled(enabled: Boolean) {
        synchronized(StoreWriteLock) {
            prefs.edit().putBoolean(KEY_FULL_TUNNEL, enabled).apply()
        }
    }

    /** Whether the kill switch setting is on. */
    fun isKillSwitchEnabled(): Boolean =
        prefs.getBoolean(KEY_KILL_SWITCH, false)

    fun setKillSwitchEnabled(enabled: Boolean) {
        synchronized(StoreWriteLock) {
            prefs.edit().putBoolean(KEY_KILL_SWITCH, enabled).apply()
        }
    }

    /** Whether the VPN should start automatically after device boot. */
    fun isAutoStartOnBoot(): Boolean =
        prefs.getBoolean(KEY_AUTO_BOOT, false)

    fun setAutoStartOnBoot(enabled: Boolean) {
        synchronized(StoreWriteLock) {
            prefs.edit().putBoolean(KEY_AUTO_BOOT, enabled).apply()
        }
    }

    /**
     * The value is clamped on read as well as on write, so it is always in 576..9000. A missing
     * key gives 1500, and a stored 20000 reads as 9000.
     */
    fun tunnelMtu(): Int =
        prefs.getInt(KEY_MTU, 1500).coerceIn(576, 9000)

    fun setTunnelMtu(mtu: Int) {
        synchronized(StoreWriteLock) {
            prefs.edit().putInt(KEY_MTU, mtu.coerceIn(576, 9000)).apply()
        }
    }

    /**
     * Each false entry under any of the four rule prefixes counts once, so a package blocked on
     * both WiFi and DNS adds 2. Engine keys never count, even when kill_switch is false.
     */
    fun blockedCount(): Int {
        return prefs.all.count { (k, v) ->
            v == false &&
                (
                    k.startsWith(PREFIX) ||
                        k.startsWith(WIFI_PREFIX) ||
                        k.startsWith(MOBILE_PREFIX) ||
                        k.startsWith(DNS_PREFIX)
                    )
        }
    }

    /** Removes all app rules and engine settings. */
    fun resetAll() {
        synchronized(StoreWriteLock) {
            // Engine settings are removed too, so they fall back to their read defaults: full
            // tunnel on, kill switch off, auto start off and MTU 1500.
            prefs.edit().clear().apply()
        }
    }

    /** Returns app, WiFi, mobile and DNS rules (key -> allowed) for firewall snapshot export. */
    fun exportRulesSnapshot(): Map<String, Boolean> =
        prefs.all
            .mapNotNull { (k, v) ->
                if ((k.startsWith(PREFIX) || k.startsWith(WIFI_PREFIX) ||
                    k.startsWith(MOBILE_PREFIX) || k.startsWith(DNS_PREFIX)) && v is Boolean
                ) {
                    k to v
                } else {
                    null
                }
            }
            .toMap()

    /**
     * Replaces the whole store with one editor and a single apply(), so no mix of old and new
     * rules is committed.
     */
    fun importSnapshot(
        fullTunnel: Boolean,
        killSwitch: Boolean,
        appRules: Map<String, Boolean>,
        autoStartOnBoot: Boolean = false,
        tunnelMtu: Int = 1500
    ) {
        synchronized(StoreWriteLock) {
            // The store is cleared first, so any rule missing from appRules falls back to the
            // default of allowed.
            val editor = prefs.edit().clear()
            editor.putBoolean(KEY_FULL_TUNNEL, fullTunnel)
            editor.putBoolean(KEY_KILL_SWITCH, killSwitch)
            editor.putBoolean(KEY_AUTO_BOOT, autoStartOnBoot)
            // The same 576..9000 clamp as setTunnelMtu is used, so an imported 100 is stored as
            // 576.
            editor.putInt(KEY_MTU, tunnelMtu.coerceIn(576, 9000))
            // Only keys with one of the four rule prefixes are copied. An "engine:" key in appRules
            // is dropped, so it cannot override the explicit engine arguments.
            for ((k, v) in appRules) {
                if (
                    k.startsWith(PREFIX) ||
                    k.startsWith(WIFI_PREFIX) ||
                    k.startsWith(MOBILE_PREFIX) ||
                    k.startsWith(DNS_PREFIX)
                ) {
                    editor.putBoolean(k, v)
                }
            }
            editor.apply()
        }
    }

    private fun key(packageName: String): String = "$PREFIX$packageName"

    private fun wifiKey(packageName: String): String = "$WIFI_PREFIX$packageName"

    private fun mobileKey(packageName: String): String = "$MOBILE_PREFIX$packageName"

    private fun dnsKey(packageName: String): String = "$DNS_PREFIX$packageName"

    /**
     * blockedCount, exportRulesSnapshot and importSnapshot each select keys by these four rule
     * prefixes, so a new rule kind must be added to all three.
     */
    companion object {
        private const val PREFIX = "app:"
        private const val WIFI_PREFIX = "wifi:"
        private const val MOBILE_PREFIX = "mobile:"
        private const val DNS_PREFIX = "dns:"
        private const val KEY_FULL_TUNNEL = "engine:full_tunnel"
        private const val KEY_KILL_SWITCH = "engine:kill_switch"
        private const val KEY_AUTO_BOOT = "engine:auto_boot"
        private const val KEY_MTU = "engine:mtu"
    }
}
