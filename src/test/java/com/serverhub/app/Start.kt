/*
 * Test helpers that play the part of the UI and the Android system, plus a Start runner that
 * replays calls from a system property and prints each reply. call() is the only path into the
 * handler. It answers the consent screen, waits for the reply, then starts the services the app
 * asked for. plain() turns org.json values into Kotlin maps and lists, so runner arguments look
 * like channel arguments.
 */
package com.serverhub.app

import android.app.Activity
import android.app.Service
import android.provider.Settings
import android.view.KeyEvent
import calls.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import results.MethodResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Completed for notImplemented, so it can be told apart from a null success.
 */
const val NOT_IMPLEMENTED = "not implemented"

/**
 * Sends a call to the handler as the UI does and waits for its reply; plays Android: answers a VPN
 * consent request [consent] and starts each service that the app asked to start.
 */
fun call(activity: MainActivity, method: String?, arguments: Any? = null, consent: Int = Activity.RESULT_OK): Any? {
    val reply = CompletableFuture<Any?>()
    activity.methodHandler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
        override fun success(result: Any?) { reply.complete(result) }
        override fun notImplemented() { reply.complete(NOT_IMPLEMENTED) }
    })
    // Peeking leaves the request in place. The next line removes it, so Start's screen loop
    // doesn't print it.
    val consentRequest = shadowOf(activity).peekNextStartedActivityForResult()
    if (consentRequest?.requestCode == 1001) {
        shadowOf(activity).nextStartedActivity
        // A null prepare result makes VpnService.prepare report that consent is already given.
        if (consent == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consentRequest.intent, consent, null)
    }
    // Waits at most 10 seconds and throws TimeoutException if the handler never replies.
    val result = reply.get(10, TimeUnit.SECONDS)
    // Services start only after the reply, so a startVpn reply comes before the service runs, and
    // the next call sees the service's state.
    while (true) {
        val intent = shadowOf(activity.application).nextStartedService ?: break
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<Service>
        // Creates the service and delivers one start command with its intent, flags 0 and start ID
        // 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }
    return result
}

/**
 * For example, {"a":[1,null]} becomes mapOf("a" to listOf(1, null)). Other values stay as org.json
 * parsed them.
 */
fun plain(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
    JSONObject.NULL -> null
    else -> json
}

/** The start: does the UI's part for each call of -Dcalls ("method {json args}; …") and prints its reply. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls are split on semicolons, so no JSON argument may contain one. For example,
        // -Dcalls="isVpnRunning; stopVpn" makes two calls.
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // A line with no space gets {} as its arguments, and the cast fails unless the JSON is
            // an object.
            val arguments = plain(JSONObject(line.substringAfter(' ', "{}"))) as Map<*, *>
            // A line such as key {"keyCode":4,"handled":false} plays one key press with that reply
            // and skips the handler. keyCode must be a JSON integer, since it is cast to Int.
            if (method == "key") {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    activity.dispatchKeyEvent(KeyEvent(action, arguments["keyCode"] as Int))
                    activity.keyReplyListener.onReply(JSONObject().put("handled", arguments["handled"]))
                }
                println("key -> finishing ${activity.isFinishing}")
                continue
            }
            println("$method -> ${call(activity, method, arguments)}")
            while (true) {
                val screen = shadowOf(activity).nextStartedActivity ?: break
                println("  opened screen: $screen")
                // Granting the permission here lets a later installApk in the same run succeed.
                if (screen.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true) // the user allows
                }
            }
            Thread.sleep(100) // the user's pause, in which the app's background work runs
        }
    }
}
