/*
 * Modal alert for a failed network fetch, in the app's font on the shared dark dialog background.
 */
package com.app.noodtayoapp.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.app.noodtayoapp.ui.home.manropeFont

/** Shown while a fetch has failed for want of a network; [onRetry] fetches again. */
@Composable
fun NoInternetDialog(onRetry: () -> Unit) {
    // onDismissRequest does nothing, so back presses and outside taps leave the dialog open and
    // only the retry button acts.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                content = tryAgainButtonContent,
            )
        },
        title = { Text("No Internet Connection", fontFamily = manropeFont, fontWeight = FontWeight.Bold) },
        text = { Text("Check your connection and try again.", fontFamily = manropeFont) },
        containerColor = DialogBackground,
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.8f),
    )
}

/**
 * The same dark grey as the home screen's Surface. UpdateDialog uses it too.
 */
internal val DialogBackground = Color(0xFF1E1E1E)
