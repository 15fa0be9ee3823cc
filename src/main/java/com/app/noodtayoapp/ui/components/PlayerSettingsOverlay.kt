/*
 * Shows a gear button over a media3 ExoPlayer that opens a slide-in panel for choosing video
 * resolution, audio language and captions. PlayerSettingsGear owns the panel's open flag and a
 * counter that is bumped by the player's track-change listener and by each selection.
 * PlayerSettingsPanel reads currentTracks again whenever that counter changes, and it routes
 * between the main page and a track list page. The option builders turn one Tracks snapshot into
 * labelled entries that carry group and track indices, and the select functions turn a picked
 * entry back into new trackSelectionParameters on the player. Options and selections must come
 * from the same snapshot so the stored group indices stay valid.
 */
package com.app.noodtayoapp.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.app.noodtayoapp.ui.home.manropeFont
import java.util.Locale
import kotlin.math.min

/**
 * Composes the gear and, only when a player is given, the panel. Both share showPanel, so the gear
 * toggles the panel, while the backdrop and the close button can only close it.
 */
@Composable
fun PlayerSettingsGear(
    player: ExoPlayer?, showGear: Boolean, onGearShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showPanel by remember { mutableStateOf(false) }
    var trackUpdateTrigger by remember { mutableIntStateOf(0) }
    // A selection reaches currentTracks later, so each track change bumps the trigger again.
    DisposableEffect(player) {
        // Any track change the player reports bumps the counter, including one caused by a
        // selection made here. The listener is removed on dispose or when the player key changes,
        // so a replaced player does not keep it.
        val listener = object : Player.Listener { override fun onTracksChanged(tracks: Tracks) { trackUpdateTrigger++ } }
        player?.addListener(listener)
        onDispose { player?.removeListener(listener) }
    }

    // Gear button
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Fades to 1 while the gear is requested or the panel is open, so the gear stays visible
        // as long as the panel it opened is showing; otherwise it fades to 0 over 300 ms.
        val activeAlpha by animateFloatAsState(
            targetValue = if (showGear || showPanel) 1f else 0f,
            animationSpec = tween(300), label = "gear_alpha",
        )
        // Once the fade reaches 0 the button leaves composition, so an invisible gear cannot be
        // tapped.
        if (activeAlpha > 0f) {
            // The background is drawn before the clip, so the circle comes from the background
            // shape. A null indication removes the press ripple.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .graphicsLayer { alpha = activeAlpha }
                    .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                    .clip(CircleShape)
                    .clickable(interactionSource = remember { MutableInteractionSource() },
                        indication = null) { showPanel = !showPanel },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Settings, "Settings", Modifier.size(18.dp), Color.White)
            }
        }
    }

    // Settings panel - bottom end
    if (player != null) {
        // onTrackChanged bumps the same counter as the listener, so the panel reads the tracks
        // again right after a tap and once more when the player reports the change.
        PlayerSettingsPanel(
            player = player,
            visible = showPanel,
            trackUpdateTrigger = trackUpdateTrigger,
            onTrackChanged = { trackUpdateTrigger++ },
            onDismiss = { showPanel = false },
        )
    }
}

/**
 * Draws a dismiss backdrop and the sliding panel. The page state lives here, so moving between
 * pages never touches the gear's state.
 */
@Composable
private fun PlayerSettingsPanel(
    player: ExoPlayer?, visible: Boolean,
    trackUpdateTrigger: Int,
    onTrackChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    var currentPage by remember { mutableStateOf(SettingsPage.MAIN) }
    // Each time the panel opens it starts on the main page, even if it was last closed from a
    // track list. Closing leaves currentPage as it is until the next open.
    LaunchedEffect(visible) { if (visible) currentPage = SettingsPage.MAIN }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Transparent backdrop
        if (visible) {
            // Composed only while visible, it covers the whole area so a tap outside the panel
            // closes it. It is declared before the panel, so the panel draws above it and gets its
            // own taps.
            Box(modifier = Modifier.fillMaxSize()
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = null) { onDismiss() })
        }

        // Settings panel pinned to bottom end
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 10.dp),
            enter = slideInHorizontally(animationSpec = tween(250)) { it },
            exit = slideOutHorizontally(animationSpec = tween(250)) { it },
        ) {
            // Fixed 200 dp width, while the height follows the content of the current page.
            Box(
                modifier = Modifier
                    .wrapContentHeight()
                    .width(200.dp)
                    .background(Color(0xFF1A1A1A).copy(alpha = 0.95f), RoundedCornerShape(10.dp))
                    .padding(vertical = 10.dp),
            ) {
                if (player != null) {
                    // Tracks are read again at each trackUpdateTrigger change. The option lists and
                    // the selection lambdas share this snapshot, so groupIndex always indexes into
                    // the same groups list.
                    val tracks = remember(player, trackUpdateTrigger) { player.currentTracks }
                    // Each track list is built and acted on with the same tracks value, and
                    // onTrackChanged then forces a fresh snapshot so check marks and labels
                    // update.
                    when (currentPage) {
                        SettingsPage.MAIN -> MainSettingsPage(tracks, player, onNavigate = { currentPage = it }, onDismiss = onDismiss)
                        SettingsPage.VIDEO -> TrackListPage("Resolution", Icons.Filled.Tune,
                            getVideoOptions(tracks, player),
                            onSelect = { option -> selectVideoTrack(player, tracks, option); onTrackChanged() },
                            onBack = { currentPage = SettingsPage.MAIN })
                        SettingsPage.AUDIO -> TrackListPage("Language", Icons.Filled.Audiotrack,
                            getAudioOptions(tracks, player),
                            onSelect = { option -> selectAudioTrack(player, tracks, option); onTrackChanged() },
                            onBack = { currentPage = SettingsPage.MAIN })
                        SettingsPage.CAPTIONS -> TrackListPage("Captions", Icons.Filled.ClosedCaption,
                            getCaptionOptions(tracks, player),
                            onSelect = { option -> selectCaptionTrack(player, tracks, option); onTrackChanged() },
                            onBack = { currentPage = SettingsPage.MAIN })
                    }
                }
            }
        }
    }
}

/**
 * Builds all three option lists and shows a row only where there is a real choice. Video and audio
 * need more than one entry. Captions need just a nonempty list, since a nonempty list already
 * holds Off plus at least one track.
 */
@Composable
private fun MainSettingsPage(tracks: Tracks, player: ExoPlayer, onNavigate: (SettingsPage) -> Unit, onDismiss: () -> Unit) {
    val videoOptions = getVideoOptions(tracks, player); val audioOptions = getAudioOptions(tracks, player); val captionOptions = getCaptionOptions(tracks, player)

    Column(modifier = Modifier.wrapContentHeight().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Settings", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                fontFamily = manropeFont, color = Color.White, modifier = Modifier.weight(1f))
            Box(modifier = Modifier.size(24.dp).clip(CircleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = null) { onDismiss() },
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Close, "Close", Modifier.size(14.dp), Color.White.copy(alpha = 0.7f))
            }
        }
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        Spacer(Modifier.height(8.dp))

        if (videoOptions.size > 1) {
            // Falls back to Auto when no entry is marked selected.
            val cur = videoOptions.find { it.isSelected }?.label ?: "Auto"
            // The HD badge is chosen by text: a label such as 1080p or 720p shows it, while 480p
            // or Auto does not.
            val isHd = cur.contains("1080") || cur.contains("720")
            SettingsRow(Icons.Filled.Tune, "Resolution", cur, isHd) { onNavigate(SettingsPage.VIDEO) }
        }
        if (audioOptions.size > 1) {
            val cur = audioOptions.find { it.isSelected }?.label ?: "Default"
            SettingsRow(Icons.Filled.Audiotrack, "Language", cur) { onNavigate(SettingsPage.AUDIO) }
        }
        if (captionOptions.isNotEmpty()) {
            val cur = captionOptions.find { it.isSelected }?.label ?: "Off"
            SettingsRow(Icons.Filled.ClosedCaption, "Captions", cur) { onNavigate(SettingsPage.CAPTIONS) }
        }
        // Mirrors the three show conditions, so the placeholder appears exactly when none of the
        // rows above was drawn.
        if (videoOptions.size <= 1 && audioOptions.size <= 1 && captionOptions.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                Text("No settings available\nfor this stream.", fontSize = 12.sp, fontFamily = manropeFont,
                    color = Color.White.copy(alpha = 0.5f), textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * One tappable row with an icon, a title that fills the free width, the current value, an optional
 * HD badge and a chevron. The padding comes after clickable, so the tap area includes the padding.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, value: String, showHdBadge: Boolean = false, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
        .clickable(interactionSource = remember { MutableInteractionSource() },
            indication = null) { onClick() }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), Color.White); Spacer(Modifier.width(10.dp))
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = manropeFont,
            color = Color.White, modifier = Modifier.weight(1f))
        Text(value, fontSize = 11.sp, fontFamily = manropeFont, color = Color.White.copy(alpha = 0.6f))
        if (showHdBadge) {
            Spacer(Modifier.width(3.dp))
            Box(modifier = Modifier.background(Color(0xFFCC0000), RoundedCornerShape(2.dp))
                .padding(horizontal = 3.dp, vertical = 1.dp)) {
                Text("HD", fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = manropeFont,
                    color = Color.White)
            }
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), Color.White.copy(alpha = 0.5f))
    }
}

/**
 * Shows a back header and a list of options, with at most three rows visible at once. Tapping a
 * row hands the option to onSelect and the page stays open, so the check mark moves once the
 * tracks are read again.
 */
@Composable
private fun TrackListPage(title: String, icon: ImageVector, options: List<TrackOption>,
    onSelect: (TrackOption) -> Unit, onBack: () -> Unit) {
    Column(modifier = Modifier.wrapContentHeight().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(24.dp).clip(CircleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = null) { onBack() },
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowBack, "Back", Modifier.size(14.dp), Color.White)
            }
            Spacer(Modifier.width(8.dp))
            Icon(icon, null, Modifier.size(16.dp), Color.White); Spacer(Modifier.width(6.dp))
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                fontFamily = manropeFont, color = Color.White)
        }
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        Spacer(Modifier.height(4.dp))

        // Scrollable list with custom scrollbar
        val itemHeight: Dp = 28.dp
        // With one or two options the box shrinks to fit them, and with zero options maxHeight is
        // 0.
        val visibleItems = min(3, options.size)
        val maxHeight: Dp = itemHeight * visibleItems
        val listState = rememberLazyListState()
        // The scrollbar and its 8 dp gap appear only when there are more options than the three
        // visible rows.
        val showScrollbar = options.size > 3

        Box(modifier = Modifier.heightIn(max = maxHeight), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                state = listState,
                modifier = Modifier.padding(end = if (showScrollbar) 8.dp else 0.dp),
            ) {
                itemsIndexed(options) { _, option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(itemHeight).clip(RoundedCornerShape(6.dp))
                            .clickable { onSelect(option) }.padding(horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(option.label, fontSize = 12.sp, fontFamily = manropeFont,
                            fontWeight = if (option.isSelected) FontWeight.Bold else FontWeight.Normal,
                            color = if (option.isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                            modifier = Modifier.weight(1f))
                        if (option.isSelected) {
                            Icon(Icons.Filled.Check, null, Modifier.size(14.dp), Color.White)
                        }
                    }
                }
            }
            if (showScrollbar) {
                val totalItems = options.size
                // With 5 options the bar covers 3/5 of the track, and the list can scroll by 2
                // rows.
                val visibleRatio = 3f / totalItems
                val scrollableItems = totalItems - 3
                // Adds the pixel offset into the first visible item, over the row height, as a
                // fractional item position so the bar moves between whole-item steps.
                val scrollPosition = listState.firstVisibleItemIndex +
                        listState.firstVisibleItemScrollOffset / with(LocalDensity.current) { itemHeight.toPx() }
                // Clamped to 0..1 so the bar never leaves the track.
                val scrollFraction = (scrollPosition / scrollableItems.toFloat()).coerceIn(0f, 1f)
                // The track is the list height minus the 4 dp top and bottom padding of the bar's
                // container. With 5 options the track is 76 dp, the bar is 45.6 dp and the bar can
                // travel 30.4 dp. At index 1, scrolled 14 dp into a 28 dp row, the position is
                // 1.5, the fraction is 0.75 and the bar sits 22.8 dp down.
                val trackHeight = maxHeight - 8.dp
                val barHeight = trackHeight * visibleRatio
                val barOffset = (trackHeight - barHeight) * scrollFraction
                Box(
                    modifier = Modifier.align(Alignment.CenterEnd).width(3.dp)
                        .fillMaxHeight().padding(vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier.width(3.dp).height(barHeight)
                            .offset(y = barOffset)
                            .background(Color(0xFF666666), RoundedCornerShape(1.5.dp)),
                    )
                }
            }
        }
    }
}

/**
 * Builds Auto plus one entry per supported video track, labelled by height. Auto counts as
 * selected only when no video group has an override in the parameters. A track counts as selected
 * only when its group's override lists its index. The marks therefore reflect the requested
 * choice, not the track the adaptive selector is currently playing.
 */
private fun getVideoOptions(tracks: Tracks, player: ExoPlayer): List<TrackOption> {
    val result = mutableListOf<TrackOption>()
    val params = player.trackSelectionParameters
    val hasOverride = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && params.overrides.containsKey(it.mediaTrackGroup) }
    result.add(TrackOption("Auto", !hasOverride, -1, -1))
    tracks.groups.forEachIndexed { gi, tg ->
        if (tg.type == C.TRACK_TYPE_VIDEO) for (ti in 0 until tg.length) {
            if (tg.isTrackSupported(ti)) { val fmt = tg.getTrackFormat(ti); val h = fmt.height
                // A height of 0 or less is treated as unknown, so the label falls back to a
                // 1-based track number.
                val lbl = if (h > 0) "${h}p" else "Track ${ti + 1}"
                val sel = hasOverride && params.overrides[tg.mediaTrackGroup]?.trackIndices?.contains(ti) == true
                result.add(TrackOption(lbl, sel, gi, ti)) }
        }
    }
    // distinctBy keeps the first entry for each label, so two tracks of the same height collapse
    // into one, along with that first entry's selected flag and indices. The sort strips p and
    // parses the number, so 1080p, 720p and 480p come out in that order. A label such as Track 2
    // parses to 0 and goes last, while Auto is pulled out and kept first.
    val unique = result.distinctBy { it.label }; val auto = unique.filter { it.trackIndex == -1 }
    val sorted = unique.filter { it.trackIndex != -1 }
        .sortedByDescending { it.label.replace("p", "").toIntOrNull() ?: 0 }; return auto + sorted
}

/**
 * One entry per supported audio track, with selection taken from what the tracks report as
 * selected rather than from overrides. No Default entry is added, so the main page shows Default
 * only when nothing is marked selected.
 */
private fun getAudioOptions(tracks: Tracks, player: ExoPlayer): List<TrackOption> {
    val result = mutableListOf<TrackOption>()
    tracks.groups.forEachIndexed { gi, tg ->
        if (tg.type == C.TRACK_TYPE_AUDIO) for (ti in 0 until tg.length) {
            // The language tag becomes a display name in the device's locale, so a tag of en reads
            // English on an English device. A missing tag gives Unknown, and a format label is put
            // in front with the language in parentheses.
            if (tg.isTrackSupported(ti)) { val fmt = tg.getTrackFormat(ti); var lbl = fmt.language?.let { Locale(it).displayLanguage } ?: "Unknown"
                if (fmt.label != null) lbl = "${fmt.label} ($lbl)"; result.add(TrackOption(lbl, tg.isTrackSelected(ti), gi, ti)) }
        }
    }; return result
}

/**
 * Returns an empty list when no text track is supported, which hides the captions row. Otherwise
 * Off comes first, and it is selected when no text track is currently selected.
 */
private fun getCaptionOptions(tracks: Tracks, player: ExoPlayer): List<TrackOption> {
    val result = mutableListOf<TrackOption>()
    val hasTextSelected = tracks.groups.any { tg -> tg.type == C.TRACK_TYPE_TEXT && (0 until tg.length).any { tg.isTrackSelected(it) } }
    val hasTextTracks = tracks.groups.any { tg -> tg.type == C.TRACK_TYPE_TEXT && (0 until tg.length).any { tg.isTrackSupported(it) } }
    if (!hasTextTracks) return result; result.add(TrackOption("Off", !hasTextSelected, -1, -1))
    tracks.groups.forEachIndexed { gi, tg ->
        if (tg.type == C.TRACK_TYPE_TEXT) for (ti in 0 until tg.length) {
            if (tg.isTrackSupported(ti)) { val fmt = tg.getTrackFormat(ti)
                val lbl = fmt.language?.let { Locale(it).displayLanguage } ?: "Unknown"
                // Unlike audio, a format label replaces the language name instead of wrapping it.
                val display = fmt.label ?: lbl; result.add(TrackOption(display, tg.isTrackSelected(ti), gi, ti)) }
        }
    }; return result
}

/**
 * Auto clears the video overrides so the player chooses freely again. Any other entry pins its
 * group to that single track, and the group is looked up by groupIndex in the same tracks the
 * option came from. Clearing happens only if at least one video group exists, and repeating it for
 * several groups gives the same result.
 */
private fun selectVideoTrack(player: ExoPlayer, tracks: Tracks, opt: TrackOption) {
    if (opt.trackIndex == -1) {
        val builder = player.trackSelectionParameters.buildUpon()
        tracks.groups.forEach { tg -> if (tg.type == C.TRACK_TYPE_VIDEO) builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO) }
        player.trackSelectionParameters = builder.build()
    } else {
        val tg = tracks.groups[opt.groupIndex]
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(tg.mediaTrackGroup, listOf(opt.trackIndex))).build()
    }
}

/**
 * Every audio entry carries a real group and track index, so there is no Auto case.
 * setOverrideForType replaces any existing audio override with this one.
 */
private fun selectAudioTrack(player: ExoPlayer, tracks: Tracks, opt: TrackOption) {
    val tg = tracks.groups[opt.groupIndex]
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(tg.mediaTrackGroup, listOf(opt.trackIndex))).build()
}

/**
 * Off disables the text type without removing any caption override. Choosing a track later must
 * therefore re-enable the type as well as set the override, and the else branch does both in one
 * builder.
 */
private fun selectCaptionTrack(player: ExoPlayer, tracks: Tracks, opt: TrackOption) {
    if (opt.trackIndex == -1) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    } else {
        val tg = tracks.groups[opt.groupIndex]
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(tg.mediaTrackGroup, listOf(opt.trackIndex))).build()
    }
}
