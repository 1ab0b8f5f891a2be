/*
 * Finishes a connect attempt after the IP check by showing the saved server name and new IP, or by
 * turning the switch off and stopping V2ray with a toast. Success needs a non-null IP, the switch
 * still checked and V2ray reporting CONNECTED.
 */
package com.vellelin.vpn

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants

fun showConnectResult(
    progressBar: ProgressBar,
    newIp: String?,
    activity: MainActivity,
    tvServerName: TextView,
    tvIp: TextView,
    context: Context
) {
    progressBar.visibility = View.GONE

    if (newIp != null) {
        // ✅ ถ้า switch ยังเปิดอยู่ และ v2ray ยังรันอยู่
        if (activity.switchConnect.isChecked &&
            V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED
        ) {

            // โหลดชื่อเซิร์ฟเวอร์ที่บันทึกไว้
            val sharedPref =
                activity.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
            val serverName =
                sharedPref.getString("last_server", "Unknown Server")

            tvServerName.text = serverName

            tvIp.text = "$newIp ✅"

            Toast.makeText(context, "เชื่อมต่อสำเร็จ: $newIp", Toast.LENGTH_SHORT).show()

        } else {
            // ✅ ถ้า switch ถูกปิด หรือ connection_state ไม่ใช่ CONNECTED
            val statusMsg = when {
                // e:01 wins when the switch is off, even if V2ray is also disconnected; the state
                // is queried again, so the plain message needs it to read CONNECTED here.
                !activity.switchConnect.isChecked -> "เกิดความผิดพลาดในการเชื่อมต่อ e:01"
                V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.CONNECTED -> "เกิดความผิดพลาดในการเชื่อมต่อ e:02"
                else -> "เกิดความผิดพลาดในการเชื่อมต่อ"
            }

            // The flag is false only around this programmatic uncheck and is then set to true
            // whatever it was before.
            activity.userChangingSwitch = false
            activity.switchConnect.isChecked = false
            activity.userChangingSwitch = true
            activity.stopV2ray()

            Toast.makeText(context, statusMsg, Toast.LENGTH_LONG).show()
        }

    } else {
        // ✅ checkIP ล้มเหลว
        Toast.makeText(context, "เชื่อมต่อไม่สำเร็จ", Toast.LENGTH_LONG).show()
        activity.stopV2ray()
    }

    // Runs on every path, so the switch is usable again after success or failure.
    activity.switchConnect.isEnabled = true
}
