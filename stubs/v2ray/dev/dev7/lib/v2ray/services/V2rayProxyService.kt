// Stand-in for the V2ray VPN library's proxy-only service (see V2rayController): it runs nothing.
package dev.dev7.lib.v2ray.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

class V2rayProxyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
