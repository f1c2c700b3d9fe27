package com.pelvono.firewall.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Sets up the phone's stand-ins before each Robolectric test sets up the app, as a phone has them
 * in place before any app starts: [StubTls]'s certificate as the trusted root, the netstats
 * service ([ShadowUsageSummary], with no usage yet) and an empty table of socket owners
 * ([ShadowConnectionOwners]). Robolectric finds it through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class StubsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        StubTls.install()
        ShadowUsageSummary.publish()
        ShadowConnectionOwners.clear()
    }
}
