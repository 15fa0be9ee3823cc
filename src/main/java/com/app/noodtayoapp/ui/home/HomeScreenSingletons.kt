/*
 * Holds the fixed parts of the home screen as composable lambda values: the top-bar icons, the
 * labels of its three buttons and the list footer. HomeScreen passes them as the content of
 * IconButton, Button and the lazy list's item call instead of writing the lambdas inline. None
 * reads parameters or state, so each draws the same thing wherever it is placed. The button labels
 * are black so they stand out on the white containers that HomeScreen gives its buttons, and all
 * text uses manropeFont.
 */
package com.app.noodtayoapp.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared, capture-free composable lambdas held as single instances so every caller reuses the same
 * reference. In the search icon, 0.707 ≈ cos 45°, so the handle starts on the circle's rim toward
 * the lower right. On the 22dp canvas the radius is 7.7dp and the center is at 9.24dp. The handle
 * therefore runs from about 14.7dp to 18.2dp on each axis, staying inside the canvas.
 */
object HomeScreenSingletons {
    /**
     * Close glyph at 18dp, slightly smaller than the 22dp notification and search icons.
     */
    internal val closeIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }

    // Magnifier-style search icon: a stroked circle with a diagonal handle.
    internal val searchIcon: @Composable () -> Unit =
        {
            Canvas(
                modifier =
                    Modifier
                        .size(22.dp)
                        .offset(y = 1.dp),
                onDraw = {
                    val strokeWidthPx = 2.dp.toPx()
                    val radius = size.width * 0.35f
                    val center = Offset(size.width * 0.42f, size.height * 0.42f)
                    drawCircle(
                        color = Color.White,
                        radius = radius,
                        center = center,
                        style =
                            Stroke(
                                width = strokeWidthPx,
                                cap = StrokeCap.Round,
                            ),
                    )
                    val handleStartX = center.x + (radius * 0.707f)
                    val handleStartY = center.y + (radius * 0.707f)
                    val handleEndX = handleStartX + (radius * 0.45f)
                    val handleEndY = handleStartY + (radius * 0.45f)
                    drawLine(
                        color = Color.White,
                        start = Offset(handleStartX, handleStartY),
                        end = Offset(handleEndX, handleEndY),
                        strokeWidth = strokeWidthPx,
                        cap = StrokeCap.Round
                    )
                },
            )
        }

    /**
     * Outlined bell at the same 22dp as the search canvas, tinted white for the dark top bar. Its
     * description gives the notification button a spoken name, and HomeScreen draws the unread dot
     * over it.
     */
    internal val notificationsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = "Notifications",
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }

    /**
     * Compact 9sp label for the channel-retry button; black text for its content.
     */
    internal val retryChannelButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Retry Channel",
                color = Color.Black,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = manropeFont,
            )
        }

    /**
     * Retry label keeps the default text size, unlike the 9sp channel variant.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Retry",
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontFamily = manropeFont,
            )
        }

    /**
     * Footer placed as a lazy-list item, so it scrolls with the list content.
     */
    internal val footerItem: @Composable LazyItemScope.() -> Unit =
        {
            HomeFooter()
        }

    /**
     * Close label at 13sp, between the 9sp retry-channel text and the default size.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Close",
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = manropeFont,
            )
        }
}
