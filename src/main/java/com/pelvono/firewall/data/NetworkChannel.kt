/*
 * Names four network channels: Wi-Fi, mobile, DNS and a catch-all.
 */
package com.pelvono.firewall.data

enum class NetworkChannel {
    WIFI,
    MOBILE,
    DNS,
    OTHER
}
