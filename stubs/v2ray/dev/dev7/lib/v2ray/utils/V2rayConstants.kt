// Stand-in for the V2ray VPN library's constants (see V2rayController).
package dev.dev7.lib.v2ray.utils

object V2rayConstants {
    enum class CONNECTION_STATES { CONNECTED, CONNECTING, DISCONNECTED }
}
