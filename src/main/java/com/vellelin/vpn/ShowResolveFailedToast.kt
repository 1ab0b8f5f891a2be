package com.vellelin.vpn

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast naming the unresolved host; it needs a thread with a Looper, such as Main.
 */
internal suspend fun showResolveFailedToast(context: Context, raw: String) {
    Toast.makeText(context, "Failed to resolve $raw", Toast.LENGTH_SHORT)
        .show()
}
