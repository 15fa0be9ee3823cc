/*
 * Drives the inline player against streams from the stub server. It covers offline retry and
 * close, landscape full screen, swipe gestures, the gear's track lists, picture-in-picture on
 * leaving, and closing on stop. play taps a channel's name and waits until the view model reports
 * it. swipe aims gestures inside the player by its assumed 16:9 height, measured from the gear.
 * Test decoders are registered only where track lists need them and are cleared after every test.
 */
package com.app.noodtayoapp

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible as COLOR_FORMAT_FLEXIBLE
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.app.noodtayoapp.ads.Ad
import com.app.noodtayoapp.ads.AdStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private fun play(name: String) {
        // The name can appear on several nodes, such as the carousel and the list, so the first
        // one is tapped.
        compose.onAllNodesWithText(name).onFirst().performClick()
        await { viewModel.inlineChannel.value?.name == name }
    }

    /** Swipes from a point of the player, given as fractions of its width and height. */
    private fun swipe(x: Float, fromY: Float, toY: Float) {
        val gear = compose.onNodeWithContentDescription("Settings").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            // Assumes a 16:9 player spanning the full width: a width of 1080 px gives a height of
            // 607.5 px.
            val height = width * 9f / 16f
            // The gear is padded 8 dp in from the player's top-end corner, so its top minus 8 dp
            // is the player's top.
            val top = gear.top - 8.dp.toPx()
            // Going from fromY to a smaller toY swipes upwards over 300 ms.
            swipe(Offset(width * x, top + height * fromY), Offset(width * x, top + height * toY), 300L)
        }
    }

    @Test
    fun channelPlaysInlineRetriesWhenOfflineAndCloseStopsIt() {
        // The stream address names a file the stub copy lacks, so playback fails and the player
        // shows OFFLINE.
        server.write("channels.json", """[{"id":"a","name":"World Report","url":"{{base}}/hls/later.m3u8"}]""")
        home()
        play("World Report")
        awaitText("OFFLINE")
        // Copying the master playlist under the missing name lets Retry Channel succeed.
        File(server.dir, "hls/later.m3u8").writeText(File(server.dir, "hls/master.m3u8").readText())
        compose.onNodeWithText("Retry Channel").performClick()
        awaitText("LIVE")
        compose.onNodeWithContentDescription("Close").performClick()
        assertNull(viewModel.inlineChannel.value)
        assertNull(viewModel.player.value)
    }

    @Test
    fun landscapeFillsTheScreenWithThePlayerAndBackReturnsHomeStillPlaying() {
        home()
        play("World Report")
        // The qualifier change plus configurationChange passes the new landscape configuration to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(activity.resources.configuration))
        // The home list's channel disappearing shows that the player now fills the screen.
        await { compose.onAllNodesWithText("Nood News 24").fetchSemanticsNodes().isEmpty() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        activity.onBackPressedDispatcher.onBackPressed()
        awaitText("Nood News 24")
        // Back leaves full screen but keeps the player alive.
        assertNotNull(viewModel.player.value)
    }

    @Test
    fun swipesSetBrightnessAndVolumeAndTapTogglesTheGear() {
        home()
        play("World Report")
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting at volume 2 lets the swipe's increase be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // An upward swipe on the left quarter must raise brightness above half. The same swipe on
        // the right quarter must raise the volume.
        swipe(0.25f, 0.9f, 0.3f)
        assertTrue(activity.window.attributes.screenBrightness > 0.5f)
        swipe(0.75f, 0.9f, 0.3f)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2)
        // A single tap flips showControls to false, which removes the gear.
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height / 3f)) }
        compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
    }

    @Test
    fun gearListsTheStreamTracksAndAppliesAChoice() {
        // Decoders are registered before playback starts, so the player can select the stream's
        // tracks.
        registerDecoders()
        home()
        play("World Report")
        // Until the player reports a video track group, the gear would have no resolutions to
        // list.
        await { viewModel.player.value!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO } }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Language").assertExists()
        compose.onNodeWithText("Captions").assertExists()
        compose.onNodeWithText("Resolution").performClick()
        compose.onNodeWithText("180p").performClick()
        // Choosing a resolution must add a track override to the player's parameters.
        assertTrue(viewModel.player.value!!.trackSelectionParameters.overrides.isNotEmpty())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Language").performClick()
        compose.onNodeWithText("Español (Spanish)").performClick()
        await { viewModel.player.value!!.currentTracks.groups.any { it.isSelected && it.getTrackFormat(0).language == "es" } }
        // The list marks the choice once the player has switched to it.
        compose.onNodeWithText("Español (Spanish)").assert(SemanticsMatcher("bold") { node ->
            val layout = mutableListOf<TextLayoutResult>()
            // The semantics action fills the list with the text's layout, and the weight is read
            // from that layout's style.
            node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            layout[0].layoutInput.style.fontWeight == FontWeight.Bold
        })
    }

    @Test
    fun leavingWhilePlayingEntersPipButNotAfterAnAdNorWithoutAChannel() {
        // Without this system feature, the activity cannot enter picture-in-picture.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        home()
        // With no channel playing, leaving must not enter PiP.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        // The offered ad replaces the next tap's action, which must open the ad's address in a
        // browser.
        AdStandIn.offer(Ad("https://ads.example/offer"))
        play("World Report")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // The first leave after the ad does not enter PiP; the next one does.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun pipShowsOnlyThePlayerAndStoppingClosesTheChannel() {
        home()
        play("World Report")
        // Tells the activity it is in PiP directly; waitForIdle lets the screen recompose before
        // the checks.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Search").assertDoesNotExist()
        compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
        // Stopping the activity while in PiP must close the channel.
        controller.pause().stop()
        assertNull(viewModel.inlineChannel.value)
    }

    @After
    fun forgetDecoders() = MediaCodecUtil.clearDecoderInfoCache()

    // The host's stand-in for a device's decoders: AVC Baseline 3.1 and AAC.
    private fun registerDecoders() {
        // Cleared first so decoder lists cached by earlier queries cannot hide the new codecs.
        MediaCodecUtil.clearDecoderInfoCache()
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        val baseline = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileBaseline
            level = CodecProfileLevel.AVCLevel31
        }
        for ((name, format) in listOf("test.avc.decoder" to avc, "test.aac.decoder" to aac)) {
            // AVC gets the Baseline 3.1 profile and a flexible YUV colour format. AAC gets no
            // profiles and no colour formats.
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(if (format === avc) arrayOf(baseline) else emptyArray())
                .setColorFormats(if (format === avc) intArrayOf(COLOR_FORMAT_FLEXIBLE) else null).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
            // The two sizes are the codec's input and output buffer sizes. The callback does
            // nothing with the data.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(256 * 1024, 8 * 1024) { _, _ -> })
        }
    }
}
