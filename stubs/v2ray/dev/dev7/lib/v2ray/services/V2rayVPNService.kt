// Stand-in for the V2ray VPN library's VPN service (see V2rayController): it opens no tunnel.
package dev.dev7.lib.v2ray.services

import android.net.VpnService

class V2rayVPNService : VpnService()
