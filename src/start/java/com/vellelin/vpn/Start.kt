/*
 * Runs the app under Robolectric for the start command and for the tests. launch stores a device
 * id as ANDROID_ID and opens MainActivity from the launcher intent. It then pumps the main looper
 * through waitUntil until both network-backed parts of the screen settle. describe turns the
 * visible view tree into one line per view.
 */
package com.vellelin.vpn

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.vellelin.vpn.stubs.ServiceStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in Robolectric, its host here, with the service stand-in, and prints
 * what the screen shows. Run by the README's start command; the tests start the app through
 * [launch] too.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // This must run before launch, because the account check and the server list go out during
        // setup and would otherwise show the service-down errors.
        ServiceStub.start()
        println(describe(launch("5a1e0c3b9d7f2e41").findViewById(R.id.main)))
    }
}

/** Runs the main looper's posted work until [done], while the app's IO work finishes. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The deadline is checked only after done() fails, so a condition met on the last poll
        // still passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Opens MainActivity as the launcher does, on a device whose ANDROID_ID is [deviceId], and waits
 * until the account check and the server list have answered.
 */
fun launch(deviceId: String): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val status = activity.findViewById<TextView>(R.id.status)
    val endDateRow = activity.findViewById<View>(R.id.end_date).parent as View
    val spinner = activity.findViewById<Spinner>(R.id.server_id)
    // Both halves also end on failure, because the end-date row and the spinner are hidden when
    // their calls fail.
    waitUntil {
        (status.text != "..." || endDateRow.visibility == View.GONE) &&
            (spinner.adapter != null || spinner.visibility == View.GONE)
    }
    return activity
}

/**
 * Switch is tested before TextView because Switch is a TextView subclass and would otherwise lose
 * its on or off state. A hidden group hides its whole subtree, since the ViewGroup case is never
 * reached for it.
 */
private fun describe(view: View): String = when {
    view.visibility != View.VISIBLE -> ""
    view is Switch -> "${name(view)}: ${view.text} ${if (view.isChecked) "on" else "off"}\n"
    view is TextView -> "${name(view)}: ${view.text}\n"
    view is Spinner -> "${name(view)}: " + (0 until view.count).joinToString(" | ") {
        (if (it == view.selectedItemPosition) "[*] " else "") + view.adapter.getItem(it)
    } + "\n"
    view is ViewGroup -> (0 until view.childCount).joinToString("") { describe(view.getChildAt(it)) }
    else -> ""
}

/**
 * getResourceEntryName throws for a view without an id, so every visible view that gets printed
 * needs one.
 */
private fun name(view: View) = view.resources.getResourceEntryName(view.id)
