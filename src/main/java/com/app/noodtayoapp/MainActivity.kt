package com.app.noodtayoapp

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.app.noodtayoapp.data.ChannelViewModel
import com.app.noodtayoapp.ui.components.NoInternetDialog
import com.app.noodtayoapp.ui.components.UpdateDialog
import com.app.noodtayoapp.ui.home.HomeScreen
import com.app.noodtayoapp.ui.player.PlayerScreen
import com.app.noodtayoapp.ui.splash.SplashScreen as SplashContent

class MainActivity : ComponentActivity() {

    private val viewModel: ChannelViewModel by viewModels()

    /** True while the app is rendered in Picture-in-Picture mode. Compose
     *  observes it to render only the player at PiP scale. */
    private var isInPipMode = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate; any exception is
        // swallowed so launch continues without it.
        installSplashScreenCompat()
        super.onCreate(savedInstanceState)

        // Content stays inside the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Keep the screen on while the app is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            var showSplash by remember { mutableStateOf(true) }
            val player by viewModel.player.collectAsState()
            val inlineChannel by viewModel.inlineChannel.collectAsState()
            val updateAvailable by viewModel.updateAvailable.collectAsState()
            val updateInfo by viewModel.updateInfo.collectAsState()
            val showNoInternet by viewModel.showNoInternet.collectAsState()
            val inPip by isInPipMode
            // True while the player fills the screen; follows the device
            // orientation while a channel is playing.
            var isFullscreen by remember { mutableStateOf(false) }

            Box(modifier = Modifier.fillMaxSize()) {

                // While a channel is playing, landscape means fullscreen.
                val configuration = LocalConfiguration.current
                // Keyed on orientation and channel, so it reruns on each rotation and channel
                // change. With no channel it leaves the flag alone; the normal branch clears it.
                LaunchedEffect(configuration.orientation, inlineChannel) {
                    if (inlineChannel != null) {
                        isFullscreen = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    }
                }

                when {
                    // Branch 1 — PiP overlay (checked first)
                    inPip && inlineChannel != null -> {
                        // Closing the PiP window stops the activity; stop the inline player then
                        LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
                            // Registered only while this branch is composed, so ON_STOP closes the
                            // player only during PiP.
                            viewModel.closeInlinePlayer()
                        }
                        PlayerScreen(
                            player = player,
                            viewModel = viewModel,
                            isPip = true
                        )
                    }

                    // Branch 2 — Fullscreen player
                    isFullscreen && inlineChannel != null -> {
                        // Ensure we are in edge-to-edge immersive mode
                        SideEffect {
                            // SideEffect reapplies orientation and hidden bars after every
                            // recomposition of this branch.
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                            hideSystemUI()
                        }
                        // Intercept the system back button while in fullscreen
                        BackHandler {
                            // Back leaves fullscreen without closing the inline channel.
                            isFullscreen = false
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                        PlayerScreen(
                            player = player,
                            viewModel = viewModel
                        )
                    }

                    // Branch 3 — Normal UI (free rotation while a channel
                    // is playing, portrait otherwise)
                    else -> {
                        SideEffect {
                            // Sensor rotation stays on while playing, so turning to landscape can
                            // re-enter fullscreen.
                            requestedOrientation = if (inlineChannel != null) {
                                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                            } else {
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            }
                            showSystemUI()
                        }
                        
                        // When inline player closes, clear fullscreen flag
                        LaunchedEffect(inlineChannel) {
                            // Clears a stale fullscreen flag so the next channel does not open
                            // fullscreen before the orientation effect runs.
                            if (inlineChannel == null) {
                                isFullscreen = false
                            }
                        }
                        HomeScreen(viewModel = viewModel)
                    }
                }

                // Overlays (skipped during PiP so the floating window stays clean)
                if (!inPip && updateAvailable && updateInfo != null) {
                    // updateInfo is a delegated property, so it cannot be smart-cast; the
                    // condition above has already checked it is non-null.
                    UpdateDialog(info = updateInfo!!)
                }
                if (!inPip && showNoInternet) {
                    // Retry refetches both channels and carousel.
                    NoInternetDialog(onRetry = {
                        viewModel.fetchChannels()
                        viewModel.fetchCarousel()
                    })
                }

                // Splash screen (always on top, hides everything else)
                if (!inPip && showSplash) {
                    // Drawn last in the Box, so the splash covers everything until it reports
                    // finished.
                    SplashContent(onFinished = { showSplash = false })
                }
            }
        }
    }

    /**
     * Controls the swipe-up-to-home behaviour.
     * When true, onUserLeaveHint won't enter PiP even if playing.
     */
    var skipNextPip = false

    /**
     * The system calls this every time the user starts to leave the app
     * (home button, recents, or swipe up). If we are currently playing,
     * transition to Picture-in-Picture so the stream keeps running in
     * a small floating window.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // One-shot flag: it is cleared here, so only the next leave skips PiP and later ones enter
        // it again.
        if (skipNextPip) {
            skipNextPip = false
            return
        }
        enterPipIfPlaying()
    }

    private fun enterPipIfPlaying() {
        // PiP is entered only while a channel is playing inline; otherwise leaving the app
        // backgrounds it normally.
        if (viewModel.inlineChannel.value == null) return
        // Devices without the PiP feature simply leave the app instead of entering PiP.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return

        // The PiP window uses a fixed 16:9 ratio, e.g. a width of 320 gives a height of 180.
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .build()
        enterPictureInPictureMode(params)
    }

    /**
     * Called by Android when PiP is entered or exited.
     * Mirrors the PiP state into the Compose-observed [isInPipMode].
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Writing the Compose state triggers recomposition, which switches the content to the PiP
        // branch or back.
        isInPipMode.value = isInPictureInPictureMode
    }

    /** Hide the top/bottom system bars so the player is truly edge-to-edge. */
    private fun hideSystemUI() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swipe-from-edge re-shows the bars transiently; they auto-hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemUI() {
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    private fun installSplashScreenCompat() {
        try {
            with(androidx.core.splashscreen.SplashScreen) { installSplashScreen() }
        } catch (e: Exception) {
            // Splash screen not available; continue
        }
    }
}
