package com.app.noodtayoapp

import androidx.media3.common.C
import com.app.noodtayoapp.data.ChannelRepository
import com.app.noodtayoapp.data.ChannelViewModel
import java.time.LocalDate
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
        val (a, c) = ChannelRepository.fetchChannels().getOrThrow().also { assertEquals(2, it.size) }
        assertEquals(listOf("0", "General", "u1"), listOf(a.id, a.category, a.streamUrl))
        assertEquals(listOf("c", "Kids", "s"), listOf(c.id, c.category, c.streamUrl))
        assertNull(c.logoLocal)
        assertNull(c.dateAdded)
    }

    @Test
    fun drmKeysPlayThroughClearKeyAndPassThroughByItsType() = runBlocking {
        val channels = ChannelRepository.fetchChannels().getOrThrow()
        val keys = channels.first { it.id == "sport2" }
        assertEquals(setOf("keys", "type"), (keys.drm as Map<*, *>).keys)
        val viewModel = ChannelViewModel(RuntimeEnvironment.getApplication())
        viewModel.openInlinePlayer(channels, channels.indexOf(keys))
        val clearKey = viewModel.player.value!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.CLEARKEY_UUID, clearKey.scheme)
        viewModel.openInlinePlayer(channels, channels.indexOfFirst { it.id == "sport3" })
        val passThrough = viewModel.player.value!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, passThrough.scheme)
        assertEquals("http://127.0.0.1:${server.port}/license", passThrough.licenseUri.toString())
        viewModel.closeInlinePlayer()
    }

    @Test
    fun newUpToSevenDaysAndNeverForAMalformedDate() {
        val today = LocalDate.now()
        assertTrue(ChannelRepository.isNew(today.minusDays(7).toString()))
        assertFalse(ChannelRepository.isNew(today.minusDays(8).toString()))
        assertFalse(ChannelRepository.isNew("15/12/2026"))
        assertFalse(ChannelRepository.isNew(null))
    }
}
