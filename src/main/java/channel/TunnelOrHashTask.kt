/*
 * The primary constructor serves mode 0 and the secondary one serves mode 1 with a path. Each run
 * calls success exactly once, and any exception becomes false for a tunnel start or null for a
 * hash.
 */
package channel

import com.serverhub.app.MainActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import results.MethodResult
import java.io.File
import java.security.MessageDigest

/**
 * Mode 0 brings the tunnel up with the wg-quick text under the config's "config" key and replies
 * whether it came up; mode 1 replies the SHA-256 of the file at path as lowercase hex, or null
 * when it can't be read.
 */
class TunnelOrHashTask(
    private val owner: MainActivity,
    private val config: Map<String, Any>,
    private val result: MethodResult,
    private val mode: Int
) : Runnable {
    private var path = ""

    constructor(path: String, owner: MainActivity, result: MethodResult) : this(owner, emptyMap(), result, 1) {
        this.path = path
    }

    override fun run() {
        if (mode == 0) {
            result.success(try {
                // The first start creates the backend and stores it, so later stop and stats tasks
                // find the same instance.
                val backend = TunnelHolder.backend
                    ?: GoBackend(owner.applicationContext).also { TunnelHolder.backend = it }
                // A missing or non-string "config" entry throws here and replies false. Text that
                // Config.parse rejects does the same, such as an Interface section with no
                // PrivateKey.
                val tunnelConfig = Config.parse((config["config"] as String).byteInputStream())
                backend.setState(TunnelHolder.tunnel, Tunnel.State.UP, tunnelConfig) == Tunnel.State.UP
            } catch (e: Exception) {
                false
            })
        } else {
            result.success(try {
                // The whole file is read into memory. Each byte becomes two hex digits, so -1
                // gives "ff" and a digest gives 64 characters.
                MessageDigest.getInstance("SHA-256").digest(File(path).readBytes())
                    .joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                null
            })
        }
    }
}
