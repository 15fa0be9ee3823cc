/*
 * Models a channel load as loading, a loaded list, or an error message.
 */
package com.app.noodtayoapp.data

sealed class ChannelUiState {
    object Loading : ChannelUiState()
    data class Success(val channels: List<Channel>) : ChannelUiState()
    data class Error(val message: String) : ChannelUiState()
}
