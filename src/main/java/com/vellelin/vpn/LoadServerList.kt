/*
 * Fetches the server catalogue as a JSON array and caches the raw body under the "get_server"
 * preference, but only when the body parses. It then fills the spinner with each cached entry's
 * "text" label, so the spinner shows the last list that parsed. The network call, cache write and
 * cache read run in the calling coroutine, and adapter work is posted to a separate
 * Main-dispatcher coroutine. If anything in the main path throws, the catch block repeats the
 * cache-to-spinner step without installing the selection listener.
 */
package com.vellelin.vpn

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun MainActivity.loadServerList(
    prefs: SharedPreferences,
    serverSpinner: Spinner
) {
    try {
        val url = URL("${getBaseUrl()}/easy_vpn_api.php?get_server")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
        }
        // A non-200 status gives null. That skips the cache write below and leaves the previously
        // cached list in use.
        val responseText = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else null
        conn.disconnect()

        // Save to SharedPreferences only a body that parses, so a bad one keeps the cached list
        if (!responseText.isNullOrEmpty() && runCatching { JSONArray(responseText) }.isSuccess) {
            prefs.edit().putString("get_server", responseText).apply()
        }

        // Try to load cached value
        val savedSettingsText =
            prefs.getString("get_server", "[]") ?: "[]"
        // With nothing ever cached, the "[]" default gives an empty spinner rather than an error.
        val jsonArray = JSONArray(savedSettingsText)

        val serverNames = mutableListOf<String>()
        val serverIds = mutableListOf<Int>()

        // Names and ids are appended in the same order, so spinner position N maps to
        // serverIds[N]. Missing keys become 0 and an empty string through optInt and optString. An
        // element that is not an object makes getJSONObject throw, which moves control to the
        // catch block.
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val id = obj.optInt("server_id")
            val text = obj.optString("text")
            serverNames.add(text)
            serverIds.add(id)
        }

        // Views may only be touched on the UI thread, hence the Main dispatcher. This scope is not
        // bound to the activity, and the function returns without waiting for the launch to
        // finish.
        CoroutineScope(Dispatchers.Main).launch {
            val adapter = ArrayAdapter(
                this@loadServerList,
                android.R.layout.simple_spinner_item,
                serverNames
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            serverSpinner.adapter = adapter

            // Look up the server id of the selected entry
            serverSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    val selectedId = serverIds[pos]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // no action
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any error above rebuilds from the cache; unparsable cached JSON throws again here and
        // leaves this function.
        val savedSettingsText = prefs.getString("get_server", "[]") ?: "[]"
        val jsonArray = JSONArray(savedSettingsText)

        val serverNames = mutableListOf<String>()
        val serverIds = mutableListOf<Int>()

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val text = obj.optString("text")
            serverNames.add(text)
            serverIds.add(obj.optInt("server_id"))
        }

        // Unlike the main path, this fallback installs no item-selected listener.
        CoroutineScope(Dispatchers.Main).launch {
            val adapter = ArrayAdapter(
                this@loadServerList,
                android.R.layout.simple_spinner_item,
                serverNames
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            serverSpinner.adapter = adapter
        }
    }
}
