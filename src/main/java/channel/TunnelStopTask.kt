/*
 * Sends no reply, and does nothing when no tunnel was ever started, since backend is then null.
 */
package channel

import com.serverhub.app.MainActivity
import com.wireguard.android.backend.Tunnel

/** Mode 2 takes the tunnel down on the shared backend, when there is one. */
class TunnelStopTask(private val mode: Int, owner: MainActivity) : Runnable {

    override fun run() {
        if (mode == 2) TunnelHolder.backend?.setState(TunnelHolder.tunnel, Tunnel.State.DOWN, null)
    }
}
