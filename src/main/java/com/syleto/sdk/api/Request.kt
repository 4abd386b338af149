package com.syleto.sdk.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Request {
    // The stats server's address, which the app sets.
    var url = ""

    // Sends one record as JSON; the map is read before this returns, as the caller clears it.
    fun statSend(name: String, type: String, map: Map<String, Int>) {
        val body = JSONObject(map).put("network", name).put("type", type).toString()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                Log.d("Stats", "Sent $body: " + connection.responseCode)
                connection.disconnect()
            } catch (e: Exception) {
                Log.e("Stats", "Failed to send $body", e)
            }
        }
    }
}
