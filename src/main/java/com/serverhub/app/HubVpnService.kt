/*
 * A started service. An intent carrying a server IP builds a one-address VPN interface limited to
 * the listed packages. Any other intent, a stop action, or a null intent tears the interface down
 * and stops the service. isRunning turns true after a start and false after a stop, and other code
 * reads it through the companion.
 */
package com.serverhub.app

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/** Gives the allowed apps the server as their DNS server, through a VPN interface. */
class HubVpnService : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serverIp = intent?.getStringExtra("serverIp")
        // A null intent arrives when the system restarts a sticky service. Returning
        // START_NOT_STICKY keeps it from being restarted once stopped.
        if (intent == null || intent.action == "com.serverhub.app.STOP" || serverIp.isNullOrBlank()) {
            stopVpn()
            return START_NOT_STICKY
        }
        // The /32 prefix gives the interface that one address only.
        val builder = Builder().addAddress(InetAddress.getByName("10.111.222.2"), 32)
        try {
            builder.addDnsServer(InetAddress.getByName(serverIp))
        } catch (e: IllegalArgumentException) {
            // Android refuses a loopback or wildcard DNS server; the interface comes up without it
        }
        // An empty list leaves every app on the VPN.
        for (packageName in intent.getStringArrayListExtra("allowedPackages") ?: emptyList<String>()) {
            try {
                // addAllowedApplication throws for a package that isn't installed, so an unknown
                // name such as "a.b" in the tests is dropped.
                builder.addAllowedApplication(packageName)
            } catch (e: Exception) {
                // a package that can't be added is skipped
            }
        }
        vpnInterface = builder.establish()
        isRunning = true
        // START_STICKY asks the system to restart the service if it is killed, and that restart
        // arrives as the null intent handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Runs on stop intents and again from onDestroy. The second time the interface is already
     * null, so it only resets the state.
     */
    private fun stopVpn() {
        vpnInterface?.close()
        vpnInterface = null
        isRunning = false
        stopSelf()
    }

    companion object {
        var isRunning = false
    }
}
