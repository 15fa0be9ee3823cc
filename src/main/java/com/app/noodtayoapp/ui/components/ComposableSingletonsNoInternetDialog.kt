/*
 * Holds one top-level composable lambda that draws a bold black "Try Again" label at 13 sp in
 * manropeFont.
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
 * Its RowScope receiver matches the content slot of Material3 buttons. As a top-level value, it is
 * created once and shared by every caller.
 */
internal val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Try Again",
        color = Color.Black,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = manropeFont
    )
}
