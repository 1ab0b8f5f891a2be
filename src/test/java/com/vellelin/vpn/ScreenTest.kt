/*
 * Checks what MainActivity shows after launch while ServiceStub answers. The tests cover the
 * device id, active and inactive accounts and what they cache, the service-down path, the
 * spinner's order and preselection, the info dialog, and the renew and share links. Every test
 * starts ServiceStub first. launch waits for the screen, but the preferences may be written later,
 * so a test that reads them waits as well.
 */
package com.vellelin.vpn

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vellelin.vpn.stubs.ServiceStub
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before
    fun serviceUp() = ServiceStub.start()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheDeviceId() {
        val activity = launch("start-device")
        assertEquals("ID : start-device", activity.text(R.id.device_id))
    }

    @Test
    fun accountCheckShowsAndStoresActiveAndInactiveAccounts() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        ServiceStub.activate("active-device", 1893493800)
        val active = launch("active-device")
        // An active account shows its status text and an end date with time. 1893493800 seconds in
        // UTC gives 01/01/2030 10:30.
        assertEquals("เปิดมือถือแล้ว", active.text(R.id.status))
        assertEquals("01/01/2030 10:30", active.text(R.id.end_date))
        waitUntil { prefs.getInt("status", 0) == 1 }
        assertEquals(1893493800, prefs.getLong("date_end", 0))
        // The cached server list holds the same three entries that ServiceStub serves.
        assertEquals(3, JSONArray(prefs.getString("get_server", null)).length())

        val inactive = launch("inactive-device")
        assertEquals("รอ เปิดมือถือ", inactive.text(R.id.status))
        // An inactive account shows -- for the end date and caches status 0.
        assertEquals("--", inactive.text(R.id.end_date))
        waitUntil { prefs.getInt("status", -1) == 0 }
    }

    @Test
    fun serviceDownShowsErrorsAndHidesEndDateAndSpinner() {
        ServiceStub.stop()
        val activity = launch("offline-device")
        // With the service down, the end-date row and the spinner are hidden, and each failure
        // shows its own toast.
        assertEquals(View.GONE, (activity.findViewById<View>(R.id.end_date).parent as View).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.server_id).visibility)
        assertTrue(ShadowToast.showedToast("ERROR:Connection refused"))
        assertTrue(ShadowToast.showedToast("Unable to get server"))
    }

    @Test
    fun serverListKeepsOrderAndPreselectsLastServer() {
        // The spinner preselects the entry whose text equals last_server, so Japan 1 ends up at
        // position 2.
        prefs.edit().putString("last_server", "Japan 1").commit()
        val spinner = launch("list-device").findViewById<Spinner>(R.id.server_id)
        assertEquals(listOf("-- เลือก Server --", "Singapore 1", "Japan 1"),
            (0 until spinner.count).map { spinner.adapter.getItem(it) })
        assertEquals(2, spinner.selectedItemPosition)
    }

    @Test
    fun infoShowsSelectedServerAndNothingWithoutStoredEntry() {
        val activity = launch("info-device")
        // The info dialog reads the stored list, so the test waits until it exists.
        waitUntil { prefs.contains("get_server") }
        activity.findViewById<Spinner>(R.id.server_id).setSelection(1)
        activity.findViewById<ImageView>(R.id.info).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is the stored entry's description for the selected server, and the title is
        // its name.
        assertEquals("VMess + WebSocket + TLS, Singapore",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Singapore 1",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        dialog.dismiss()
        // Reset so that getLatestDialog can only return a dialog opened after this point.
        ShadowDialog.reset()
        // With an empty stored list, position 1 matches no entry and no dialog opens.
        prefs.edit().putString("get_server", "[]").commit()
        activity.findViewById<ImageView>(R.id.info).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun renewAndShareOpenTheirPages() {
        val activity = launch("renew-device")
        // The renew link carries the device id as its renew value. The share link has a bare share
        // parameter.
        for ((id, url) in listOf(R.id.renew to "https://www.service.example/easy_vpn.php?renew=renew-device",
                                 R.id.share_btn to "https://www.service.example/easy_vpn.php?share")) {
            activity.findViewById<View>(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
