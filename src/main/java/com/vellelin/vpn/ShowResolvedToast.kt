package com.vellelin.vpn

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast pairing the original host with its result; a null ip is printed as "null".
 */
internal suspend fun showResolvedToast(
    context: Context,
    original: String,
    ip: String?
) {
    Toast.makeText(context, "Resolved $original -> $ip", Toast.LENGTH_SHORT).show()
}
