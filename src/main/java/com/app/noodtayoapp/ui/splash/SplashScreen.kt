/*
 * Shows a dark full-screen splash with the app name in manropeFont, waits a fixed time, then hands
 * control back through a callback.
 */
package com.app.noodtayoapp.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.noodtayoapp.R
import com.app.noodtayoapp.ui.home.manropeFont
import kotlinx.coroutines.delay

/** How long the splash stays before the home shows. */
const val SPLASH_MILLIS = 1500L

/** Full-screen splash with the app name; calls [onFinished] after [SPLASH_MILLIS]. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, the effect starts once when the splash enters composition, and recomposition
    // does not restart the delay. If the splash leaves composition before the delay ends, the
    // coroutine is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        delay(SPLASH_MILLIS)
        onFinished()
    }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF121212)), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.app_name),
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = manropeFont,
        )
    }
}
