/*
 * Tests the DNS tab by picking a preset or filling the custom server form, saving, and reading the
 * saved values back through a new DnsStore. The first test opens the tab through MainActivity's
 * tab row, so the header stays on screen and must show the new provider after saving. The other
 * tests replace the content with DnsScreen alone and count onSaved calls. Input checks are shown
 * by the error text and by whether the save button is enabled.
 */
package com.pelvono.firewall.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelvono.firewall.MainActivity
import com.pelvono.firewall.R
import com.pelvono.firewall.dns.DnsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The DNS tab: the chosen resolver is saved in DnsStore, which the resolver reads on each query. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DnsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    /**
     * A getter, so each read builds a new DnsStore over what has been saved rather than reusing
     * one instance.
     */
    private val store get() = DnsStore(activity)
    /**
     * Incremented by the onSaved callback installed in showDns.
     */
    private var saves = 0

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    /**
     * True when at least one node has this exact text. It is used where the text may be absent,
     * because onNodeWithText would fail there.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun type(label: Int, text: String) {
        // Text fields are found by their label text together with the set-text action. Replacement
        // discards whatever value the field already held.
        compose.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo().performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun saveButton() = compose.onNodeWithText(str(R.string.save_dns_settings))

    private fun showDns() {
        // Replaces MainActivity's content with the DNS screen alone, so no header or tab row is
        // present.
        activity.setContent { FlightBlockerTheme { DnsScreen(onSaved = { saves++ }) } }
        compose.waitForIdle()
    }

    @Test
    fun presetAndProtocolAreSavedAndTheHeaderShowsTheNewProvider() {
        // The match also requires the Tab role, so only the tab itself is clicked and not other
        // text with the same words.
        compose.onNode(hasText(str(R.string.dns_tab)) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
        tap("Quad9 · Secure")
        tap(str(R.string.dot_label))
        // Choosing the DoT protocol shows the preset's DoT host name before anything is saved.
        assertTrue(shows("dns.quad9.net"))
        tap(str(R.string.save_dns_settings))
        assertTrue(shows(str(R.string.dns_saved)))
        assertEquals(listOf("quad9-secure", "dot"), listOf(store.selectedProfileId(), store.protocol()))
        // Saving a preset writes its bootstrap addresses, IPv4 and IPv6 together, as one
        // comma-separated string.
        assertEquals("9.9.9.9, 149.112.112.112, 2620:fe::fe, 2620:fe::9", store.bootstrapAddresses())
        // No mode was changed, so the header uses the full-tunnel subtitle variant with the new
        // provider.
        assertTrue(shows(str(R.string.engine_subtitle_dns_full, "Quad9 Secure (DOT)")))
    }

    @Test
    fun customServerNeedsAnEndpointAndIsSavedWithStrictBootstrapOff() {
        showDns()
        tap(str(R.string.custom_dns))
        // Save stays disabled while the custom form has no endpoint.
        saveButton().assertIsNotEnabled()
        type(R.string.custom_dns_name, "Home resolver")
        type(R.string.doh_endpoint, "https://dns.home.test/dns-query")
        type(R.string.bootstrap_ips, "192.0.2.53")
        // This screen has exactly one switch, since onNode fails on more than one match. It is the
        // strict bootstrap switch, and one click turns it off.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        saveButton().performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(
            listOf("custom", "doh", "Home resolver", "https://dns.home.test/dns-query", "192.0.2.53"),
            listOf(store.selectedProfileId(), store.protocol(), store.customName(), store.customEndpoint(), store.bootstrapAddresses()),
        )
        assertFalse(store.strictBootstrap())
        // One save produced exactly one onSaved call.
        assertEquals(1, saves)
    }

    @Test
    fun anInvalidBootstrapIpIsShownInvalidAndCannotBeSaved() {
        showDns()
        // An octet above 255 shows the invalid message and disables save.
        type(R.string.bootstrap_ips, "192.0.2.999")
        assertTrue(shows(str(R.string.bootstrap_invalid)))
        saveButton().assertIsNotEnabled()
        // A mixed IPv4 and IPv6 list, comma-separated, clears the message and enables save again.
        type(R.string.bootstrap_ips, "192.0.2.53, 2001:db8::53")
        assertFalse(shows(str(R.string.bootstrap_invalid)))
        saveButton().assertIsEnabled()
    }
}
