/*
 * Builds a NotificationChannel and registers broadcast receivers through the API 26 overload of
 * registerReceiver that takes flags. There is one registerReceiver for each kind of receiving
 * context: the main activity, the proxy service and the VPN service. Each function only forwards
 * its arguments and returns what the platform gives back.
 */
package com.vellelin.vpn

import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import dev.dev7.lib.v2ray.services.V2rayProxyService
import dev.dev7.lib.v2ray.services.V2rayVPNService

/**
 * Callers must check SDK_INT >= 26 first, because NotificationChannel and the flags overload of
 * registerReceiver exist only from API 26.
 */
@RequiresApi(26)
internal object Api26Impl {
    /**
     * Kept out of line so the API 26 references stay in this class and are never verified inside a
     * caller on older devices.
     */
    @DoNotInline
    fun newNotificationChannel(channelId: String?, name: CharSequence?, importance: Int): NotificationChannel? {
        // Never returns null, though the type allows it. The channel is only built here and has no
        // effect until it is passed to NotificationManager.createNotificationChannel.
        return NotificationChannel(channelId, name, importance)
    }

    /**
     * Returns the current sticky broadcast matching the filter, or null if there is none.
     */
    @DoNotInline
    fun registerReceiver(mainActivity: MainActivity, receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        return mainActivity.registerReceiver(receiver, filter, flags)
    }

    @DoNotInline
    fun registerReceiver(v2rayProxyService: V2rayProxyService, receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        // The receiver is registered on the service's own context, so its registration follows
        // that service's lifetime rather than the activity's.
        return v2rayProxyService.registerReceiver(receiver, filter, flags)
    }

    @DoNotInline
    fun registerReceiver(v2rayVPNService: V2rayVPNService, receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        return v2rayVPNService.registerReceiver(receiver, filter, flags)
    }
}
