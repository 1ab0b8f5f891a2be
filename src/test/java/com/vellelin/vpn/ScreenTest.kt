package com.vellelin.vpn

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun startShowsTheDeviceId() {
        val activity = launch("start-device")
        assertEquals("ID : start-device", activity.findViewById<TextView>(R.id.device_id).text.toString())
    }
}
