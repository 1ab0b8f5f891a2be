/*
 * Hosts the single screen of a VPN client. It registers the device with the backend by its Android
 * ID, caches account status, expiry and the server list in the "MyAppPrefs" preferences, and lets
 * the user pick a server and toggle the tunnel through V2rayController. The connect switch drives
 * everything: its listener checks notifications, expiry, account status and the cached server
 * entry before starting V2Ray. A broadcast receiver and updateSwitchState push the service's state
 * back onto the switch, clearing userChangingSwitch around those changes so the listener ignores
 * them. Network calls run on IO coroutines and return to the main thread through withContext.
 */
package com.vellelin.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Prefix for every backend endpoint built in this package, which appends "/<script>?<query>" to
 * it.
 */
private const val baseUrl : String = "https://www.service.example";
fun getBaseUrl(): String {
    return baseUrl;
}

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the receiver is registered, so a broadcast cannot reach
     * updateSwitchState while this is still unset.
     */
    lateinit var switchConnect: Switch

    /**
     * Ignores the broadcast's extras and re-reads the controller state to resync the switch. The
     * !! throws if the controller returns null.
     */
    private val v2rayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = V2rayController.getConnectionState()
            updateSwitchState(state!!)
        }
    }

    /**
     * The check-change listener acts only while this is true. Setting isChecked calls the listener
     * synchronously, so code that moves the switch itself sets this false first and true
     * afterwards.
     */
    var userChangingSwitch = true  // ตัวแปรช่วยคุมไม่ให้ trigger ตอน updateSwitchState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main2)

        // ANDROID_ID identifies the device in checkId and in the renew link. The !! at the checkId
        // call throws if it is null.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        findViewById<TextView>(R.id.device_id).text = "ID : $deviceId"
        val statusTextView = findViewById<TextView>(R.id.status)
        val endDateTextView = findViewById<TextView>(R.id.end_date)
        val renewButton = findViewById<Button>(R.id.renew)
        val shareButton = findViewById<ImageView>(R.id.share_btn)

        // Both buttons open backend pages in whatever app handles ACTION_VIEW; the renew link
        // carries the device id as its query value.
        renewButton.setOnClickListener{
            val url = "${getBaseUrl()}/easy_vpn.php?renew=$deviceId"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
        shareButton.setOnClickListener{
            val url = "${getBaseUrl()}/easy_vpn.php?share"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        // Runs in the background. The switch listener reads the status, date_end and get_server
        // values that this stores, so a tap before it finishes sees the previous run's values or
        // the defaults.
        checkId(deviceId!!,statusTextView,endDateTextView)

        val serverSpinner = findViewById<Spinner>(R.id.server_id)
        // This list comes from a separate fetch. Spinner positions are later used as indexes into
        // the get_server array cached by checkId, so both sources must list servers in the same
        // order.
        getServer(serverSpinner)
        val infoButton = findViewById<ImageView>(R.id.info)
        infoButton.setOnClickListener {
            val getServerJson = getSharedPreferences("MyAppPrefs", MODE_PRIVATE).getString("get_server", "[]")
            val jsonArray = JSONArray(getServerJson)
            val position = serverSpinner.selectedItemPosition
            // With no selection the position is -1, and the range check makes the tap do nothing.
            // getString then throws if the chosen entry lacks "description" or "text".
            if (position in 0 until jsonArray.length()) {
                val selectedServer = jsonArray.getJSONObject(position)
                val description = selectedServer.getString("description")

                AlertDialog.Builder(this)
                    .setTitle(selectedServer.getString("text"))
                    .setMessage(description)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }

        V2rayController.init(this, R.mipmap.ic_launcher, "Easy VPN")
        switchConnect = findViewById(R.id.connect)
        val filter = IntentFilter("V2RAY_SERVICE_STATICS_INTENT")

        // The receiver export flags exist from API 33; older releases use the overload without a
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(v2rayReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(v2rayReceiver, filter)
        }

        // prepare returns null once the user has granted VPN consent. Otherwise the system dialog
        // opens and its answer arrives in onActivityResult.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        }

        // status is 1 only when checkId last saw a non-empty status, and it defaults to 0 before
        // any check. Any other account state shuts down a tunnel left running from before.
        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        if (sharedPref.getInt("status", 0) != 1) {
            // หยุด VPN หาก connected อยู่
            if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                stopV2ray()
            }
        }

        switchConnect.setOnCheckedChangeListener { _, isChecked ->
            if (userChangingSwitch) {
                if (isChecked) {
                    // Connecting is refused until notifications are enabled. Both dialog buttons
                    // uncheck the switch, and because the dialog is not cancelable, no path keeps
                    // it checked.
                    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        AlertDialog.Builder(this)
                            .setTitle("ต้องเปิดการแจ้งเตือน")
                            .setMessage("เพื่อให้ VPN ทำงานได้อย่างสมบูรณ์ กรุณาเปิดการแจ้งเตือนก่อนใช้งาน")
                            .setPositiveButton("เปิดเลย") { _, _ ->
                                val intent = Intent()
                                // API 26 added the official notification-settings action and
                                // package extra; older releases use the raw action with
                                // app_package and app_uid extras.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
                                } else {
                                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                    intent.putExtra("app_package", packageName)
                                    intent.putExtra("app_uid", applicationInfo.uid)
                                }
                                startActivity(intent)
                                switchConnect.isChecked = false
                            }
                            .setNegativeButton("ยกเลิก") { _, _ ->
                                Toast.makeText(this, "จำเป็นต้องเปิดการแจ้งเตือน!", Toast.LENGTH_SHORT).show()
                                switchConnect.isChecked = false
                            }
                            .setCancelable(false)
                            .show()
                        return@setOnCheckedChangeListener
                    }
                    try {
                        val getServerJson = sharedPref.getString("get_server", null)
                        val date_end = sharedPref.getLong("date_end", 0)
                        // date_end is in epoch seconds, matching end_ts from checkId, and 0 means
                        // unknown, so it never counts as expired. Example: date_end 1000 with the
                        // clock at 2000 s rejects the connect.
                        if (date_end > 0 && date_end < System.currentTimeMillis() / 1000) {
                            Toast.makeText(this, "หมดอายุ กรุณาเพิ่มวันใช้งาน", Toast.LENGTH_SHORT).show()
                            // Unchecking here re-enters this listener with isChecked false while
                            // userChangingSwitch is still true, so stopV2ray and cancle_pro run as
                            // well. The same happens on every reset below.
                            switchConnect.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        if (sharedPref.getInt("status", 0) != 1) {
                            Toast.makeText(this, "สถานะบัญชี ไม่สามารถใช้งานได้", Toast.LENGTH_SHORT).show()
                            switchConnect.isChecked = false
                            return@setOnCheckedChangeListener
                        }
                        if (!getServerJson.isNullOrBlank()) {
                            val jsonArray = JSONArray(getServerJson)
                            val serverSpinner = findViewById<Spinner>(R.id.server_id)
                            val position = serverSpinner.selectedItemPosition
                            // A position of -1 (no selection or hidden spinner) passes this check,
                            // so getJSONObject throws and the catch below reports the error.
                            if (position < jsonArray.length()) {
                                val selectedServer = jsonArray.getJSONObject(position)
                                val serverId = selectedServer.getInt("server_id")
                                // Saved before connecting so that checkVpnConnectionSuccess can
                                // show the name and getServer can reselect it on a later launch.
                                sharedPref.edit().putString("last_server", selectedServer.getString("text")).apply()
                                if (serverId != 0) {
                                    // Consent may have been revoked since onCreate. The consent
                                    // dialog is then shown again and this attempt ends, so the
                                    // user has to toggle again after accepting.
                                    val vpnIntent = VpnService.prepare(this)
                                    if (vpnIntent != null) {
                                        startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
                                        Toast.makeText(this, "ต้องการยอมรับสิทธิ VPN", Toast.LENGTH_SHORT).show()
                                        switchConnect.isChecked = false
                                        return@setOnCheckedChangeListener
                                    }
                                    // Disabled while the tunnel starts. The entry's raw "data"
                                    // string goes to startV2ray unchanged as the V2Ray config.
                                    switchConnect.isEnabled = false
                                    val data = selectedServer.getString("data")
                                    startV2ray(data)
                                } else {
                                    Toast.makeText(this, "กรุณาเลือก Server", Toast.LENGTH_SHORT).show()
                                    switchConnect.isChecked = false
                                }
                            } else {
                                Toast.makeText(this,"Server ที่เลือกไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                                switchConnect.isChecked = false
                            }
                        } else {
                            Toast.makeText(this, "ไม่พบข้อมูล Server", Toast.LENGTH_SHORT).show()
                            switchConnect.isChecked = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "เกิดข้อผิดพลาดในการอ่าน Server", Toast.LENGTH_SHORT).show()
                        switchConnect.isChecked = false
                    }
                } else {
                    // Reached on a user uncheck and on every programmatic uncheck made with
                    // userChangingSwitch true, including the listener's own resets above.
                    stopV2ray()
                    cancle_pro()
                }
            }
        }

        // Matches the switch to a tunnel that may already be running. updateSwitchState suppresses
        // the listener, so this starts or stops nothing.
        val initialState = V2rayController.getConnectionState()
        updateSwitchState(initialState)
        // Checked means CONNECTED or CONNECTING. Only then is the public IP fetched again for
        // display.
        if (switchConnect.isChecked) {
            checkVpnConnectionSuccess()
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /**
     * Starts the tunnel with the given config, shows the progress bar and runs the IP check on an
     * IO coroutine in a standalone scope that is not bound to this activity's lifecycle.
     */
    private fun startV2ray(config:String) {
        V2rayController.startV2ray(
            this,
            "EasyVPN",
            config,
            null
        )
        val progressBar = findViewById<ProgressBar>(R.id.load)
        val serverNameTextView = findViewById<TextView>(R.id.server_name)
        val ipTextView = findViewById<TextView>(R.id.ip)
        progressBar.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            checkVpnConnectionLoop(progressBar, serverNameTextView, ipTextView, this@MainActivity)
        }
    }

    fun stopV2ray() {
        V2rayController.stopV2ray(this)
    }

    /**
     * The catch absorbs the IllegalArgumentException that unregisterReceiver throws for a receiver
     * that is not registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(v2rayReceiver)
        } catch (e: Exception) {
            Log.w("V2RAY", "Receiver already unregistered or not registered: ${e.message}")
        }
    }

    /**
     * Resets the connection UI after an uncheck or a non-connected state: hides progress and puts
     * "..." back in the IP and server fields.
     */
    private fun cancle_pro() {
        findViewById<ProgressBar>(R.id.load).visibility = View.GONE
        findViewById<TextView>(R.id.ip).text = "..."
        findViewById<TextView>(R.id.server_name).text = "..."
    }
    /**
     * Used at launch when the switch shows a live tunnel. It reads the public IP with URL.readText
     * and default timeouts, then shows it with the saved last_server name. On any failure it
     * clears last_server and, unless the controller reports DISCONNECTED, shows a non-cancelable
     * dialog whose OK stops the tunnel.
     */
    private fun checkVpnConnectionSuccess() {
        val ipTextView = findViewById<TextView>(R.id.ip)
        val progressBar = findViewById<ProgressBar>(R.id.load)
        val serverNameTextView = findViewById<TextView>(R.id.server_name)
        progressBar.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ip = URL("https://api.ipify.org").readText()
                val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    ipTextView.text = ip
                    serverNameTextView.text = sharedPref.getString("last_server","")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                    sharedPref.edit()
                        .putString("last_server", "")
                        .apply()
                    val state = V2rayController.getConnectionState()
                    if (state != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
                        android.app.AlertDialog.Builder(this@MainActivity)
                            .setTitle("เชื่อมต่อ VPN ไม่สำเร็จ")
                            .setMessage("กรุณาลอง server อื่นๆ")
                            .setPositiveButton("OK") { _, _ ->
                                stopV2ray()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * CONNECTED and CONNECTING check the switch; DISCONNECTED and every other state uncheck it and
     * reset the fields. Each change is wrapped so that the synchronously fired listener does
     * nothing.
     */
    private fun updateSwitchState(state: V2rayConstants.CONNECTION_STATES) {
        val ipTextView = findViewById<TextView>(R.id.ip)
        when(state) {
            V2rayConstants.CONNECTION_STATES.CONNECTED -> {
                userChangingSwitch = false
                switchConnect.isChecked = true
                userChangingSwitch = true
            }
            V2rayConstants.CONNECTION_STATES.CONNECTING -> {
                userChangingSwitch = false
                switchConnect.isChecked = true
                userChangingSwitch = true
            }
            V2rayConstants.CONNECTION_STATES.DISCONNECTED -> {
                userChangingSwitch = false
                switchConnect.isChecked = false
                userChangingSwitch = true
                ipTextView.text = "..."
                cancle_pro()
            }
            else -> {
                userChangingSwitch = false
                switchConnect.isChecked = false
                userChangingSwitch = true
                ipTextView.text = "..."
                cancle_pro()
            }
        }
    }


    /**
     * Shared by both consent requests and matched in onActivityResult.
     */
    private val VPN_REQUEST_CODE = 100
    private var serviceIntent: Intent? = null

    /**
     * Any other outcome, including a declined consent dialog or an unrelated request code,
     * unchecks the switch without triggering the listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            Toast.makeText(this, "อย่าลืมเปิดการแจ้งเตือนด้วยนะ", Toast.LENGTH_SHORT).show()
        } else {
            userChangingSwitch = false
            switchConnect.isChecked = false
            userChangingSwitch = true
        }
    }

    /**
     * Fetches the account record for deviceId, which must be a JSON object with a get_server array
     * and optional status and end_ts (epoch seconds). An empty or missing status is shown with
     * "--" as expiry and stored as 0; any other value is stored as 1. Preferences are written only
     * after the record parsed, because getJSONArray throws on a missing get_server before anything
     * is stored.
     */
    private fun checkId(deviceId: String, statusTextView: TextView, endDateTextView: TextView) {

        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("${getBaseUrl()}/easy_vpn.php?id=$deviceId")
                val connection = url.openConnection() as HttpURLConnection
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)

                val status = json.optString("status", "")
                val endTs = json.optLong("end_ts", 0)
                val getServer = json.getJSONArray("get_server")

                withContext(Dispatchers.Main) {
                    statusTextView.text = if (status.isEmpty()) "รอ เปิดมือถือ" else "เปิดมือถือแล้ว"

                    // end_ts is in seconds and Date takes milliseconds. For example, 86400 becomes
                    // 86400000. The format uses the device's default time zone.
                    endDateTextView.text = if (status.isEmpty()) "--" else {
                        val sdf = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm")
                        sdf.format(java.util.Date(endTs * 1000))
                    }
                }

                with(sharedPref.edit()) {
                    putString("get_server", getServer.toString())
                    putLong("date_end", endTs)
                    putInt("status", if (status.isEmpty()) 0 else 1)
                    apply()
                }
            } catch (e: Exception) {
                // On failure the previously cached values stay in place. The cast requires the
                // expiry view's parent to be a LinearLayout.
                withContext(Dispatchers.Main) {
                    Toast.makeText(statusTextView.context, "ERROR:" + e.message, Toast.LENGTH_SHORT).show()
                    (endDateTextView.parent as LinearLayout).visibility = View.GONE
                }
            }
        }
    }
    /**
     * Replaces each settings.vnext[].address in a V2Ray JSON config with the data field of the
     * first DNS-over-HTTPS answer and returns the edited config as text. Outbounds without
     * settings.vnext are left as they are, and a config without "outbounds" throws to the caller.
     * Each lookup runs on IO with a per-address toast on Main, and a failed lookup keeps the
     * original address.
     */
    suspend fun resolveDomains(configStr: String, context: Context): String =
        JSONObject(configStr).apply {
            getJSONArray("outbounds").let { outbounds ->
                for (i in 0 until outbounds.length()) {
                    outbounds.getJSONObject(i).let { outbound ->
                        if (outbound.has("settings") &&
                            outbound.getJSONObject("settings").has("vnext")) {
                            outbound.getJSONObject("settings").getJSONArray("vnext").let { vnext ->
                                for (j in 0 until vnext.length()) {
                                    vnext.getJSONObject(j).let { server ->
                                        val address = server.getString("address")
                                        try {
                                            val ip = withContext(Dispatchers.IO) {
                                                URL("https://one.one.one.one/dns-query?name=$address")
                                                    .openConnection()
                                                    .apply {
                                                        // Requests the JSON answer format so that the
                                                        // response parses with JSONObject. Only the connect
                                                        // timeout is set; reading uses the default.
                                                        setRequestProperty("accept", "application/dns-json")
                                                        connectTimeout = 5000
                                                    }
                                                    .inputStream
                                                    .bufferedReader()
                                                    .readText()
                                                    .let { response ->
                                                        JSONObject(response).getJSONArray("Answer")
                                                            .getJSONObject(0)
                                                            .getString("data")
                                                    }
                                            }
                                            server.put("address", ip)
                                            withContext(Dispatchers.Main) {
                                                Toast.makeText(context, "แปลงเสร็จแล้ว: $address ➜ $ip", Toast.LENGTH_SHORT).show()
                                            }
                                        } catch (e: Exception) {
                                            withContext(Dispatchers.Main) {
                                                Toast.makeText(context, "แปลง $address ไม่สำเร็จ ใช้ address เดิม", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.toString()
    /**
     * Fetches the server list straight into the spinner without caching it, then reselects the
     * saved last_server. On failure the spinner is hidden with no adapter, so its
     * selectedItemPosition is -1 when the switch listener reads it.
     */
    private fun getServer(serverSpinner: Spinner) {
        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("${getBaseUrl()}/easy_vpn.php?get_server")
                val connection = url.openConnection() as HttpURLConnection
                val serverJson = connection.inputStream.bufferedReader().use { it.readText() }
                val serverArray = JSONArray(serverJson)
                val spinnerList = mutableListOf<String>()
                for (i in 0 until serverArray.length()) {
                    spinnerList.add(serverArray.getJSONObject(i).getString("text"))
                }
                withContext(Dispatchers.Main) {
                    val adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, spinnerList).apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    serverSpinner.adapter = adapter

                    // Labels are matched by exact text, so a renamed server gives -1 from indexOf
                    // and the first item stays selected.
                    sharedPref.getString("last_server","")?.let {
                        try {
                            val position = spinnerList.indexOf(it)
                            if (position != -1) {
                                serverSpinner.setSelection(position)
                            }
                        } catch (_: Exception) {}
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Unable to get server", Toast.LENGTH_LONG).show()
                    serverSpinner.visibility = View.GONE
                }
            }
        }
    }
}
