package com.pelvono.firewall.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramSocket

/**
 * Stand-in for the system side of VpnService.Builder, which Robolectric leaves unshadowed: the
 * builder's string setters call the Android-only InetAddress.parseNumericAddress, and establish()
 * asks the system VPN manager for a TUN. Here the builder records what it is given and establish()
 * opens a [TunDevice] with it, or returns null, as Android does, while the app lacks VPN consent
 * (VpnService.prepare is non-null). Register with @Config(shadows = [ShadowTunBuilder::class,
 * ShadowTunVpnService::class]).
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private var mtu = 1500
    private val addresses = ArrayList<String>()
    private val routes = ArrayList<String>()
    private val dnsServers = ArrayList<String>()
    private val disallowedApps = ArrayList<String>()

    @Implementation
    protected fun setMtu(mtu: Int): VpnService.Builder = builder.also { this.mtu = mtu }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { disallowedApps += packageName }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        return TunDevice.open(mtu, addresses.toList(), routes.toList(), dnsServers.toList(), disallowedApps.toList()).descriptor
    }
}

/**
 * Stand-in for VpnService.protect(DatagramSocket): on a phone it keeps a socket's traffic out of
 * the tunnel; the desktop JVM lacks the method it calls (NoSuchMethodError). Sockets here never
 * enter the stand-in tunnel, so there is nothing to protect them from. ShadowVpnService already
 * answers protect(Socket) and prepare() the same way.
 */
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
