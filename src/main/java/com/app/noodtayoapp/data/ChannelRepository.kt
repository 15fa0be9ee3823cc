/*
 * Downloads a JSON array of channel entries with an HTTP GET on the IO dispatcher and turns each
 * usable entry into a Channel. The carousel fetch reuses the same path and only swaps the address.
 * Any network or parsing exception is caught and returned as a failed Result instead of being
 * thrown. Optional headers and drm nodes become plain maps, with parseDrm choosing between a
 * key-list shape and a copy of the fields as strings. isNew is a standalone check on a dateAdded
 * string.
 */
package com.app.noodtayoapp.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches and parses channel list from a remote JSON file.
 */
object ChannelRepository {

    private const val GITHUB_JSON_URL =
        "https://repo.example/tv/channels.json"
    private const val CAROUSEL_JSON_URL =
        "https://repo.example/tv/carousel.json"

    /** Featured channels: carousel.json beside channels.json, in the same entry format. */
    suspend fun fetchCarousel(): Result<List<Channel>> =
        fetchChannels(System.getProperty("noodtayo.carousel.url", CAROUSEL_JSON_URL))

    // The address setting (a JVM system property) points the fetch at another host, e.g. stubs/.
    suspend fun fetchChannels(
        address: String = System.getProperty("noodtayo.channels.url", GITHUB_JSON_URL)
    ): Result<List<Channel>> = withContext(Dispatchers.IO) {
        // runCatching wraps the whole fetch, so a bad URL, a timeout, an error status whose
        // inputStream throws, or malformed JSON becomes Result.failure.
        runCatching {
            val url = URL(address)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Cache-Control", "no-cache")
            }
            // The finally block disconnects even when reading throws, and the body is fully read
            // before that.
            val text = try { connection.inputStream.bufferedReader().use { it.readText() } }
                finally { connection.disconnect() }
            parseChannels(JSONArray(text))
        }
    }

    private fun parseChannels(array: JSONArray): List<Channel> {
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Entries with neither streamUrl nor url are skipped silently; when both exist,
                // streamUrl wins.
                if (!obj.has("streamUrl") && !obj.has("url")) continue

                val headers = if (obj.has("headers")) {
                    val headersObj = obj.getJSONObject("headers")
                    buildMap<String, String> {
                        headersObj.keys().forEach { k -> put(k, headersObj.getString(k)) }
                    }
                } else null

                val drm = if (obj.has("drm")) {
                    val drmObj = obj.getJSONObject("drm")
                    parseDrm(drmObj)
                } else null

                // Name is required: getString throws on a missing name, which fails the entire
                // fetch rather than skipping one entry. A missing id falls back to the array
                // index, so the third entry gets "2".
                add(Channel(
                    id = obj.optString("id", i.toString()),
                    name = obj.getString("name"),
                    logo = obj.optString("logo", ""),
                    logoLocal = obj.optString("logoLocal").takeIf { it.isNotEmpty() },
                    streamUrl = if (obj.has("streamUrl")) obj.getString("streamUrl") else obj.getString("url"),
                    category = obj.optString("category", "General"),
                    headers = headers,
                    drm = drm,
                    dateAdded = obj.optString("dateAdded").takeIf { it.isNotEmpty() }
                ))
            }
        }
    }

    /**
     * Parses the drm node into a Map:
     *   – Keys mode → { "keys": [{ "k": "...", "kid": "..." }], "type": "temporary" }
     *   – otherwise every field is copied as a string value
     */
    private fun parseDrm(obj: JSONObject): Map<String, Any?> = buildMap {
        // A keys array takes precedence over any other fields, and type defaults to "temporary"
        // when absent.
        when {
            // Keys mode: { "type": "temporary", "keys": [...] }
            obj.has("keys") -> {
                val keysArr = obj.getJSONArray("keys")
                val keyList = buildList<Map<String, String>> {
                    for (j in 0 until keysArr.length()) {
                        val k = keysArr.getJSONObject(j)
                        add(mapOf("k" to k.getString("k"), "kid" to k.getString("kid")))
                    }
                }
                put("keys", keyList)
                put("type", obj.optString("type", "temporary"))
            }
            else -> {
                // Pass through whatever keys exist
                obj.keys().forEach { k ->
                    put(k, obj.getString(k))
                }
            }
        }
    }

    /**
     * Returns true when dateAdded is an ISO date at most 7 days before today, so 7 days ago gives
     * true and 8 gives false. A future date also counts because the difference is negative. Null
     * or unparseable text gives false.
     */
    fun isNew(dateAdded: String?): Boolean {
        if (dateAdded == null) return false
        return runCatching {
            val added = LocalDate.parse(dateAdded, DateTimeFormatter.ISO_DATE)
            val today = LocalDate.now()
            ChronoUnit.DAYS.between(added, today) <= 7
        }.getOrDefault(false)
    }
}
