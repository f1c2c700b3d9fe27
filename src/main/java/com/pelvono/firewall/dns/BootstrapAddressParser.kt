/*
 * Turns a user-entered list of bootstrap addresses into InetAddress objects and accepts only
 * numeric IPv4 or IPv6 literals. Entries are split on commas, newlines and semicolons, then
 * trimmed, de-duplicated and capped at eight. One bad entry throws IllegalArgumentException for
 * the whole input. IPv6 tokens are parsed by NetworkFilterRuleStore.parseNumericIp, and IPv4
 * tokens must pass isIpv4Literal before InetAddress.getByName, so no hostname lookup is ever made.
 */
package com.pelvono.firewall.dns

import com.pelvono.firewall.data.NetworkFilterRuleStore
import java.net.InetAddress
import java.net.UnknownHostException

object BootstrapAddressParser {

    @Throws(UnknownHostException::class)
    fun parse(value: String): List<InetAddress> {
        // Blank input returns an empty list without error.
        if (value.isBlank()) return emptyList()
        val tokens = value
            .split(',', '\n', ';')
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
        if (tokens.size > 8) {
            throw IllegalArgumentException("At most 8 bootstrap addresses are allowed")
        }
        return tokens.map { token ->
            if (token.contains('%')) {
                throw IllegalArgumentException("Bootstrap entries must be literal IPv4/IPv6 addresses: $token")
            }

            // IPv6 literals are parsed by NetworkFilterRuleStore. IPv4 uses a strict
            // dotted-quad check because InetAddress.getByName also accepts hostnames.
            val address = if (token.contains(':')) {
                val bytes = NetworkFilterRuleStore.parseNumericIp(token)
                    ?: throw IllegalArgumentException("Invalid bootstrap IP address: $token")
                if (bytes.size != 16) {
                    throw IllegalArgumentException("Invalid bootstrap IP address: $token")
                }
                InetAddress.getByAddress(bytes)
            } else {
                if (!isIpv4Literal(token)) {
                    throw IllegalArgumentException("Bootstrap entries must be literal IPv4 addresses: $token")
                }
                try {
                    // The token is already a checked dotted quad, so this parses it without a
                    // lookup. The catch rewraps any UnknownHostException, so callers in practice
                    // see IllegalArgumentException.
                    InetAddress.getByName(token)
                } catch (error: UnknownHostException) {
                    throw IllegalArgumentException("Invalid bootstrap IP address: $token", error)
                }
            }
            // Address length must match the literal's family.
            val valid = when {
                token.contains(':') -> address.address.size == 16
                else -> address.address.size == 4
            }
            if (!valid) {
                throw IllegalArgumentException("Invalid bootstrap IP address: $token")
            }
            address
        }
    }

    private fun isIpv4Literal(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() &&
                part.all(Char::isDigit) &&
                (part == "0" || !part.startsWith("0")) &&
                part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }
}
