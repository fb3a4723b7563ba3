/*
 * Exposes device, VPN, tunnel, preference and app-launch operations to a method-call channel, and
 * relays key-event replies back to a KeyEventCallback. onMethodCall dispatches on the method name.
 * Quick operations reply inline. Tunnel start, stats, app listing, APK install and hashing hand
 * the MethodResult to a task on a new thread, which is then responsible for replying. When VPN
 * consent is still needed, the call's arguments and its MethodResult are stored as pending fields
 * on MainActivity, and the consent screen is launched with request code 1001, so no reply is sent
 * from this method.
 */
package channel

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import calls.MethodCall
import com.serverhub.app.HubVpnService
import com.serverhub.app.MainActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import input.KeyEventCallback
import messaging.MethodCallHandler
import messaging.ReplyListener
import org.json.JSONException
import org.json.JSONObject
import results.MethodResult

class VpnMethodHandler(val mainActivity: Any) : ReplyListener, MethodCallHandler {

    /**
     * Turns a reply into a boolean "handled" flag and forwards it. A null reply, or JSON without a
     * readable boolean "handled", counts as false, so onHandled is called exactly once either way.
     */
    override fun onReply(reply: Any?) {
        // mainActivity is cast to this same handler type, and the callback is taken from that
        // instance's own mainActivity, so the constructor argument must itself be a
        // VpnMethodHandler whose mainActivity is a KeyEventCallback.
        val usedOwner = mainActivity as VpnMethodHandler
        val handled = if (reply != null) 
            try {
                (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                false
            }
        else
            false

        (usedOwner.mainActivity as KeyEventCallback).onHandled(handled)
    }


    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Every branch below relies on this cast, so constructing the handler with anything other
        // than a MainActivity makes each method call throw a ClassCastException.
        val usedOwner = mainActivity as MainActivity
        // A call with no method name is answered as not implemented instead of reaching the when
        // block.
        val method = call.method ?: run {
            result.notImplemented()
            return
        }

        when (method) {
            "startVpn" -> {
                val allowedPackages = call.argument<List<String>>("allowedPackages") ?: emptyList()
                val serverIp = call.argument<String>("serverIp") ?: ""
                // VpnService.prepare returns an Intent only while the user has not yet granted VPN
                // consent; null means the service can be started at once.
                val vpnIntent = VpnService.prepare(usedOwner)
                if (vpnIntent != null) {
                    // VPN permission dialog — store pending state, defer result reply
                    usedOwner.pendingAllowedPackages = allowedPackages
                    usedOwner.pendingServerIp = serverIp
                    // The "legacy" marker together with the stored packages and server IP lets the
                    // handler of request 1001 tell this request apart from a "tunnel" one.
                    usedOwner.pendingMethodCall = "legacy"
                    usedOwner.pendingResult = result
                    usedOwner.startActivityForResult(vpnIntent, 1001)
                } else {
                    usedOwner.startLegacyVpn(serverIp, allowedPackages)
                    result.success(true)
                }
            }
            "startTunnel" -> {
                @Suppress("UNCHECKED_CAST")
                val config = (call.arguments as? Map<String, Any>) ?: emptyMap()
                val vpnIntent = VpnService.prepare(usedOwner)
                if (vpnIntent != null) {
                    usedOwner.pendingTunnelConfig = config
                    usedOwner.pendingMethodCall = "tunnel"
                    usedOwner.pendingResult = result
                    usedOwner.startActivityForResult(vpnIntent, 1001)
                } else {
                    // The result is passed to the task, so the reply arrives from that thread and
                    // not from this branch.
                    Thread(TunnelOrHashTask(usedOwner, config, result, 0)).start()
                }
            }
            "stopTunnel" -> {
                // The reply is sent immediately and does not wait for the stop task to finish.
                Thread(TunnelStopTask(2, usedOwner)).start()
                result.success(null)
            }
            "openUrl" -> {
                val url = call.argument<String>("url") ?: ""
                if (url.isBlank()) {
                    result.success(false)
                    return
                }
                try {
                    // FLAG_ACTIVITY_NEW_TASK is added for launching the viewer. Any exception from
                    // parsing or starting it, such as no matching app, is reported as false.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    usedOwner.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "stopVpn" -> {
                // The stop request is delivered as an action on HubVpnService through
                // startService. The null reply only confirms that the intent was sent.
                val stopIntent = Intent(usedOwner, HubVpnService::class.java).apply {
                    action = "com.serverhub.app.STOP"
                }
                usedOwner.startService(stopIntent)
                result.success(null)
            }
            "getVersionCode" -> {
                val versionCode = try {
                    @Suppress("DEPRECATION")
                    val packageInfo = usedOwner.packageManager.getPackageInfo(usedOwner.packageName, 0)
                    // On P and later the long version code is narrowed with toInt, which keeps
                    // only its low 32 bits. Any lookup failure yields -1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }
                } catch (e: Exception) {
                    -1
                }
                result.success(versionCode)
            }
            "getPref" -> {
                // A missing key argument becomes the empty-string key. getString returns null when
                // nothing is stored under that key.
                val getPrefKey = call.argument<String>("key") ?: ""
                result.success(
                    usedOwner.getSharedPreferences("server_hub_prefs", Context.MODE_PRIVATE)
                        .getString(getPrefKey, null)
                )
            }
            "setPref" -> {
                val setPrefKey = call.argument<String>("key") ?: ""
                val setPrefValue = call.argument<String>("value")
                usedOwner.getSharedPreferences("server_hub_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .apply {
                        // Passing a null value deletes the key instead of storing it, so setPref
                        // with no value behaves like removePref.
                        if (setPrefValue == null) remove(setPrefKey) else putString(
                            setPrefKey,
                            setPrefValue
                        )
                    }
                    .apply()
                result.success(null)
            }
            "removePref" -> {
                val removePrefKey = call.argument<String>("key") ?: ""
                usedOwner.getSharedPreferences("server_hub_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove(removePrefKey)
                    .apply()
                result.success(null)
            }
            "isVpnRunning" -> {
                result.success(HubVpnService.isRunning)
            }
            "isTunnelUp" -> {
                try {
                    // The GoBackend is created lazily and kept in the shared TunnelHolder, so
                    // later calls reuse the same backend. Any failure while creating it or reading
                    // the state reports the tunnel as down.
                    if (TunnelHolder.backend == null) {
                        TunnelHolder.backend = GoBackend(usedOwner.applicationContext)
                    }
                    val tunnelState = TunnelHolder.backend!!.getState(TunnelHolder.tunnel)
                    result.success(tunnelState == Tunnel.State.UP)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "getTunnelStats" -> {
                // StatsOrAppsTask is selected by its last argument: 0 here, 1 for the
                // installed-apps call. In both cases the task sends the reply.
                Thread(StatsOrAppsTask(usedOwner, result, 0)).start()
            }
            "getInstalledApps" -> {
                Thread(StatsOrAppsTask(usedOwner, result, 1)).start()
            }
            "getDeviceId" -> {
                // A null ANDROID_ID is replied as an empty string.
                val androidId = Settings.Secure.getString(
                    usedOwner.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: ""
                result.success(androidId)
            }
            "getDeviceLabel" -> {
                // Blank parts are dropped before joining. For example, a blank manufacturer with
                // model "X1" gives "X1" rather than " X1".
                val deviceLabel = listOf(Build.MANUFACTURER, Build.MODEL)
                    .filter { !it.isBlank() }
                    .joinToString(" ")
                result.success(deviceLabel)
            }
            "launchApp" -> {
                val packageName = call.argument<String>("package") ?: ""
                if (packageName.isBlank()) {
                    result.success(false)
                    return
                }
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which is replied as false.
                val launchIntent = usedOwner.packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent == null) {
                    result.success(false)
                    return
                }
                try {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    usedOwner.startActivity(launchIntent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "openSystemSettings" -> {
                // Wireless settings first, the general settings screen as fallback
                for (settingsAction in listOf("android.settings.WIRELESS_SETTINGS", "android.settings.SETTINGS")) {
                    try {
                        // The first screen that starts successfully replies true and ends the
                        // call. If both attempts throw, the loop falls through to false.
                        usedOwner.startActivity(Intent(settingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(true)
                        return
                    } catch (e: Exception) {
                        // try the next screen
                    }
                }
                result.success(false)
            }
            "getPrivateDns" -> {
                // The private DNS fields of LinkProperties exist only from P onward, so older
                // releases get the inactive map.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    result.success(mapOf("active" to false, "hostname" to null))
                } else {
                    try {
                        val connectivityManager = usedOwner.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val linkProperties = connectivityManager.activeNetwork?.let {
                            connectivityManager.getLinkProperties(it)
                        }
                        val privateDnsServer = linkProperties?.privateDnsServerName
                        // The result is active only when private DNS is on and a hostname is set.
                        // In automatic mode the server name is null, so that mode is reported as
                        // inactive with a null hostname.
                        val isActive = linkProperties?.isPrivateDnsActive == true &&
                            privateDnsServer != null && !privateDnsServer.isBlank()
                        result.success(mapOf("active" to isActive, "hostname" to privateDnsServer))
                    } catch (e: Exception) {
                        result.success(mapOf("active" to false, "hostname" to null))
                    }
                }
            }
            "openInstallPermissionSettings" -> {
                // The unknown-sources management screen exists only from O onward, so older
                // releases reply false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    result.success(false)
                } else {
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${usedOwner.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        usedOwner.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
            }
            "installApk" -> {
                val installApkPath = call.argument<String>("path") ?: ""
                // Silent installation is the default when the argument is absent.
                val isSilent = call.argument<Boolean>("silent") ?: true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !usedOwner.packageManager.canRequestPackageInstalls()) {
                    // The reply here is a string, while the other outcomes are left to
                    // ApkInstallTask.
                    result.success("needsInstallPermission")
                    return
                }
                Thread(ApkInstallTask(installApkPath, usedOwner, isSilent, result)).start()
            }
            "sha256File" -> {
                val hashFilePath = call.argument<String>("path") ?: ""
                // This TunnelOrHashTask constructor takes a file path instead of a tunnel config,
                // and it receives the result so that it can reply from its own thread.
                Thread(TunnelOrHashTask(hashFilePath, usedOwner, result)).start()
            }
            else -> result.notImplemented()
        }
    }


}
