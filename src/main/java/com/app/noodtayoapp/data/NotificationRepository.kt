/*
 * Downloads a small JSON notification over HTTP and parses it into a NotificationMessage. It also
 * stores, in private shared preferences, the number of the last notification marked as read. The
 * fetch and the stored number share no state. A caller can compare a fetched messageNumber with
 * getLastReadNumber and then call markAsRead.
 */
package com.app.noodtayoapp.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object NotificationRepository {

    private const val NOTIFICATION_JSON_URL =
        "https://raw.example/app/main/notification.json"

    private const val PREFS_NAME = "noodtayo_prefs"
    private const val KEY_LAST_READ = "last_read_notification"

    /** Fetches the latest notification from the remote JSON file. */
    suspend fun fetchNotification(): Result<NotificationMessage> = withContext(Dispatchers.IO) {
        runCatching {
            // A JVM system property, when set, replaces the built-in address; otherwise the
            // constant is used.
            val url = URL(System.getProperty("noodtayo.notification.url", NOTIFICATION_JSON_URL))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Cache-Control", "no-cache")

            // The finally block disconnects even when reading throws, such as on an error status
            // or after the 10 second timeout, and the exception still reaches runCatching.
            val json = try { connection.inputStream.bufferedReader().use { it.readText() } }
                finally { connection.disconnect() }

            // Malformed JSON, a missing key or a wrong type throws JSONException, which
            // runCatching turns into a failed Result instead of crashing the caller.
            val obj = JSONObject(json)
            NotificationMessage(
                messageNumber = obj.getInt("message_number"),
                title = obj.getString("title"),
                body = obj.getString("body")
            )
        }
    }

    /** Returns the last notification number the user has already seen. */
    fun getLastReadNumber(context: Context): Int {
        // Returns 0 until markAsRead has stored a number.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_READ, 0)
    }

    /** Marks a notification number as read. */
    fun markAsRead(context: Context, messageNumber: Int) {
        // apply() writes to disk asynchronously, but getLastReadNumber sees the new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_READ, messageNumber)
            .apply()
    }
}
