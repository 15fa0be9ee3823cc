/*
 * Click handler that toggles a channel's favorite state in the view model, keyed by the channel's
 * name.
 */
package com.app.noodtayoapp.ui.home

import com.app.noodtayoapp.data.Channel
import com.app.noodtayoapp.data.ChannelViewModel

internal class ToggleFavoriteAction(
    private val viewModel: ChannelViewModel,
    private val channel: Channel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFavorite(channel.name)
    }
}
