/*
 * Checks BlocklistParser on the line formats it keeps and skips, plus the numeric IP parsing used
 * by the network filter. A parse splits entries into domain names, exact IPs and CIDR ranges.
 * Names come out lower-cased, with trailing dot, wildcard prefix, hosts-file address, adblock
 * markers, option suffixes and inline comments removed. The entry cap, a count of entries, is
 * checked as well.
 */
package com.pelvono.firewall.data

import com.pelvono.firewall.dns.BootstrapAddressParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BlocklistParserTest {
    @Test
    fun parsesEachLineFormat() {
        val parsed = BlocklistParser.parse(
            """
            Plain.Example.
            *.wild.example
            0.0.0.0 zero.example second.example
            127.0.0.1${"\t"}loop.example
            :: v6.example
            ||ads.example^
            ||opts.example^${'$'}third-party
            ||dollar.example${'$'}important
            inline.example # note
            203.0.113.7
            198.51.100.0/24
            2001:db8::/32
            """.trimIndent()
        )
        // A hosts line with several names yields each of them, as with the two names after
        // 0.0.0.0. A mixed-case name with a trailing dot becomes plain lower case.
        assertEquals(
            setOf(
                "plain.example", "wild.example", "zero.example", "second.example", "loop.example",
                "v6.example", "ads.example", "opts.example", "dollar.example", "inline.example",
            ),
            parsed.domains,
        )
        // A bare address goes to exactIps and a bare range goes to cidrs, for both IPv4 and IPv6.
        assertEquals(setOf("203.0.113.7"), parsed.exactIps)
        assertEquals(setOf("198.51.100.0/24", "2001:db8::/32"), parsed.cidrs)
    }

    @Test
    fun skipsCommentsExceptionsCosmeticAndNonBlockingLines() {
        val parsed = BlocklistParser.parse(
            """
            # comment
            ! adblock comment
            [Adblock Plus 2.0]
            @@||allowed.example^
            example.com##.banner
            127.0.0.1 localhost
            192.168.1.1 router.example
            nodot
            bad!name.example
            """.trimIndent()
        )
        assertEquals(0, parsed.totalCount)
        // maxEntries caps the total, so three names with a cap of 2 give 2.
        assertEquals(2, BlocklistParser.parse("a.example\nb.example\nc.example", maxEntries = 2).totalCount)
    }

    @Test
    fun ipv4MappedIpv6ReadsAsIpv4() {
        // An IPv4-mapped IPv6 address parses to the four IPv4 bytes. Another IPv6 form ending in a
        // dotted IPv4 tail stays 16 bytes.
        assertEquals(listOf<Byte>(192.toByte(), 0, 2, 1), NetworkFilterRuleStore.parseNumericIp("::FFFF:192.0.2.1")!!.toList())
        assertEquals(16, NetworkFilterRuleStore.parseNumericIp("64:ff9b::192.0.2.1")!!.size)
        // A bootstrap entry written with ':' must be a real IPv6 address.
        assertThrows(IllegalArgumentException::class.java) { BootstrapAddressParser.parse("::ffff:192.0.2.1") }
    }
}
