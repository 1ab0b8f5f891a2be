// Stand-in for the V2ray VPN library (dev.dev7.lib.v2ray), whose native tunnel core no registry
// serves. It tunnels nothing; it keeps the connection state that the app reads and broadcasts
// each change, as the library does.
package dev.dev7.lib.v2ray

import android.content.Context
import android.content.Intent
import dev.dev7.lib.v2ray.utils.V2rayConstants
import org.json.JSONObject

object V2rayController {
    private var state = V2rayConstants.CONNECTION_STATES.DISCONNECTED

    /** The library sets up its service notification here; the stand-in has none. */
    fun init(context: Context, iconRes: Int, appName: String) {}

    /** The core takes only a JSON object config; any other leaves the state as it is. */
    fun startV2ray(context: Context, remark: String, config: String, blockedApps: ArrayList<String>?) {
        val valid = try {
            JSONObject(config)
            true
        } catch (e: Exception) {
            false
        }
        if (valid) setState(context, V2rayConstants.CONNECTION_STATES.CONNECTED)
    }

    fun stopV2ray(context: Context) {
        setState(context, V2rayConstants.CONNECTION_STATES.DISCONNECTED)
    }

    fun getConnectionState(): V2rayConstants.CONNECTION_STATES = state

    private fun setState(context: Context, newState: V2rayConstants.CONNECTION_STATES) {
        if (state == newState) return
        state = newState
        context.sendBroadcast(Intent("V2RAY_SERVICE_STATICS_INTENT").setPackage(context.packageName))
    }
}
