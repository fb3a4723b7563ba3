/*
 * The app's single activity. methodHandler answers UI calls, and the pending fields carry a VPN or
 * tunnel request across the system's consent screen to onActivityResult. Every key event is held
 * until the UI replies through onHandled, and an unhandled one is replayed to the default
 * handling. The installer's status intent comes back through onNewIntent.
 */
package com.serverhub.app

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import channel.TunnelOrHashTask
import channel.VpnMethodHandler
import input.KeyEventCallback
import results.MethodResult

/** The app's one screen; the UI layer draws it and talks to [methodHandler] over the channel. */
class MainActivity : Activity(), KeyEventCallback {

    // The channel's handler, and the listener for the UI's replies to key events
    val methodHandler = VpnMethodHandler(this)
    val keyReplyListener = VpnMethodHandler(methodHandler)

    /**
     * onActivityResult reads these after the consent screen, so they must be filled before that
     * screen is started with request code 1001.
     */
    var pendingAllowedPackages: List<String> = emptyList()
    var pendingServerIp = ""
    var pendingTunnelConfig: Map<String, Any> = emptyMap()
    var pendingMethodCall: String? = null
    var pendingResult: MethodResult? = null

    // Key events given to the UI, waiting for its reply, oldest first.
    private val keptKeyEvents = ArrayDeque<KeyEvent>()

    fun startLegacyVpn(serverIp: String, allowedPackages: List<String>) {
        startService(
            Intent(this, HubVpnService::class.java)
                .putExtra("serverIp", serverIp)
                .putStringArrayListExtra("allowedPackages", ArrayList(allowedPackages))
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = pendingResult
        // A result for another request, or one with no pending call, is ignored.
        if (requestCode != 1001 || result == null) return
        // Cleared first, so a repeated result can't reply twice.
        pendingResult = null
        if (resultCode != RESULT_OK) {
            result.success(false)
        } else if (pendingMethodCall == "tunnel") {
            // The tunnel start replies on its own thread once the backend answers.
            Thread(TunnelOrHashTask(this, pendingTunnelConfig, result, 0)).start()
        } else {
            startLegacyVpn(pendingServerIp, pendingAllowedPackages)
            // The reply comes right after asking for the service and doesn't wait for the
            // interface to exist.
            result.success(true)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every event is swallowed and queued. Each UI reply is matched to the oldest queued
        // event, so replies must come in the order the events were sent.
        keptKeyEvents.addLast(event)
        return true
    }

    override fun onHandled(handled: Boolean) {
        val event = keptKeyEvents.removeFirstOrNull() ?: return
        // An unhandled event gets the default handling, so an unhandled back key finishes the
        // activity, as the tests expect.
        if (!handled) super.dispatchKeyEvent(event)
    }

    // The installer's status comes back here; it carries the system's confirmation screen when
    // the user has to confirm the install.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The untyped getParcelableExtra is deprecated from Android 13 but still returns the
        // extra.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }
}
