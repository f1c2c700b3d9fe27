package com.pelvono.firewall.stubs

import android.net.ConnectivityManager
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the system's table of socket owners, which ConnectivityManager.getConnectionOwnerUid
 * reads on a phone (the kernel knows which app opened each socket) and Robolectric does not answer.
 * Whatever plays an app [register]s its socket's protocol and local address and port with the app's
 * uid; any other socket answers -1 (Process.INVALID_UID), as Android does for an owner it cannot
 * find. It extends Robolectric's ConnectivityManager shadow, whose other answers stay as they are.
 */
@Implements(ConnectivityManager::class)
class ShadowConnectionOwners : ShadowConnectivityManager() {
    @Implementation
    protected fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
        owners[protocol to local] ?: Process.INVALID_UID

    companion object {
        private val owners = ConcurrentHashMap<Pair<Int, InetSocketAddress>, Int>()

        /** [protocol] is OsConstants.IPPROTO_TCP or IPPROTO_UDP. */
        fun register(protocol: Int, local: InetSocketAddress, uid: Int) {
            owners[protocol to local] = uid
        }

        fun clear() = owners.clear()
    }
}
