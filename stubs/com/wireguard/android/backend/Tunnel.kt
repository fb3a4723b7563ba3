// Stand-in for the WireGuard Android library's Tunnel, which no registry here serves.
package com.wireguard.android.backend

/** A tunnel that a backend brings up and down. */
interface Tunnel {
    enum class State { DOWN, UP }
}
