/*
 * Three-valued gesture classification, with NONE as the no-gesture value.
 */
package com.app.noodtayoapp.ui.components

enum class GestureType {
    NONE,
    BRIGHTNESS,
    VOLUME
}
