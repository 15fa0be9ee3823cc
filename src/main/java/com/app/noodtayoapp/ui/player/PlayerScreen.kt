/*
 * Hosts the given ExoPlayer in a Media3 PlayerView inside Compose. One remembered flag,
 * showControls, ties the pieces together: the gesture overlay flips it, the gear reads and sets
 * it, and the view's update step shows or hides the controller from it. Because update runs again
 * on each recomposition, a new player, isPip value or flag reaches the existing view without
 * recreating it.
 */
package com.app.noodtayoapp.ui.player

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.app.noodtayoapp.data.ChannelViewModel
import com.app.noodtayoapp.ui.components.PlayerSettingsGear
import com.app.noodtayoapp.ui.components.SwipeGestureOverlay

/**
 * The channel's video. Outside PiP, swipes set brightness and volume, a tap shows or hides the
 * controls and the settings gear; in PiP only the video shows.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(player: ExoPlayer?, viewModel: ChannelViewModel, isPip: Boolean = false) {
    // Starts true, so the controller and gear show on first composition. It lives only while this
    // composable stays in the tree.
    var showControls by remember { mutableStateOf(true) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // A timeout of 0 stops the controller from hiding itself, so only the flag decides. In
        // PiP, useController is false and hideController runs even when the flag is true.
        // onRelease detaches the player from the released view.
        AndroidView(
            factory = { context -> PlayerView(context).apply { controllerShowTimeoutMs = 0 } },
            update = { view ->
                view.player = player
                view.useController = !isPip
                if (showControls && !isPip) view.showController() else view.hideController()
            },
            onRelease = { view -> view.player = null },
            modifier = Modifier.fillMaxSize(),
        )
        // In PiP neither the overlay nor the gear is composed, so taps and swipes have nothing to
        // reach.
        if (!isPip) {
            SwipeGestureOverlay(onTap = { showControls = !showControls })
            // onGearShown forces the flag to true, so bringing the gear back also shows the player
            // controller.
            PlayerSettingsGear(
                player = player,
                showGear = showControls,
                onGearShown = { showControls = true },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            )
        }
    }
}
