package com.pelvono.firewall.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Installs [StubTls]'s certificate as the trusted root before each Robolectric test sets up the
 * app, as a phone's trust store is in place before any app starts. Robolectric finds it through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class StubTlsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = StubTls.install()
}
