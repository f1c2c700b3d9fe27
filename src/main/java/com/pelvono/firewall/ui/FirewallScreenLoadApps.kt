/*
 * Builds the firewall screen's app list. Each installed application becomes an AppEntry that
 * combines package manager data with its per-package rules from RuleStore, and the list is sorted
 * by lowercased label. The full-tunnel flag is read from the same store and returned as the pair's
 * first value.
 */
package com.pelvono.firewall.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.pelvono.firewall.data.AppEntry
import com.pelvono.firewall.data.RuleStore
import java.util.Locale

internal fun loadApps(packageManager: PackageManager, store: RuleStore): Pair<Boolean, List<AppEntry>> {
    val installed = packageManager.getInstalledApplications(
        PackageManager.ApplicationInfoFlags.of(0),
    )
    // Grouping once by UID lets each entry find its UID peers without rescanning the list.
    val byUid = installed.groupBy { it.uid }
    val apps = installed.map { info ->
        val pkg = info.packageName
        AppEntry(
            packageName = pkg,
            label = runCatching { packageManager.getApplicationLabel(info).toString() }.getOrDefault(pkg),
            uid = info.uid,
            isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            allowed = store.isAllowed(pkg),
            wifiAllowed = store.isWifiAllowed(pkg),
            mobileAllowed = store.isMobileAllowed(pkg),
            dnsAllowed = store.isDnsAllowed(pkg),
            // Other packages that share this app's UID
            sharedUidPackages = byUid[info.uid].orEmpty().map { it.packageName }.filterNot { it == pkg },
        )
    }.sortedBy { it.label.lowercase(Locale.getDefault()) }
    return store.isFullTunnelEnabled() to apps
}
