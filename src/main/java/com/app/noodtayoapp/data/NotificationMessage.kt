/*
 * Value holder for a numbered notification with title and body text.
 */
package com.app.noodtayoapp.data

data class NotificationMessage(
    val messageNumber: Int,
    val title: String,
    val body: String
)
