/*
 * Drives MainActivity under Robolectric to check the top bar's VPN switch and the header subtitle.
 * Turning the switch on goes through a fixed chain. First comes the notification permission
 * request, then the VPN consent activity, and only an OK consent result starts FirewallVpnService
 * with its start action. While the service's running flag is true, the same switch sends the stop
 * action instead. The header test writes DnsStore and RuleStore settings, then recreates the
 * activity so the subtitle is built from them.
 */
package com.pelvono.firewall

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelvono.firewall.data.RuleStore
import com.pelvono.firewall.dns.DnsStore
import com.pelvono.firewall.vpn.FirewallVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainScreen's own jobs: the VPN switch and the header subtitle. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter rather than a stored value, so each use asks the rule for the current
     * activity. That matters after the recreate in the header test.
     */
    private val activity get() = compose.activity
    /** The top bar's switch: the only one outside the scrolling tab content. */
    private fun vpnSwitch() = compose.onNode(isToggleable() and !hasAnyAncestor(hasScrollAction()))

    /** Answers the notification prompt and returns the VPN consent intent that follows it. */
    private fun answerNotificationPrompt(granted: Boolean): android.content.Intent {
        // Fails unless the switch's last permission request was exactly POST_NOTIFICATIONS and
        // nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // The grant is recorded on the application shadow before the callback runs, so any
        // permission check made inside onRequestPermissionsResult already sees it.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        compose.waitForIdle()
        // The consent activity is launched only after the permission answer is handled, so it is
        // read here and not before the answer.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun switchAsksForNotificationsThenVpnConsentThenStartsTheTunnel() {
        vpnSwitch().performClick()
        val consent = answerNotificationPrompt(granted = true)
        // Only an OK result from consent makes the activity start the service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals(FirewallVpnService.ACTION_START, shadowOf(activity.application).nextStartedService.action)
    }

    @Test
    fun deniedNotificationsStillLeadToConsentAndCancelledConsentStartsNothing() {
        vpnSwitch().performClick()
        val consent = answerNotificationPrompt(granted = false)
        // A denial shows a message but does not end the flow, because the consent intent was still
        // started.
        compose.onNodeWithText(activity.getString(R.string.notifications_denied)).assertExists()
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        // A cancelled consent leaves no started service at all.
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun switchSendsStopWhileTheTunnelRuns() {
        // The service's running flag is a static field, so get(null) reads it. Setting it to true
        // makes the switch act as if the tunnel runs, and the finally block resets it so later
        // tests see a stopped tunnel.
        @Suppress("UNCHECKED_CAST")
        val running = FirewallVpnService::class.java.getDeclaredField("_isRunning")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<Boolean>
        running.value = true
        try {
            vpnSwitch().performClick()
            assertEquals(FirewallVpnService.ACTION_STOP, shadowOf(activity.application).nextStartedService.action)
        } finally {
            running.value = false
        }
    }

    @Test
    fun headerShowsTheChosenDnsProviderProtocolAndMode() {
        // Full tunnel is turned off, so the expected subtitle is the split variant. It holds the
        // profile's display name and the upper-cased protocol in parentheses.
        DnsStore(activity).apply { setSelectedProfile("quad9-secure"); setProtocol("dot") }
        RuleStore(activity).setFullTunnelEnabled(false)
        // Recreating makes the new activity read the changed stores instead of the state it
        // composed with.
        compose.activityRule.scenario.recreate()
        val subtitle = activity.getString(R.string.engine_subtitle_dns_split, "Quad9 Secure (DOT)")
        compose.onNodeWithText(subtitle).assertExists()
    }
}
