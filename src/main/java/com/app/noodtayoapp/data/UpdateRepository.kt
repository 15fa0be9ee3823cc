/*
 * Downloads the version JSON over HTTP and parses it into an UpdateInfo. It uses the same
 * timeouts, no-cache header and Result wrapping as the notification fetch.
 */
package com.app.noodtayoapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object UpdateRepository {

    private const val VERSION_JSON_URL =
        "https://raw.example/app/main/version-phone.json"

    suspend fun fetchUpdate(): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // The noodtayo.update.url system property, when set, overrides the default address.
            val url = URL(System.getProperty("noodtayo.update.url", VERSION_JSON_URL))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Cache-Control", "no-cache")

            // Disconnects in finally so the connection is released even if reading fails; that
            // error then becomes a failed Result.
            val json = try { connection.inputStream.bufferedReader().use { it.readText() } }
                finally { connection.disconnect() }

            val obj = JSONObject(json)
            // All five keys are required, so one missing key or a non-integer version_code fails
            // the whole fetch instead of giving partial data.
            UpdateInfo(
                versionCode = obj.getInt("version_code"),
                versionName = obj.getString("version_name"),
                apkUrl = obj.getString("apk_url"),
                releaseNotes = obj.getString("release_notes"),
                websiteUrl = obj.getString("website_url")
            )
        }
    }
}
