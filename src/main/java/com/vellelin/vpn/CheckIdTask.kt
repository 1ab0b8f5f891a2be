/*
 * Looks up a device ID over HTTP, saves the returned status and end time in SharedPreferences, and
 * shows both in two TextViews. The request blocks the calling thread for up to the 5-second
 * connect and read timeouts, while label updates are posted to Dispatchers.Main. Without a usable
 * reply, the last saved values are shown instead.
 */
package com.vellelin.vpn

import android.content.SharedPreferences
import android.graphics.Color
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

fun checkIdTask(deviceID: String, prefs: SharedPreferences, statusTextView: TextView, endDateTextView: TextView) {
    try {
        val connection = URL("${getBaseUrl()}/easy_vpn_api.php?check_id=$deviceID").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // Only an HTTP 200 body is read; any other code leaves response null, so the saved values
        // are shown.
        val responseCode = connection.responseCode
        val response = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            null
        }
        connection.disconnect()

        // The defaults -1 and 0 mean nothing was saved yet; they lead to the grey status branch
        // and the not-set date text.
        var status = prefs.getInt("status", -1)
        var dateEnd = prefs.getLong("date_end", 0)

        if (!response.isNullOrEmpty()) {
            val jsonObj = JSONObject(response)
            // optInt and optLong keep the saved value when a key is missing, so a partial reply
            // updates only the fields it has.
            status = jsonObj.optInt("status", status)
            dateEnd = jsonObj.optLong("date_end", dateEnd)

            prefs.edit().putInt("status", status).apply()
            prefs.edit().putLong("date_end", dateEnd).apply()
        }

        CoroutineScope(Dispatchers.Main).launch {
            when (status) {
                1 -> {
                    statusTextView.text = "Ready"
                    // ใช้ Color.parseColor เพื่อให้เขียว
                    statusTextView.setTextColor(Color.parseColor("#4CAF50"))
                }
                0 -> {
                    statusTextView.text = "หมดอายุ"
                    statusTextView.setTextColor(Color.RED)
                }
                else -> {
                    statusTextView.text = "ไม่ทราบ"
                    statusTextView.setTextColor(Color.GRAY)
                }
            }

            // dateEnd is in seconds, and times 1000 gives the milliseconds Date expects, e.g. 90
            // becomes 90000.
            endDateTextView.text = if (dateEnd != 0L) {
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(dateEnd * 1000))
            } else {
                "ยังไม่กำหนด"
            }
        }

    } catch (e: Exception) {
        // Reached on timeouts, I/O errors or an unparsable body; the saved values are shown, with
        // the date formatted without time.
        e.printStackTrace()
        val status = prefs.getInt("status", -1)
        val dateEnd = prefs.getLong("date_end", 0)
        CoroutineScope(Dispatchers.Main).launch {
            when (status) {
                1 -> {
                    statusTextView.text = "Ready"
                    // ใช้ Color.parseColor เพื่อให้เขียว
                    statusTextView.setTextColor(Color.parseColor("#4CAF50"))
                }
                0 -> {
                    statusTextView.text = "หมดอายุ"
                    statusTextView.setTextColor(Color.RED)
                }
                else -> {
                    statusTextView.text = "ไม่ทราบ"
                    statusTextView.setTextColor(Color.GRAY)
                }
            }

            endDateTextView.text = if (dateEnd != 0L) {
                SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(dateEnd * 1000))
            } else {
                "ยังไม่กำหนด"
            }
        }
    }
}
