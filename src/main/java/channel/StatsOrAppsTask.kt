/*
 * Replies once per run, with the mode picking the branch: any mode other than 0 lists apps. The
 * byte counts stay null until a tunnel start has created the shared backend.
 */
package channel

import android.content.Intent
import com.serverhub.app.MainActivity
import results.MethodResult

/**
 * Mode 0 replies the tunnel's byte counts, {"rx", "tx"}, or null while no backend exists; mode 1
 * replies {"package", "name"} for each app that has a launcher activity.
 */
class StatsOrAppsTask(
    private val owner: MainActivity,
    private val result: MethodResult,
    private val mode: Int
) : Runnable {

    override fun run() {
        if (mode == 0) {
            val statistics = TunnelHolder.backend?.getStatistics(TunnelHolder.tunnel)
            result.success(statistics?.let { mapOf("rx" to it.totalRx(), "tx" to it.totalTx()) })
        } else {
            val packageManager = owner.packageManager
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // An app with several launcher activities is listed once, under its first match, and
            // each label is loaded through the package manager.
            result.success(packageManager.queryIntentActivities(launcherIntent, 0)
                .map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .map { mapOf("package" to it.packageName, "name" to it.loadLabel(packageManager).toString()) })
        }
    }
}
