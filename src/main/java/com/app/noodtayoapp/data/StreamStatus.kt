/*
 * The three states a stream can be in: loading, live or offline.
 */
package com.app.noodtayoapp.data

enum class StreamStatus {
    LOADING, LIVE, OFFLINE
}
