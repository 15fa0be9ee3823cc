/*
 * Loads channels and the carousel from ChannelRepository, checks UpdateRepository and
 * NotificationRepository once at construction, and exposes every result as a StateFlow for Compose
 * to collect. The category list and the filtered channels are derived from uiState and the
 * selected category rather than stored, so they follow any change to either. Favourites live in
 * SharedPreferences and are mirrored in a StateFlow. openInlinePlayer builds one ExoPlayer per
 * channel, wiring the channel's headers and DRM setup into it, and a listener turns playback
 * events into streamStatus. The player is released on reopen, close and onCleared, so at most one
 * is alive.
 */
package com.app.noodtayoapp.data

import android.app.Application
import android.content.Context
import androidx.annotation.OptIn
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.app.noodtayoapp.ads.Ad
import com.app.noodtayoapp.ads.AdStandIn
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the home and player screens: channels, carousel, favourites, the update and
 * notification checks, and the inline ExoPlayer.
 */
@OptIn(UnstableApi::class)
class ChannelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences file that holds the favourites set under KEY_FAVORITES.
     */
    private val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Installed version code as a Long, compared in init with the fetched version to set
     * updateAvailable.
     */
    private val appVersionCode = PackageInfoCompat.getLongVersionCode(
        application.packageManager.getPackageInfo(application.packageName, 0)
    )

    /**
     * Starts as Loading so the list shows a spinner before the first fetch completes.
     */
    private val _uiState = MutableStateFlow<ChannelUiState>(ChannelUiState.Loading)
    val uiState: StateFlow<ChannelUiState> = _uiState
    private val _selectedCategory = MutableStateFlow(ALL)
    val selectedCategory: StateFlow<String> = _selectedCategory
    /**
     * All comes first, then each category in order of first appearance: channels in News, Sports,
     * News give All, News, Sports. Loading and Error give only All. Eagerly keeps the value
     * computed even with no collector.
     */
    val categories: StateFlow<List<String>> = _uiState
        .map { state -> listOf(ALL) + loaded(state).map { it.category }.distinct() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, listOf(ALL))
    /**
     * Recomputed when either the channels or the category change. All passes every channel, and
     * any state other than Success gives an empty list.
     */
    val filteredChannels: StateFlow<List<Channel>> = combine(_uiState, _selectedCategory) { state, cat ->
        loaded(state).filter { cat == ALL || it.category == cat }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * A missing key gives an empty set, so no channel starts as a favourite.
     */
    private val _favorites = MutableStateFlow(prefs.getStringSet(KEY_FAVORITES, null).orEmpty())
    val favorites: StateFlow<Set<String>> = _favorites
    private val _carousel = MutableStateFlow<List<Channel>>(emptyList())
    val carousel: StateFlow<List<Channel>> = _carousel
    private val _showNoInternet = MutableStateFlow(false)
    val showNoInternet: StateFlow<Boolean> = _showNoInternet

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo
    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable

    private val _notification = MutableStateFlow<NotificationMessage?>(null)
    val notification: StateFlow<NotificationMessage?> = _notification
    private val _hasUnread = MutableStateFlow(false)
    val hasUnread: StateFlow<Boolean> = _hasUnread

    /**
     * The one live player, or null when nothing plays inline. It is set by openInlinePlayer and
     * cleared by releasePlayer.
     */
    private val _player = MutableStateFlow<ExoPlayer?>(null)
    val player: StateFlow<ExoPlayer?> = _player
    private val _inlineChannel = MutableStateFlow<Channel?>(null)
    val inlineChannel: StateFlow<Channel?> = _inlineChannel
    /**
     * The player listener drives this value. Buffering gives LOADING, starting to play gives LIVE
     * and any error gives OFFLINE, while pausing leaves it unchanged.
     */
    private val _streamStatus = MutableStateFlow(StreamStatus.LOADING)
    val streamStatus: StateFlow<StreamStatus> = _streamStatus

    /** The ad to open before the tapped channel plays, if the ad service has one. */
    val adForClick: Ad? get() = AdStandIn.adForClick()

    /**
     * The two checks run in separate coroutines, so one that is slow or failing does not hold up
     * the other. A failure leaves that check's flows at null or false.
     */
    init {
        fetchChannels()
        fetchCarousel()
        viewModelScope.launch {
            UpdateRepository.fetchUpdate().onSuccess { info ->
                _updateInfo.value = info
                // A fetched versionCode of 12 against an installed 11 marks an update. An equal or
                // lower code does not.
                _updateAvailable.value = info.versionCode > appVersionCode
            }
        }
        viewModelScope.launch {
            NotificationRepository.fetchNotification().onSuccess { message ->
                _notification.value = message
                // The message is unread when its number is above the last number stored as read,
                // for example 5 after 4 was read.
                _hasUnread.value = message.messageNumber > NotificationRepository.getLastReadNumber(application)
            }
        }
    }

    /**
     * The no-internet flag is cleared and the state reset to Loading before fetching, so a retry
     * hides the dialog and shows the spinner until the result arrives.
     */
    fun fetchChannels() {
        _showNoInternet.value = false
        _uiState.value = ChannelUiState.Loading
        viewModelScope.launch {
            _uiState.value = ChannelRepository.fetchChannels().fold(
                onSuccess = { ChannelUiState.Success(it) },
                onFailure = { noteFailure(it); ChannelUiState.Error(it.message ?: "Could not load channels") },
            )
        }
    }

    fun fetchCarousel() {
        _showNoInternet.value = false
        viewModelScope.launch {
            // A failure keeps the previous carousel rather than clearing it.
            ChannelRepository.fetchCarousel().onSuccess { _carousel.value = it }.onFailure(::noteFailure)
        }
    }

    // Only a network failure asks for the no-internet dialog; bad JSON stays an error state.
    private fun noteFailure(error: Throwable) {
        if (error is IOException) _showNoInternet.value = true
    }

    fun setSelectedCategory(cat: String) {
        _selectedCategory.value = cat
    }

    /**
     * Builds a new set instead of mutating the current one, so the StateFlow emits a changed value
     * and the set handed out by SharedPreferences is never modified. apply writes to disk
     * asynchronously.
     */
    fun toggleFavorite(name: String) {
        val favorites = _favorites.value
        _favorites.value = if (name in favorites) favorites - name else favorites + name
        prefs.edit().putStringSet(KEY_FAVORITES, _favorites.value).apply()
    }

    /**
     * Does nothing until a notification has been fetched. Otherwise it stores that message's
     * number as read and clears the unread flag.
     */
    fun markNotificationRead() {
        val message = _notification.value ?: return
        NotificationRepository.markAsRead(getApplication(), message.messageNumber)
        _hasUnread.value = false
    }

    /**
     * Plays allChannels[originalIndex]. An index out of range throws before the current player is
     * released.
     */
    fun openInlinePlayer(allChannels: List<Channel>, originalIndex: Int) {
        val channel = allChannels[originalIndex]
        // Releasing first keeps a single player alive when switching channels or retrying.
        releasePlayer()
        // The channel's headers go on every request: playlists, segments and licences.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(channel.headers.orEmpty())
            .setAllowCrossProtocolRedirects(true)
        val sourceFactory = DefaultMediaSourceFactory(httpFactory)
        val item = MediaItem.Builder().setUri(channel.streamUrl)
        // drm is read loosely. A map with a keys list takes the ClearKey path, any other map takes
        // the licence-server path, and a missing or non-map value plays without DRM.
        val drm = channel.drm as? Map<*, *>
        val keys = drm?.get("keys") as? List<*>
        if (keys != null) {
            // Keys form: ClearKey answered locally with the channel's own keys.
            val response = JSONObject()
                .put("keys", JSONArray(keys.map { JSONObject(it as Map<*, *>).put("kty", "oct") }))
                .put("type", drm["type"])
            // LocalMediaDrmCallback answers every key request with the same prebuilt JSON, in
            // which each key object has kty set to oct as the ClearKey licence format expects, so
            // no licence server is contacted.
            val manager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(response.toString().toByteArray()))
            // The same manager instance serves every item this factory creates.
            sourceFactory.setDrmSessionManagerProvider { manager }
            // Tags the item with the ClearKey scheme, matching the UUID the manager was built
            // with.
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
        } else if (drm != null) {
            // Pass-through form: the scheme named by type, licensed by licenseUrl.
            Util.getDrmUuid(drm["type"] as? String ?: "")?.let { uuid ->
                item.setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(uuid).setLicenseUri(drm["licenseUrl"] as? String).build()
                )
            }
            // An unrecognised type, for which getDrmUuid returns null, leaves the item without a
            // DRM configuration. The provider is installed either way.
            sourceFactory.setDrmSessionManagerProvider(
                DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(httpFactory) }
            )
        }
        // The player is built from sourceFactory, so the header and DRM setup above apply to what
        // it loads.
        val exoPlayer = ExoPlayer.Builder(getApplication()).setMediaSourceFactory(sourceFactory).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_BUFFERING) _streamStatus.value = StreamStatus.LOADING
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) _streamStatus.value = StreamStatus.LIVE
            }

            override fun onPlayerError(error: PlaybackException) {
                _streamStatus.value = StreamStatus.OFFLINE
            }
        })
        // The media item is set, then playWhenReady, then prepare, so playback starts as soon as
        // enough is buffered.
        exoPlayer.setMediaItem(item.build())
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        // Reset after prepare so a retried channel drops its OFFLINE status at once.
        _streamStatus.value = StreamStatus.LOADING
        _inlineChannel.value = channel
        // The player is published last, only after it is configured and prepared.
        _player.value = exoPlayer
    }

    /** Reopens the channel that is playing inline, e.g. after it went OFFLINE. */
    fun retryInlinePlayer() {
        // Wrapping the channel in a one-item list lets openInlinePlayer rebuild it at index 0.
        // Nothing happens when no channel is open.
        _inlineChannel.value?.let { openInlinePlayer(listOf(it), 0) }
    }

    /**
     * Clearing the channel is what removes the inline player section from the home screen.
     */
    fun closeInlinePlayer() {
        releasePlayer()
        _inlineChannel.value = null
    }

    /**
     * With no player this does nothing. Otherwise the player is released and dropped from the
     * flow.
     */
    private fun releasePlayer() {
        _player.value?.release()
        _player.value = null
    }

    /**
     * Frees the player's resources when the ViewModel is destroyed.
     */
    override fun onCleared() {
        releasePlayer()
    }

    /**
     * Returns the channels of a Success state, or an empty list for Loading and Error.
     */
    private fun loaded(state: ChannelUiState) = (state as? ChannelUiState.Success)?.channels.orEmpty()

    companion object {
        // The label shown for the unfiltered choice, and the value that filteredChannels treats as
        // no filter.
        const val ALL = "All"
        private const val PREFS_NAME = "noodtayo_prefs"
        private const val KEY_FAVORITES = "favorite_channels"
    }
}
