package com.app.noodtayoapp.ui.components

/**
 * Data-class equality compares all four fields, including both indices.
 */
data class TrackOption(
    val label: String,
    val isSelected: Boolean,
    val groupIndex: Int,
    val trackIndex: Int
)
