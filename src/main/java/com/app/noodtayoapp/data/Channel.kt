/*
 * Immutable record of one channel, built by ChannelRepository from a JSON entry; absent optional
 * fields take these defaults.
 */
package com.app.noodtayoapp.data

data class Channel(
    val id: String,
    val name: String,
    val logo: String,
    val logoLocal: String? = null,
    val streamUrl: String,
    val category: String = "General",
    val headers: Map<String, String>? = null,
    val drm: Any? = null,          // Map built by ChannelRepository.parseDrm
    val dateAdded: String? = null
)
