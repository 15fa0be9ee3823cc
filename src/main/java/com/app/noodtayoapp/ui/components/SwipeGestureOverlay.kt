/*
 * Turns vertical drags into brightness and volume changes, with an optional tap callback. A drag
 * that starts on the left half adjusts this window's screen brightness, and one on the right half
 * adjusts the music stream volume. The remembered state (gesture type, the two levels, indicator
 * visibility and the pending hide job) is shared by the drag callbacks and the indicator. Each
 * drag start re-reads the current level, each move writes the new level straight to the window or
 * AudioManager, and drag end schedules the indicator to fade out.
 */
package com.app.noodtayoapp.ui.components

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.noodtayoapp.ui.home.manropeFont
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Swipe gesture detector overlay that handles:
 * - Swipe left side for brightness control
 * - Swipe right side for volume control
 * 
 * @param modifier Modifier for the overlay
 * @param onTap Callback for single tap gestures (e.g., play/pause)
 */
@Composable
fun SwipeGestureOverlay(
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and then brightness reads fall
    // back to the system setting and brightness writes do nothing.
    val activity = context as? Activity
    // Wrapped in remember so the service lookup happens once per composition lifetime, not on
    // every recomposition.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    
    // Decides which level a drag changes and which row the indicator draws. It is NONE until the
    // first drag and again after the hide sequence finishes.
    var gestureType by remember { mutableStateOf(GestureType.NONE) }
    // These starting values are read only on first composition. The drag start handlers refresh
    // them, so changes made elsewhere between drags are picked up.
    var brightnessLevel by remember { mutableFloatStateOf(getCurrentBrightness(activity, context)) }
    var volumeLevel by remember { mutableFloatStateOf(getCurrentVolume(audioManager)) }
    var showIndicator by remember { mutableStateOf(false) }
    
    // Scope for the delayed hide job
    val scope = rememberCoroutineScope()
    // Kept so a new drag start can cancel a pending hide before it turns the indicator off
    // mid-drag.
    var hideJob by remember { mutableStateOf<Job?>(null) }
    
    // Animated alpha for indicator
    val indicatorAlpha by animateFloatAsState(
        targetValue = if (showIndicator) 1f else 0f,
        animationSpec = tween(durationMillis = 200),
        label = "indicator_alpha"
    )
    
    Box(
        modifier = modifier
            .fillMaxSize()
    ) {
        // Gesture detector area
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    onTap?.let { tap ->
                        Modifier.pointerInput(Unit) {
                            // This detector is added only when onTap is non-null. Otherwise the
                            // plain Modifier adds no tap handling.
                            detectTapGestures(
                                onTap = { tap() }
                            )
                        }
                    } ?: Modifier
                )
                .pointerInput(Unit) {
                    // Keyed on Unit, so the detector is installed once and not restarted on
                    // recomposition. It works through the remembered state holders, so it always
                    // reads and writes their current values.
                    detectVerticalDragGestures(
                        onDragStart = { offset ->
                            // Show indicator instantly on drag start
                            gestureType = if (offset.x < size.width / 2) {
                                // The side is chosen by integer half of the width: with a width of
                                // 1080 px, a start at x = 400 picks brightness and x = 600 picks
                                // volume. The level is reloaded here so the drag starts from the
                                // real current value.
                                brightnessLevel = getCurrentBrightness(activity, context)
                                GestureType.BRIGHTNESS
                            } else {
                                // Volume is re-read from the stream so hardware button changes
                                // since the last drag are respected.
                                volumeLevel = getCurrentVolume(audioManager)
                                GestureType.VOLUME
                            }
                            showIndicator = true
                            hideJob?.cancel()
                        },
                        onDragEnd = {
                            // Hide after 1.5 seconds of inactivity, only when drag ends
                            hideJob = scope.launch {
                                // The indicator stays visible for 1.5 s after the finger lifts. A
                                // new drag start cancels this job and keeps it shown.
                                delay(1500)
                                showIndicator = false
                                // Reset gesture type after animation completes
                                delay(300)
                                // The 300 ms wait outlasts the 200 ms fade, so the row keeps its
                                // icon and bar until it is fully transparent before gestureType is
                                // cleared.
                                gestureType = GestureType.NONE
                            }
                        },
                        onDragCancel = {
                            // Same as onDragEnd
                            hideJob = scope.launch {
                                delay(1500)
                                showIndicator = false
                                delay(300)
                                gestureType = GestureType.NONE
                            }
                        },
                        onVerticalDrag = { _, dragAmount ->
                            // Level change per pixel dragged
                            val sensitivity = 0.003f
                            
                            when (gestureType) {
                                GestureType.BRIGHTNESS -> {
                                    // dragAmount is positive downward, so subtracting it makes an
                                    // upward drag raise the level. For example, 100 px up gives
                                    // dragAmount -100, which adds 0.3. A full 0 to 1 sweep takes
                                    // about 333 px.
                                    brightnessLevel = (brightnessLevel - dragAmount * sensitivity)
                                        .coerceIn(0f, 1f)
                                    // Brightness is applied on every move event, so the screen
                                    // follows the finger live.
                                    setBrightness(activity, brightnessLevel)
                                }
                                GestureType.VOLUME -> {
                                    // volumeLevel keeps its fractional value while the stream only
                                    // takes whole steps, so small moves accumulate until they
                                    // cross the next step.
                                    volumeLevel = (volumeLevel - dragAmount * sensitivity)
                                        .coerceIn(0f, 1f)
                                    setVolume(audioManager, volumeLevel)
                                }
                                else -> {}
                            }
                        }
                    )
                }
        )
        
        // Indicator with animation - ensure it renders on top
        if (indicatorAlpha > 0f) {
            // The indicator is composed only while the fade alpha is above zero, so it leaves the
            // composition once fully hidden.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp)
                    .graphicsLayer {
                        // The fade is applied in the graphics layer, so changing alpha does not
                        // move or resize the pill.
                        alpha = indicatorAlpha
                    },
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .background(
                            color = Color(0xFF2A2A2A).copy(alpha = 0.85f),
                            shape = RoundedCornerShape(50.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                        .width(154.dp), // Fixed width for consistent size
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    when (gestureType) {
                        // The percentage is truncated, not rounded, so a level of 0.347 shows 34%.
                        GestureType.BRIGHTNESS -> {
                            Icon(
                                imageVector = Icons.Default.LightMode,
                                contentDescription = "Brightness",
                                modifier = Modifier.size(17.dp),
                                tint = Color.White
                            )
                            
                            // Progress bar
                            LinearProgressIndicator(
                                progress = { brightnessLevel },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(1.5.dp)),
                                color = Color.White,
                                trackColor = Color.White.copy(alpha = 0.25f)
                            )
                            
                            // Percentage
                            Text(
                                text = "${(brightnessLevel * 100).toInt()}%",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = manropeFont
                            )
                        }
                        // The number shown is the level times the stream maximum, truncated. For
                        // example, 0.55 with a maximum of 15 shows 8, which matches the step
                        // setVolume picks.
                        GestureType.VOLUME -> {
                            val volumeIcon = when {
                                // Only an exact 0 shows the muted icon. Any level from 0.5 upward
                                // shows the loud icon.
                                volumeLevel == 0f -> Icons.Default.VolumeOff
                                volumeLevel < 0.5f -> Icons.Default.VolumeDown
                                else -> Icons.Default.VolumeUp
                            }
                            
                            Icon(
                                imageVector = volumeIcon,
                                contentDescription = "Volume",
                                modifier = Modifier.size(17.dp),
                                tint = Color.White
                            )
                            
                            // Progress bar
                            LinearProgressIndicator(
                                progress = { volumeLevel },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(1.5.dp)),
                                color = Color.White,
                                trackColor = Color.White.copy(alpha = 0.25f)
                            )
                            
                            // Current volume number
                            Text(
                                text = "${(volumeLevel * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt()}",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = manropeFont
                            )
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}

// Helper functions
private fun getCurrentBrightness(activity: Activity?, context: Context): Float {
    // Prefers the window's own brightness override. A negative value, which is also used when
    // there is no activity or window, means no override is set.
    val window = activity?.window
    val layoutParams = window?.attributes
    // Falls back to the system setting, read on a 0 to 255 scale with 128 used when it is absent.
    // For example, 128 / 255 gives about 0.50.
    val systemBrightness = layoutParams?.screenBrightness ?: -1f
    
    return try {
        if (systemBrightness >= 0f) {
            systemBrightness
        } else {
            // Fallback to system brightness
            Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                128
            ) / 255f
        }
    } catch (e: Exception) {
        // Any failure reading the setting yields the middle of the range.
        0.5f
    }
}

private fun getCurrentVolume(audioManager: AudioManager): Float {
    val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // Gives the current step as a fraction of the maximum, for example 9 of 15 gives 0.6. A
    // maximum of 0 returns 0 instead of dividing by zero.
    return if (max > 0) current.toFloat() / max else 0f
}

private fun setBrightness(activity: Activity?, brightness: Float) {
    // Only this window's override changes, not the system brightness setting. Without an activity
    // the call does nothing.
    activity?.window?.let { window ->
        val layoutParams = window.attributes
        // The floor of 0.01 keeps the window from being set to zero even when the indicator
        // reaches 0%.
        layoutParams.screenBrightness = brightness.coerceIn(0.01f, 1f)
        // The attributes are assigned back to the window so the changed value takes effect.
        window.attributes = layoutParams
    }
}

private fun setVolume(audioManager: AudioManager, volume: Float) {
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // Truncation means only a level of exactly 1.0 reaches the top step. For example, with a
    // maximum of 15, a level of 0.99 gives 14.85, which becomes step 14.
    val targetVolume = (max * volume).toInt().coerceIn(0, max)
    // Flags of 0 change the volume without showing the system volume panel, so only this overlay's
    // indicator appears.
    audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC,
        targetVolume,
        0 // No UI
    )
}
