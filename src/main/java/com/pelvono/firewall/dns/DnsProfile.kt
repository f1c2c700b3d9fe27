package com.pelvono.firewall.dns

/**
 * @param id Profile identifier.
 * @param provider Display label for the operator.
 * @param name Service name.
 * @param description Profile summary.
 * @param dohUrl DoH endpoint.
 * @param dotHostname Hostname for DoT.
 * @param bootstrapIps Optional literal bootstrap IP addresses.
 */
data class DnsProfile(
    val id: String,
    val provider: String,
    val name: String,
    val description: String,
    val dohUrl: String,
    val dotHostname: String,
    val bootstrapIps: List<String> = emptyList(),
)
