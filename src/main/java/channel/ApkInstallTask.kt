/*
 * Streams the APK file into a new full-install session and commits it, pointing the installer's
 * status at a PendingIntent that opens MainActivity. A true reply only means the commit was handed
 * to the installer. Whether the install succeeds arrives later, through MainActivity.onNewIntent.
 * Any exception, such as a path that can't be opened, replies false instead.
 */
package channel

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.serverhub.app.MainActivity
import results.MethodResult
import java.io.FileInputStream

/**
 * Installs the APK at path through a PackageInstaller session whose status comes back to
 * MainActivity; replies true once committed, false when the file can't be read or the session fails.
 */
class ApkInstallTask(
    private val path: String,
    private val owner: MainActivity,
    private val silent: Boolean,
    private val result: MethodResult
) : Runnable {

    override fun run() {
        result.success(try {
            FileInputStream(path).use { input ->
                val installer = owner.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // On Android 12 and up, a silent request asks that the user need not confirm, and
                // the system still decides whether that is allowed.
                if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                installer.openSession(installer.createSession(params)).use { session ->
                    session.openWrite("app.apk", 0, input.channel.size()).use { input.copyTo(it) }
                    val statusIntent = Intent(owner, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // Android 12 requires every PendingIntent to state its mutability. This one
                    // must be mutable so the installer can add its status extras before delivering
                    // it.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    session.commit(PendingIntent.getActivity(owner, 0, statusIntent, flags).intentSender)
                }
            }
            true
        } catch (e: Exception) {
            false
        })
    }
}
