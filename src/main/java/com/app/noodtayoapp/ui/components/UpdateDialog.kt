/*
 * Builds an alert offering an app update. Its title carries the version name and its body the
 * release notes, and each button hands a URL from UpdateInfo to the browser.
 */
package com.app.noodtayoapp.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.app.noodtayoapp.data.UpdateInfo
import com.app.noodtayoapp.ui.home.manropeFont

/** Offers the newer version: the APK download and the website. It stays while an update is available. */
@Composable
fun UpdateDialog(info: UpdateInfo) {
    // The composition's context, captured by both button lambdas to start the browser activity.
    val context = LocalContext.current
    // Neither a back press nor an outside tap closes it, and the buttons only open links without
    // hiding the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = { openInBrowser(context, info.apkUrl) },
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                content = downloadNowButtonContent,
            )
        },
        dismissButton = {
            OutlinedButton(onClick = { openInBrowser(context, info.websiteUrl) }, content = visitWebsiteButtonContent)
        },
        title = { Text("Update ${info.versionName}", fontFamily = manropeFont, fontWeight = FontWeight.Bold) },
        text = { Text(info.releaseNotes, fontFamily = manropeFont) },
        containerColor = DialogBackground,
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = 0.8f),
    )
}

/**
 * Sends an ACTION_VIEW intent for the parsed URL and lets the system pick the app that handles it.
 */
private fun openInBrowser(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
