// Stand-in for the WireGuard Android library's Statistics, which no registry here serves.
package com.wireguard.android.backend

/** Bytes a tunnel has moved; the stand-in backend moves none. */
class Statistics(private val rx: Long, private val tx: Long) {
    fun totalRx() = rx

    fun totalTx() = tx
}
