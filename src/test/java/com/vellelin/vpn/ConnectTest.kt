/*
 * Drives the connect switch from end to end with V2rayController and ServiceStub. The tests cover
 * connecting and disconnecting, each reason the app refuses to connect, and a config the core
 * rejects. They also cover state changes made outside the switch and what launch does when a
 * tunnel is already up. setUp stops V2ray because V2rayController keeps its state in a single
 * object that would otherwise carry over between tests. ShadowVpnService.setPrepareResult decides
 * whether VpnService.prepare asks for consent, and null means consent is already given.
 */
package com.vellelin.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vellelin.vpn.stubs.ServiceStub
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        ServiceStub.start()
        V2rayController.stopV2ray(app)
    }

    /** A device whose subscription runs for another day, with VPN consent given. */
    private fun launchActive(deviceId: String): MainActivity {
        // This is one day past now, in seconds, so the account stays valid whatever the clock
        // reads.
        ServiceStub.activate(deviceId, System.currentTimeMillis() / 1000 + 86400)
        val activity = launch(deviceId)
        // launch waits only for the screen, and the cached status may be written later, so the
        // wait comes before any click.
        waitUntil { prefs.getInt("status", 0) == 1 }
        ShadowVpnService.setPrepareResult(null)
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun connectDisconnectAndReconnect() {
        val activity = launchActive("connect-device")
        // Position 0 is the placeholder entry and position 1 is Singapore 1.
        activity.findViewById<Spinner>(R.id.server_id).setSelection(1)
        val switch = activity.switchConnect
        // The loop runs twice to show that a disconnect leaves everything ready for a new connect.
        repeat(2) {
            switch.performClick()
            // The load indicator shows at once, and the switch stays disabled until the attempt
            // ends.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.load).visibility)
            waitUntil { switch.isEnabled }
            assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())
            assertEquals("Singapore 1", prefs.getString("last_server", null))
            assertEquals("Singapore 1", activity.text(R.id.server_name))
            // The IP line shows the address ServiceStub sees for the caller, followed by a check
            // mark after a fresh connect.
            assertEquals("127.0.0.1 ✅", activity.text(R.id.ip))
            assertTrue(switch.isChecked)

            switch.performClick()
            waitUntil { activity.findViewById<View>(R.id.load).visibility == View.GONE }
            assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
            // Disconnecting puts the server name and IP lines back to the placeholder.
            assertEquals("...", activity.text(R.id.server_name))
            assertEquals("...", activity.text(R.id.ip))
        }
    }

    @Test
    fun eachRefusalLeavesV2rayStoppedAndTheSwitchOff() {
        val activity = launchActive("refused-device")
        val servers = prefs.getString("get_server", null)
        val switch = activity.switchConnect
        // Each pair breaks one precondition and names the expected toast. date_end 1000 seconds
        // lies in 1970 and is refused, while the reset value 0 passes the expiry check. An empty
        // list leaves the selected position with no stored entry. A non-null prepare result means
        // VPN consent is still needed.
        val refusals = listOf<Pair<() -> Any, String>>(
            { prefs.edit().putLong("date_end", 1000).commit() } to "หมดอายุ กรุณาเพิ่มวันใช้งาน",
            { prefs.edit().putInt("status", 0).commit() } to "สถานะบัญชี ไม่สามารถใช้งานได้",
            { prefs.edit().remove("get_server").commit() } to "ไม่พบข้อมูล Server",
            { prefs.edit().putString("get_server", "[]").commit() } to "Server ที่เลือกไม่ถูกต้อง",
            { activity.findViewById<Spinner>(R.id.server_id).setSelection(0) } to "กรุณาเลือก Server",
            { ShadowVpnService.setPrepareResult(android.content.Intent()) } to "ต้องการยอมรับสิทธิ VPN",
        )
        for ((refuse, toast) in refusals) {
            // Every precondition is restored before each case so that only one refusal applies:
            // active status, date_end 0, the list from launch, Singapore selected and consent
            // given.
            prefs.edit().putInt("status", 1).putLong("date_end", 0).putString("get_server", servers).commit()
            activity.findViewById<Spinner>(R.id.server_id).setSelection(1)
            ShadowVpnService.setPrepareResult(null)
            refuse()
            switch.performClick()
            assertTrue(toast, ShadowToast.showedToast(toast))
            assertFalse(toast, switch.isChecked)
            assertTrue(toast, switch.isEnabled)
            assertEquals(toast, CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        }

        // With notifications off, the connect click opens a dialog instead. Its negative button
        // declines, which turns the switch off and shows the notification toast.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        switch.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { !switch.isChecked }
        assertTrue(ShadowToast.showedToast("จำเป็นต้องเปิดการแจ้งเตือน!"))
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
    }

    @Test
    fun configThatV2rayRefusesStopsWithError() {
        val activity = launchActive("bad-config-device")
        // The only stored server has data that is not JSON. V2rayController therefore stays
        // DISCONNECTED, and the app must report error e:02 and turn the switch back off.
        prefs.edit().putString("get_server", """[{"server_id":5,"text":"Broken","data":"not a config"}]""").commit()
        activity.switchConnect.performClick()
        waitUntil { activity.switchConnect.isEnabled }
        assertTrue(ShadowToast.showedToast("เกิดความผิดพลาดในการเชื่อมต่อ e:02"))
        assertFalse(activity.switchConnect.isChecked)
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
    }

    @Test
    fun stateBroadcastMovesTheSwitchOnly() {
        val activity = launch("broadcast-device")
        // V2ray is started from outside the app. The state broadcast alone must turn the switch
        // on, with no toast and no load indicator.
        V2rayController.startV2ray(app, "other", "{}", null)
        waitUntil { activity.switchConnect.isChecked }
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())
        assertEquals(null, ShadowToast.getLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.load).visibility)

        V2rayController.stopV2ray(app)
        waitUntil { !activity.switchConnect.isChecked }
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
    }

    @Test
    fun launchWhileConnectedRefreshesOrStopsAndConsentAnswers() {
        prefs.edit().putInt("status", 1).putString("last_server", "Japan 1").commit()
        // V2ray is already connected before launch, with Japan 1 as last_server. launch shows the
        // IP without the check mark and shows the cached name.
        V2rayController.startV2ray(app, "EasyVPN", "{}", null)
        val activity = launch("connected-device")
        waitUntil { activity.text(R.id.ip) != "..." }
        assertEquals("127.0.0.1", activity.text(R.id.ip))
        assertEquals("Japan 1", activity.text(R.id.server_name))
        assertTrue(activity.switchConnect.isChecked)

        // The connected launch also asked for VPN consent. Answering OK gives a reminder toast,
        // while cancelling turns the switch off and leaves V2ray connected.
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertTrue(ShadowToast.showedToast("อย่าลืมเปิดการแจ้งเตือนด้วยนะ"))
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.switchConnect.isChecked)
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())

        // The service is down but status 1 is cached. launch then opens a dialog, and its positive
        // button stops V2ray.
        ServiceStub.stop()
        prefs.edit().putInt("status", 1).commit()
        launch("connected-device")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { V2rayController.getConnectionState() == CONNECTION_STATES.DISCONNECTED }

        // With status 0 cached, V2ray is already stopped by the time launch returns.
        V2rayController.startV2ray(app, "EasyVPN", "{}", null)
        prefs.edit().putInt("status", 0).commit()
        launch("connected-device")
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
    }
}
