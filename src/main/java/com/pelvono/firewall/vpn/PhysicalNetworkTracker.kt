package com.pelvono.firewall.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks internet-capable networks and picks a physical (non-VPN) one among them.
 */
class PhysicalNetworkTracker(
    private val manager: ConnectivityManager,
) : AutoCloseable {
    /**
     * Written by callbacks and read by queries, possibly on different threads.
     */
    private val networks = ConcurrentHashMap<Network, NetworkCapabilities>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Networks are recorded only once their capabilities arrive.
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            networks[network] = capabilities
        }

        override fun onLost(network: Network) {
            synchronized(networks) { networks.remove(network) }
        }
    }

    init {
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback,
        )
        // Seeds the map with the current default network so queries have an answer before the
        // first callback arrives. Capabilities that a callback already stored are kept, and the
        // lock makes an onLost that races the seed remove it afterwards.
        synchronized(networks) {
            manager.activeNetwork?.let { active ->
                manager.getNetworkCapabilities(active)?.let { capabilities ->
                    networks.putIfAbsent(active, capabilities)
                }
            }
        }
    }

    /**
     * Prefers a validated physical network but falls back to an unvalidated one, with the first in
     * map order winning ties. Returns null when none is physical.
     */
    fun physicalNetwork(): Network? =
        networks.entries
            .filter { (_, capabilities) -> capabilities.isPhysical() }
            .maxByOrNull { (_, capabilities) ->
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 0
            }
            ?.key

    /**
     * Unlike physicalNetwork, returns null rather than an unvalidated network.
     */
    fun validatedNetwork(): Network? =
        networks.entries.firstOrNull { (_, capabilities) ->
            capabilities.isPhysical() &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }?.key

    private fun NetworkCapabilities.isPhysical(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    override fun close() {
        manager.unregisterNetworkCallback(callback)
        networks.clear()
    }
}
