/*
 * Process-wide tunnel state that the start, stop and stats tasks all share, so it outlives any one
 * activity.
 */
package channel

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel

/** The WireGuard backend, created on first use and shared, and the app's one tunnel. */
object TunnelHolder {
    @Volatile
    var backend: GoBackend? = null

    val tunnel: Tunnel = object : Tunnel {
        override fun getName() = "serverhub"

        override fun onStateChange(newState: Tunnel.State) {}
    }
}
