// Stand-in for the WireGuard Android library's Config, which no registry here serves.
package com.wireguard.config

import java.io.InputStream

/** A wg-quick configuration: each section's name, such as "[peer]", and its keys, lowercased. */
class Config private constructor(val sections: List<Pair<String, Map<String, String>>>) {
    companion object {
        /** Reads a wg-quick text; throws when it lacks an [Interface] PrivateKey or a [Peer] PublicKey. */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = ArrayList<Pair<String, HashMap<String, String>>>()
            stream.bufferedReader().forEachLine { text ->
                val line = text.substringBefore('#').trim()
                if (line.startsWith("[")) {
                    sections.add(line.lowercase() to HashMap())
                } else if (line.isNotEmpty()) {
                    require('=' in line && sections.isNotEmpty()) { "Bad config line: $line" }
                    sections.last().second[line.substringBefore('=').trim().lowercase()] =
                        line.substringAfter('=').trim()
                }
            }
            fun keys(section: String, key: String) = sections.filter { it.first == section }.map { it.second[key] }
            require(!keys("[interface]", "privatekey").singleOrNull().isNullOrEmpty()) { "[Interface] needs a PrivateKey" }
            val publicKeys = keys("[peer]", "publickey")
            require(publicKeys.isNotEmpty() && publicKeys.none { it.isNullOrEmpty() }) { "[Peer] needs a PublicKey" }
            return Config(sections)
        }
    }
}
