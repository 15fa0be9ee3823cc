/*
 * Defines two top-level composable lambdas for button labels. Both use 13 sp in manropeFont and
 * differ only in text, colour and weight. Because they are top-level values, each is built once
 * and reused, not re-created on every call.
 */
@file:Suppress("ktlint:standard:filename")

package com.app.noodtayoapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.noodtayoapp.ui.home.manropeFont

/**
 * Bold black label, styled the same as tryAgainButtonContent.
 */
internal val downloadNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Download Now",
        color = Color.Black,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = manropeFont
    )
}

/**
 * White label in normal weight, set apart from the bold black download label.
 */
internal val visitWebsiteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Visit Website",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = manropeFont
    )
}
