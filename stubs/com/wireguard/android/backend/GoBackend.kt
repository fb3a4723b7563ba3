// Stand-in for the WireGuard library's GoBackend, whose wireguard-go native code needs a VPN
// tunnel device; the build leaves the library's own GoBackend out. It keeps which tunnels are up,
// with which config, and moves no packets.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(context: Context) {

    private val upTunnels = HashMap<Tunnel, Config>()

    @Synchronized
    fun getState(tunnel: Tunnel) = if (tunnel in upTunnels) Tunnel.State.UP else Tunnel.State.DOWN

    /** Brings [tunnel] up with [config] (which UP needs) or down; returns the new state. */
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            upTunnels[tunnel] = requireNotNull(config) { "A tunnel needs a config to come up" }
        } else {
            upTunnels.remove(tunnel)
        }
        return state
    }

    /**
     * Always returns fresh statistics with zero totals here, whereas the library's GoBackend reads
     * the counts from the running tunnel.
     */
    fun getStatistics(tunnel: Tunnel) = Statistics()
}
