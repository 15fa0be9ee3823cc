/*
 * Click handler that opens a channel in the inline player, first launching any pending ad URL with
 * ACTION_VIEW.
 */
package com.app.noodtayoapp.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.app.noodtayoapp.MainActivity
import com.app.noodtayoapp.data.Channel
import com.app.noodtayoapp.data.ChannelViewModel

internal class OpenChannelAction(
    private val viewModel: ChannelViewModel,
    private val channelListContext: Context,
    private val allChannels: List<Channel>,
    private val originalIndex: Int,
) : Function0<Unit> {
    override fun invoke() {
        val ad = viewModel.adForClick
        if (ad != null) {
            (channelListContext as? MainActivity)?.skipNextPip = true
            channelListContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)))
        }
        // Runs whether or not an ad was launched.
        viewModel.openInlinePlayer(allChannels, originalIndex)
    }
}
