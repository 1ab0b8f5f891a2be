/*
 * Blocks on the system resolver and returns the address as text; unknown hosts throw
 * UnknownHostException.
 */
package com.vellelin.vpn

import java.net.InetAddress

internal suspend fun resolveHostAddress(raw: String): String {
    return InetAddress.getByName(raw).hostAddress
}
