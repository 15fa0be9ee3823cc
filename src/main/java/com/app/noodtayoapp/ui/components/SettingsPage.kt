/*
 * Names which page of the settings panel is showing.
 */
package com.app.noodtayoapp.ui.components

/** The pages of the player's settings panel: the main list and one page per track type. */
enum class SettingsPage {
    MAIN, VIDEO, AUDIO, CAPTIONS
}
