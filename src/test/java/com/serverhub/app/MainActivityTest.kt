/*
 * Robolectric tests that drive MainActivity's handler through call() from Start.kt. Each test
 * checks replies and the screens, services and state a call leaves behind. JUnit builds a new test
 * instance, and so a new activity, for every test. TunnelHolder and HubVpnService.isRunning are
 * process-wide, though, so their state carries over between tests.
 */
package com.serverhub.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Consent is granted by default. Pass RESULT_CANCELED to play a user who declines the VPN
     * screen.
     */
    private fun call(method: String?, arguments: Any? = null, consent: Int = Activity.RESULT_OK) =
        call(activity, method, arguments, consent)

    @Test
    fun preferences() {
        call("setPref", mapOf("key" to "a", "value" to "b"))
        assertEquals("b", call("getPref", mapOf("key" to "a")))
        call("removePref", mapOf("key" to "a"))
        // After removal, getPref replies null rather than an empty string.
        assertNull(call("getPref", mapOf("key" to "a")))
    }

    @Test
    fun deviceAndAppInfo() {
        assertEquals(1, call("getVersionCode"))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "id1")
        assertEquals("id1", call("getDeviceId"))
        // With the manufacturer blanked, the test expects the label "robolectric".
        ShadowBuild.setManufacturer("")
        assertEquals("robolectric", call("getDeviceLabel"))
    }

    @Test
    fun systemScreens() {
        assertEquals(true, call("openUrl", mapOf("url" to "https://example.org")))
        // nextStartedActivity removes the intent it returns, so each check sees the next screen
        // the handler opened.
        assertEquals("https://example.org", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(true, call("openSystemSettings"))
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // An empty URL or an empty package name must reply false.
        assertEquals(false, call("openUrl", mapOf("url" to "")))
        assertEquals(false, call("launchApp", mapOf("package" to "")))
    }

    @Test
    fun keyEvents() {
        // Each press sends a down event and an up event and answers each with the same reply, as
        // the UI would.
        fun pressBack(reply: JSONObject?) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                activity.keyReplyListener.onReply(reply)
            }
        }
        pressBack(JSONObject().put("handled", true))
        assertEquals(false, activity.isFinishing)
        // A null reply counts as unhandled, so the back key reaches the default handling and
        // finishes the activity.
        pressBack(null)
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun unknownOrMissingMethod() {
        assertEquals(NOT_IMPLEMENTED, call("fly"))
        // A call with no method name is also answered as not implemented.
        assertEquals(NOT_IMPLEMENTED, call(null))
    }

    @Test
    fun legacyVpn() {
        // The declined consent reaches onActivityResult as RESULT_CANCELED, which replies false.
        assertEquals(false, call("startVpn", mapOf("serverIp" to "127.0.0.1"), Activity.RESULT_CANCELED))
        // call() then starts HubVpnService. The loopback DNS server and the uninstalled package
        // "a.b" are both skipped, yet the service still counts as running.
        assertEquals(true, call("startVpn", mapOf("serverIp" to "127.0.0.1", "allowedPackages" to listOf("a.b"))))
        assertEquals(true, call("isVpnRunning"))
        call("stopVpn")
        assertEquals(false, call("isVpnRunning"))
        // A blank server IP leaves the service stopped, so isVpnRunning stays false.
        call("startVpn", mapOf("serverIp" to ""))
        assertEquals(false, call("isVpnRunning"))
    }

    @Test
    fun tunnel() {
        val key = "A".repeat(43) + "=" // a WireGuard key is 32 bytes in base64
        val peer = "[Peer]\nPublicKey = $key"
        assertEquals(true, call("startTunnel", mapOf("config" to "[Interface]\nPrivateKey = $key\n$peer")))
        assertEquals(true, call("isTunnelUp"))
        // The backend's statistics start at zero, so both totals are 0 as Longs.
        assertEquals(mapOf("rx" to 0L, "tx" to 0L), call("getTunnelStats"))
        call("stopTunnel")
        // The stop may finish after its reply, so the test waits before reading the state.
        Thread.sleep(200)
        assertEquals(false, call("isTunnelUp"))
        // Without a PrivateKey the config fails to parse, so the start replies false and the
        // tunnel stays down.
        assertEquals(false, call("startTunnel", mapOf("config" to "[Interface]\nAddress = 10.8.0.2/32\n$peer")))
        assertEquals(false, call("isTunnelUp"))
    }

    @Test
    fun apps() {
        val notes = ComponentName("org.example.notes", "org.example.notes.Main")
        // Registers a launcher activity so that the package manager's launcher query finds it.
        shadowOf(activity.packageManager).addActivityIfNotPresent(notes)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            notes, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue((call("getInstalledApps") as List<*>).any { (it as Map<*, *>)["package"] == notes.packageName })
        assertEquals(true, call("launchApp", mapOf("package" to notes.packageName)))
        // launchApp is expected to start exactly that component.
        assertEquals(notes, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun selfUpdate() {
        // The temp file holds "abc", so the expected reply is the SHA-256 of those three bytes in
        // lowercase hex.
        val apk = mapOf("path" to File.createTempFile("update", ".apk").apply { writeText("abc") }.path)
        val missing = mapOf("path" to "none.apk")
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", apk))
        assertNull(call("sha256File", missing))
        // Until install requests are allowed, installApk replies the string
        // "needsInstallPermission" instead of a boolean.
        assertEquals("needsInstallPermission", call("installApk", apk))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("installApk", apk))
        // A path that can't be opened makes ApkInstallTask reply false.
        assertEquals(false, call("installApk", missing))
    }
}
