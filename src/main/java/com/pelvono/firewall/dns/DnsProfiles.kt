/*
 * Holds a fixed catalogue of preset DNS resolver profiles and looks one up by id. Each entry pairs
 * an id with two labels, a description, a DoH URL, a host name and four addresses. Lookups never
 * fail, because an unknown id falls back to the first entry.
 */
package com.pelvono.firewall.dns

object DnsProfiles {
    /**
     * Order matters here. The first entry, cf-standard, is the fallback for byId and is also the
     * default id DnsStore returns when nothing is saved. Every address list holds two IPv4
     * addresses followed by two IPv6 addresses. Every id is distinct, so a lookup by id matches at
     * most one entry.
     */
    val all = listOf(
        DnsProfile("cf-standard", "Cloudflare", "Standard", "No content filtering.", "https://cloudflare-dns.com/dns-query", "one.one.one.one", listOf("1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001")),
        DnsProfile("cf-security", "Cloudflare", "Security", "Blocks malware and phishing.", "https://security.cloudflare-dns.com/dns-query", "security.cloudflare-dns.com", listOf("1.1.1.2", "1.0.0.2", "2606:4700:4700::1112", "2606:4700:4700::1002")),
        DnsProfile("cf-family", "Cloudflare", "Family", "Blocks malware and adult content.", "https://family.cloudflare-dns.com/dns-query", "family.cloudflare-dns.com", listOf("1.1.1.3", "1.0.0.3", "2606:4700:4700::1113", "2606:4700:4700::1003")),
        DnsProfile("d4eu-protective", "DNS4EU", "Protective", "Blocks malware, phishing and command-and-control domains.", "https://protective.joindns4.eu/dns-query", "protective.joindns4.eu", listOf("86.54.11.1", "86.54.11.201", "2a13:1001::86:54:11:1", "2a13:1001::86:54:11:201")),
        DnsProfile("d4eu-child", "DNS4EU", "Protective + Child", "Protective filtering plus child protection.", "https://child.joindns4.eu/dns-query", "child.joindns4.eu", listOf("86.54.11.12", "86.54.11.212", "2a13:1001::86:54:11:12", "2a13:1001::86:54:11:212")),
        DnsProfile("d4eu-noads", "DNS4EU", "Protective + Ads", "Protective filtering plus ad and tracker blocking.", "https://noads.joindns4.eu/dns-query", "noads.joindns4.eu", listOf("86.54.11.13", "86.54.11.213", "2a13:1001::86:54:11:13", "2a13:1001::86:54:11:213")),
        DnsProfile("d4eu-child-noads", "DNS4EU", "Child + Ads", "Protective, child protection, ads and trackers.", "https://child-noads.joindns4.eu/dns-query", "child-noads.joindns4.eu", listOf("86.54.11.11", "86.54.11.211", "2a13:1001::86:54:11:11", "2a13:1001::86:54:11:211")),
        DnsProfile("d4eu-unfiltered", "DNS4EU", "Unfiltered", "No content filtering; legal blocks may still apply.", "https://unfiltered.joindns4.eu/dns-query", "unfiltered.joindns4.eu", listOf("86.54.11.100", "86.54.11.200", "2a13:1001::86:54:11:100", "2a13:1001::86:54:11:200")),
        DnsProfile("quad9-secure", "Quad9", "Secure", "Blocks known malicious domains.", "https://dns.quad9.net/dns-query", "dns.quad9.net", listOf("9.9.9.9", "149.112.112.112", "2620:fe::fe", "2620:fe::9")),
        DnsProfile("quad9-unfiltered", "Quad9", "No threat blocking", "Privacy-focused resolution without threat blocking.", "https://dns10.quad9.net/dns-query", "dns10.quad9.net", listOf("9.9.9.10", "149.112.112.10", "2620:fe::10", "2620:fe::fe:10"))
    )

    /**
     * A stale or unknown id still yields a profile. For example, byId("quad9-secure") returns the
     * ninth entry, while byId("gone") returns cf-standard.
     */
    fun byId(id: String): DnsProfile = all.firstOrNull { it.id == id } ?: all.first()
}
