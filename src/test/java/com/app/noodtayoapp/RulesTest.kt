/*
 * Tests data-layer rules without the UI: channel JSON defaults, DRM settings on the player's media
 * item, channel headers on stream requests, and the seven-day NEW window. The server rule sets the
 * addresses ChannelRepository reads. ChannelViewModel is built directly on the Robolectric
 * application.
 */
package com.app.noodtayoapp

import android.os.Looper
import androidx.media3.common.C
import com.app.noodtayoapp.data.Channel
import com.app.noodtayoapp.data.ChannelRepository
import com.app.noodtayoapp.data.ChannelViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val server = StubServer()

    @Test
    fun parserSkipsEntriesWithoutAUrlAndDefaultsMissingFields() = runBlocking {
        server.write(
            "channels.json",
            """[{"name":"A","url":"u1"},{"name":"B"},
               {"id":"c","name":"C","streamUrl":"s","url":"u","logoLocal":"","category":"Kids","dateAdded":""}]""",
        )
        // Entry B has no url and is dropped, so two channels remain, and destructuring takes A and
        // C.
        val (a, c) = ChannelRepository.fetchChannels().getOrThrow().also { assertEquals(2, it.size) }
        // A has no id or category and gets "0" and General; its url becomes the stream address.
        assertEquals(listOf("0", "General", "u1"), listOf(a.id, a.category, a.streamUrl))
        // When both are given, streamUrl wins over url.
        assertEquals(listOf("c", "Kids", "s"), listOf(c.id, c.category, c.streamUrl))
        // Empty strings come back as null.
        assertNull(c.logoLocal)
        assertNull(c.dateAdded)
    }

    @Test
    fun drmKeysPlayThroughClearKeyAndPassThroughByItsType() = runBlocking {
        // Reads the unchanged stub channels.json.
        val channels = ChannelRepository.fetchChannels().getOrThrow()
        val keys = channels.first { it.id == "sport2" }
        // sport2's drm is a map holding keys and a type, and the player configures it as ClearKey.
        assertEquals(setOf("keys", "type"), (keys.drm as Map<*, *>).keys)
        val viewModel = ChannelViewModel(RuntimeEnvironment.getApplication())
        viewModel.openInlinePlayer(channels, channels.indexOf(keys))
        val clearKey = viewModel.player.value!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.CLEARKEY_UUID, clearKey.scheme)
        // sport3 keeps its own scheme, Widevine, and the license address the server serves.
        viewModel.openInlinePlayer(channels, channels.indexOfFirst { it.id == "sport3" })
        val passThrough = viewModel.player.value!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, passThrough.scheme)
        assertEquals("http://127.0.0.1:${server.port}/license", passThrough.licenseUri.toString())
        viewModel.closeInlinePlayer()
    }

    @Test
    fun channelHeadersGoOnThePlayersRequests() {
        val referers = LinkedBlockingQueue<String>()
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records each request's Referer, or none, and answers 404. One request is enough for the
        // check.
        host.createContext("/") { exchange ->
            referers.add(exchange.requestHeaders.getFirst("Referer") ?: "none")
            exchange.sendResponseHeaders(404, -1)
        }
        host.start()
        val channel = Channel(
            id = "h", name = "H", logo = "", streamUrl = "http://127.0.0.1:${host.address.port}/live.m3u8",
            headers = mapOf("Referer" to "https://example.org/"),
        )
        val viewModel = ChannelViewModel(RuntimeEnvironment.getApplication())
        viewModel.openInlinePlayer(listOf(channel), 0)
        var referer: String? = null
        // Up to 100 rounds, each moving the main looper 50 ms and waiting 20 ms for a header. The
        // loop stops at the first one.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            referer = referers.poll(20, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        // Cleanup runs before the assertion, so a failure leaves neither the player nor the server
        // running.
        viewModel.closeInlinePlayer()
        host.stop(0)
        assertEquals("https://example.org/", referer)
    }

    @Test
    fun newUpToSevenDaysAndNeverForAMalformedDate() {
        val today = LocalDate.now()
        // A date exactly 7 days old is still new, and 8 days old is not. A date not in ISO form,
        // and null, are never new.
        assertTrue(ChannelRepository.isNew(today.minusDays(7).toString()))
        assertFalse(ChannelRepository.isNew(today.minusDays(8).toString()))
        assertFalse(ChannelRepository.isNew("15/12/2026"))
        assertFalse(ChannelRepository.isNew(null))
    }
}
