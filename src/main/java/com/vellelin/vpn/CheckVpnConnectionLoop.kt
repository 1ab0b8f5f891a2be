/*
 * Waits for a newly started tunnel, asks a public IP lookup service once for the device's outward
 * address, and then passes whatever it got, possibly null, to showConnectResult on the main
 * thread. MainActivity.startV2ray launches it on an IO coroutine. The blocking network read
 * therefore stays off the UI thread, and only the final hand-off switches to Main.
 */
package com.vellelin.vpn

import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun MainActivity.checkVpnConnectionLoop(
    progress: ProgressBar,
    serverNameText: TextView,
    ipText: TextView,
    context: MainActivity
) {
    // Give the tunnel time to come up before checking
    delay(3000)

    // Stays null unless the service returns a non-blank body, so null is what reports a failed
    // check.
    var ip: String? = null

    // Single attempt to fetch the public IP
    for (i in 0 until 1) {
        try {
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val ipFromProvider =
                connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            if (!ipFromProvider.isNullOrBlank()) {
                ip = ipFromProvider
                break
            }
        } catch (e: Exception) {
            Log.e("V2RAY", "Attempt ${i + 1} failed: ${e.message}")
        }
        // This is reached only after an exception or a blank body. A failed check therefore waits
        // another 3 seconds before the null result is reported, about 6 seconds plus any timeouts
        // in all.
        delay(3000)
    }

    withContext(Dispatchers.Main) {
        showConnectResult(
            progress,
            ip,
            this@checkVpnConnectionLoop,
            serverNameText,
            ipText,
            context
        )
    }
}
