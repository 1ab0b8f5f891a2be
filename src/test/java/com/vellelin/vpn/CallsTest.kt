/*
 * Calls MainActivity's helpers and the top-level functions directly, with ServiceStub answering
 * the network. The calls cover domain resolution inside a V2ray config, the account check and its
 * cached fallback, the server-list loader and its cache, host resolution with its toasts, and the
 * Api26Impl wrappers. Every test starts ServiceStub first. The tests read the same preferences
 * file the app writes. Results reach the views through the main looper, so the tests poll with
 * waitUntil rather than block.
 */
package com.vellelin.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Spinner
import android.widget.TextView
import com.vellelin.vpn.stubs.ServiceStub
import dev.dev7.lib.v2ray.services.V2rayProxyService
import dev.dev7.lib.v2ray.services.V2rayVPNService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.UnknownHostException
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the app writes, so the values read here are what the code under
     * test stored.
     */
    private val prefs = app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before
    fun serviceUp() = ServiceStub.start()

    @Test
    fun resolveDomainsRewritesResolvedVnextAddressesOnly() {
        val activity = launch("resolve-device")
        val config = """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[
            {"address":"sg1.service.example"},{"address":"nowhere.invalid"}]}},
            {"protocol":"freedom","settings":{"domainStrategy":"AsIs"}}]}"""
        // Dispatchers.Main work runs here only when waitUntil idles the main looper, so the
        // Deferred is polled. Blocking on await would stall the looper that has to run it.
        val result = CoroutineScope(Dispatchers.Main).async { activity.resolveDomains(config, activity) }
        waitUntil { result.isCompleted }
        val outbounds = JSONObject(result.getCompleted()).getJSONArray("outbounds")
        val vnext = outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext")
        assertEquals("127.0.0.1", vnext.getJSONObject(0).getString("address"))
        assertEquals("nowhere.invalid", vnext.getJSONObject(1).getString("address"))
        // This compares JSON text, so the untouched outbound must keep its keys and values exactly
        // as parsed.
        assertEquals(JSONObject(config).getJSONArray("outbounds").getJSONObject(1).toString(),
            outbounds.getJSONObject(1).toString())
        assertTrue(ShadowToast.showedToast("แปลงเสร็จแล้ว: sg1.service.example ➜ 127.0.0.1"))
        assertTrue(ShadowToast.showedToast("แปลง nowhere.invalid ไม่สำเร็จ ใช้ address เดิม"))
    }

    /**
     * Two fresh, unattached TextViews receive the results, the first the status and the second the
     * end date. The wait ends when the status gets any text.
     */
    private fun checkId(deviceId: String): Pair<TextView, TextView> {
        val views = TextView(app) to TextView(app)
        checkIdTask(deviceId, prefs, views.first, views.second)
        waitUntil { views.first.text.isNotEmpty() }
        return views
    }

    @Test
    fun checkIdTaskShowsAndCachesTheAccount() {
        // UTC fixes the formatting. 1893493800 seconds is 2030-01-01 00:00 UTC (1893456000) plus
        // 37800 seconds, which gives 01/01/2030 10:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        ServiceStub.activate("task-device", 1893493800)
        val (status, endDate) = checkId("task-device")
        assertEquals("Ready", status.text.toString())
        assertEquals("01/01/2030 10:30", endDate.text.toString())
        // The account is cached as status 1 and date_end in seconds, exactly as ServiceStub
        // answered.
        assertEquals(1, prefs.getInt("status", -1))
        assertEquals(1893493800, prefs.getLong("date_end", 0))

        // An unknown device gets status 0 and date_end 0. These show as the expired text and the
        // no-date text.
        val (expired, noDate) = checkId("unknown-device")
        assertEquals("หมดอายุ", expired.text.toString())
        assertEquals("ยังไม่กำหนด", noDate.text.toString())
    }

    @Test
    fun checkIdTaskShowsCachedAccountWhenServiceIsDown() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The service is down, so the task falls back to these cached values. The cached date then
        // shows without its time, unlike the live answer.
        prefs.edit().putInt("status", 1).putLong("date_end", 1893493800).commit()
        ServiceStub.stop()
        val (status, endDate) = checkId("task-device")
        assertEquals("Ready", status.text.toString())
        assertEquals("01/01/2030", endDate.text.toString())
    }

    @Test
    fun loadServerListCachesTheListAndFallsBackToTheCache() {
        val activity = launch("load-device")
        val spinner = Spinner(activity)
        // The adapter may be set only by work posted to the main looper, so waitUntil follows the
        // call.
        runBlocking { activity.loadServerList(prefs, spinner) }
        waitUntil { spinner.adapter != null }
        // The three entries are the placeholder first and then the listed servers, which puts
        // Japan 1 at position 2.
        assertEquals(3, spinner.count)
        assertEquals("Japan 1", spinner.adapter.getItem(2))
        // The raw response text is cached unchanged under get_server.
        assertEquals(java.io.File("stubs/servers.json").readText(), prefs.getString("get_server", null))

        ServiceStub.stop()
        prefs.edit().putString("get_server", """[{"server_id":7,"text":"Cached"}]""").commit()
        runBlocking { activity.loadServerList(prefs, spinner) }
        // The adapter from the first load is still set, so this waits on the count instead.
        waitUntil { spinner.count == 1 }
        assertEquals("Cached", spinner.adapter.getItem(0))

        ServiceStub.start()
        // The service is reachable but answers HTML. The loader must fall back to the cache and
        // must not overwrite it with the HTML.
        ServiceStub.serverList = java.io.File.createTempFile("busy", ".html").apply { writeText("<html>Busy</html>") }
        // Cleared so that the wait below can only end on a newly set adapter.
        spinner.adapter = null
        try {
            runBlocking { activity.loadServerList(prefs, spinner) }
        } finally {
            // This restores the list even if the load throws, so that later tests get the normal
            // server list.
            ServiceStub.serverList = java.io.File("stubs/servers.json")
        }
        waitUntil { spinner.adapter != null }
        assertEquals("Cached", spinner.adapter.getItem(0))
        assertEquals("""[{"server_id":7,"text":"Cached"}]""", prefs.getString("get_server", null))
    }

    @Test
    fun resolveHostAddressAndItsToasts() = runBlocking {
        // The first name resolves to loopback. The .invalid name is reserved and never resolves,
        // which surfaces as UnknownHostException.
        assertEquals("127.0.0.1", resolveHostAddress("sg1.service.example"))
        assertTrue(runCatching { resolveHostAddress("nowhere.invalid") }.exceptionOrNull() is UnknownHostException)
        showResolvedToast(app, "sg1.service.example", "127.0.0.1")
        assertTrue(ShadowToast.showedToast("Resolved sg1.service.example -> 127.0.0.1"))
        showResolveFailedToast(app, "nowhere.invalid")
        assertTrue(ShadowToast.showedToast("Failed to resolve nowhere.invalid"))
    }

    @Test
    fun api26ImplMakesChannelsAndRegistersReceivers() {
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT, and it is stored as given.
        val channel = Api26Impl.newNotificationChannel("vpn", "VPN", 3)!!
        assertEquals("vpn", channel.id)
        assertEquals(3, channel.importance)

        var received = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { received++ }
        }
        val filter = IntentFilter("API26_TEST")
        val activity = launch("api26-device")
        // The same receiver is registered under three contexts, so one broadcast must reach it
        // three times.
        Api26Impl.registerReceiver(activity, receiver, filter, Context.RECEIVER_EXPORTED)
        Api26Impl.registerReceiver(
            Robolectric.setupService(V2rayProxyService::class.java), receiver, filter, Context.RECEIVER_EXPORTED)
        Api26Impl.registerReceiver(
            Robolectric.setupService(V2rayVPNService::class.java), receiver, filter, Context.RECEIVER_EXPORTED)
        app.sendBroadcast(Intent("API26_TEST"))
        waitUntil { received == 3 }
    }
}
