/*
 * Draws the home screen from ChannelViewModel's flows. The parts are a top bar that can switch to
 * a search field, the inline player with its status row, a featured carousel, a category dropdown
 * and the channel list, with the notification card drawn last so it sits above everything.
 * Channels are filtered twice: by category in the ViewModel, then by the search query here. A tap
 * on a channel passes a list and the channel's index in it, so the ViewModel picks the channel
 * without knowing about the filters. Search text, the dropdown and the card's visibility are local
 * UI state, and everything else comes from the ViewModel.
 */
package com.app.noodtayoapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.noodtayoapp.R
import com.app.noodtayoapp.data.Channel
import com.app.noodtayoapp.data.ChannelRepository
import com.app.noodtayoapp.data.ChannelUiState
import com.app.noodtayoapp.data.ChannelViewModel
import com.app.noodtayoapp.data.StreamStatus
import com.app.noodtayoapp.ui.player.PlayerScreen

/** The app's typeface (res/font/manrope_*), used by every screen. */
val manropeFont = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

/**
 * Screen background, a shade darker than the Surface used for the notification card.
 */
private val Background = Color(0xFF121212)
/**
 * Same value as DialogBackground in the dialogs.
 */
private val Surface = Color(0xFF1E1E1E)
/**
 * Amber for the LOADING status and for filled favourite stars.
 */
private val Accent = Color(0xFFFFC107)

/**
 * Every flow is collected and read in this function, so a new emission from any of them recomposes
 * the screen.
 */
@Composable
fun HomeScreen(viewModel: ChannelViewModel) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val channels by viewModel.filteredChannels.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val carousel by viewModel.carousel.collectAsState()
    val inlineChannel by viewModel.inlineChannel.collectAsState()
    val player by viewModel.player.collectAsState()
    val streamStatus by viewModel.streamStatus.collectAsState()
    val notification by viewModel.notification.collectAsState()
    val hasUnread by viewModel.hasUnread.collectAsState()
    // These use remember, not rememberSaveable, so search mode, the query and the open card are
    // lost on a configuration change.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var showNotification by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var because CategorySelectAction
    // receives the state itself.
    val showCategoryDropdown = remember { mutableStateOf(false) }
    // Shared by the channel list and the category effect below.
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    // One colour set reused by the Retry, Retry Channel and Close buttons.
    val buttonColors = ButtonDefaults.buttonColors(containerColor = Color.White)

    // Restarts whenever the selected category changes, cancelling any run still in progress.
    LaunchedEffect(selectedCategory, block = ScrollToTopEffect(listState))

    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar: the app name, or the search field while searching
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While searching, the title and the search and notification icons give way to the
                // field and a close icon.
                if (searching) {
                    TextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = TextStyle(fontFamily = manropeFont),
                        modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    )
                    // Keyed on Unit, so it runs once each time the field enters composition, which
                    // is each time search opens. By then the field's modifier has attached
                    // focusRequester.
                    LaunchedEffect(Unit, block = FocusRequestEffect(focusRequester))
                    // Clearing the query on close returns the list to the category filter alone.
                    IconButton(onClick = { searching = false; query = "" }, content = HomeScreenSingletons.closeIcon)
                } else {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = manropeFont,
                        modifier = Modifier.weight(1f),
                    )
                    // The semantics label gives this button a spoken name, since the drawn search
                    // icon has no description of its own.
                    IconButton(
                        onClick = { searching = true },
                        modifier = Modifier.semantics { contentDescription = "Search" },
                        content = HomeScreenSingletons.searchIcon,
                    )
                    Box {
                        IconButton(onClick = { showNotification = true }, content = HomeScreenSingletons.notificationsIcon)
                        // An 8dp red dot, inset 10dp from the button's top-right corner, marks an
                        // unread notification.
                        if (hasUnread) {
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(10.dp).size(8.dp)
                                    .background(Color.Red, CircleShape)
                            )
                        }
                    }
                }
            }

            // Inline player with the channel's name and stream status
            inlineChannel?.let { channel ->
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                    // The box fixes a full-width 16:9 area, so its size does not depend on the
                    // player's content.
                    PlayerScreen(player = player, viewModel = viewModel)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        channel.name, color = Color.White, fontWeight = FontWeight.Bold,
                        fontFamily = manropeFont, modifier = Modifier.weight(1f),
                    )
                    // The enum's name is the label, so it reads LIVE, LOADING or OFFLINE.
                    Text(
                        streamStatus.name, fontSize = 11.sp, fontFamily = manropeFont,
                        color = when (streamStatus) {
                            StreamStatus.LIVE -> Color(0xFF4CAF50)
                            StreamStatus.LOADING -> Accent
                            StreamStatus.OFFLINE -> Color(0xFFF44336)
                        },
                    )
                    // Retry appears only after the player reports an error, and it rebuilds the
                    // same channel.
                    if (streamStatus == StreamStatus.OFFLINE) {
                        Button(
                            onClick = viewModel::retryInlinePlayer, colors = buttonColors,
                            modifier = Modifier.padding(start = 8.dp), content = HomeScreenSingletons.retryChannelButtonContent,
                        )
                    }
                    // Closing clears the inline channel, which removes this whole section.
                    IconButton(onClick = viewModel::closeInlinePlayer, content = HomeScreenSingletons.closeIcon)
                }
            }

            // Carousel of featured channels
            if (carousel.isNotEmpty()) {
                // Hidden while the carousel is empty, including before its fetch succeeds.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A carousel tap passes the carousel list and its own index, not the main
                    // channel list.
                    items(carousel.size) { index ->
                        Box(
                            modifier = Modifier.size(width = 140.dp, height = 72.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF3949AB))
                                .clickable(onClick = OpenChannelAction(viewModel, context, carousel, index))
                                .padding(8.dp),
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            Text(
                                carousel[index].name, color = Color.White, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, fontFamily = manropeFont,
                            )
                        }
                    }
                }
            }

            // Category dropdown
            Box(modifier = Modifier.padding(horizontal = 4.dp)) {
                TextButton(onClick = { showCategoryDropdown.value = true }) {
                    Text(selectedCategory, color = Color.White, fontFamily = manropeFont)
                    Icon(Icons.Filled.ArrowDropDown, "Categories", tint = Color.White)
                }
                // The menu anchors to this Box. Choosing a category goes through
                // CategorySelectAction, which is given the open flag.
                DropdownMenu(
                    expanded = showCategoryDropdown.value,
                    onDismissRequest = { showCategoryDropdown.value = false },
                ) {
                    // The categories list always starts with All.
                    categories.forEach { cat ->
                        DropdownMenuItem(
                            text = { Text(cat, fontFamily = manropeFont) },
                            onClick = CategorySelectAction(viewModel, cat, showCategoryDropdown),
                        )
                    }
                }
            }

            // Channel list
            when (val state = uiState) {
                is ChannelUiState.Loading -> Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color.White)
                }

                is ChannelUiState.Error -> Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shows the ViewModel's error message, or its fallback text when the error had
                    // none.
                    Text(state.message, color = Color.White, fontFamily = manropeFont, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // fetchChannels puts the state back to Loading, so the spinner replaces this
                    // block.
                    Button(onClick = viewModel::fetchChannels, colors = buttonColors, content = HomeScreenSingletons.retryButtonContent)
                }

                is ChannelUiState.Success -> {
                    // The unfiltered list from the state, used only to find the tapped channel's
                    // position.
                    val allChannels = state.channels
                    // A case-insensitive substring match on top of the category filter: the query
                    // news keeps Daily News, and a blank query such as spaces keeps every channel.
                    val visible = channels.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                    // The weight gives the list the remaining height, so it scrolls below the
                    // fixed parts above.
                    LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                        // Items are keyed by channel id, so each row keeps its identity when the
                        // filters change.
                        items(
                            count = visible.size,
                            key = ItemsIndexedKeyFn({ _, item -> (item as Channel).id }, visible),
                            contentType = ItemsIndexedNullContentTypeFn(visible),
                        ) { index ->
                            val channel = visible[index]
                            // Favourites are matched by channel name, the same key that
                            // toggleFavorite stores.
                            val favorite = channel.name in favorites
                            // indexOf finds the channel's position in the full list. A channel
                            // shown first under Sports may sit at index 7 there, and 7 is the
                            // index the ViewModel receives.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(
                                        onClick = OpenChannelAction(viewModel, context, allChannels, allChannels.indexOf(channel))
                                    )
                                    .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        channel.name, color = Color.White, fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold, fontFamily = manropeFont,
                                    )
                                    Text(
                                        channel.category, color = Color.White.copy(alpha = 0.6f),
                                        fontSize = 12.sp, fontFamily = manropeFont,
                                    )
                                }
                                if (ChannelRepository.isNew(channel.dateAdded)) {
                                    Text(
                                        "NEW", color = Color.White, fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold, fontFamily = manropeFont,
                                        modifier = Modifier.background(Color(0xFFCC0000), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                    )
                                }
                                // The star is a separate click target, so tapping it toggles the
                                // favourite without opening the channel.
                                IconButton(onClick = ToggleFavoriteAction(viewModel, channel)) {
                                    // Icon, description and tint all follow the favourite state,
                                    // so the spoken description names the action a tap will take.
                                    Icon(
                                        imageVector = if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                        contentDescription = if (favorite) "Unfavorite ${channel.name}" else "Favorite ${channel.name}",
                                        tint = if (favorite) Accent else Color.White,
                                    )
                                }
                            }
                        }
                        // The footer goes in as the last item, after every visible channel.
                        item(content = HomeScreenSingletons.footerItem)
                    }
                }
            }
        }

        // Notification message over the home; the layer swallows touches meant for the home
        val message = notification
        // The local copy of notification lets the compiler smart-cast it to non-null, which a
        // delegated property does not allow. The card needs both the open flag and a fetched
        // message.
        if (showNotification && message != null) {
            // Drawn after the Column in the same Box, so it lies on top and dims the screen with
            // 70% black.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))
                    .pointerInput(Unit, HomeScreenPointerHandler),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(32.dp).background(Surface, RoundedCornerShape(12.dp)).padding(20.dp)
                ) {
                    Text(
                        message.title, color = Color.White, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, fontFamily = manropeFont,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(message.body, color = Color.White.copy(alpha = 0.8f), fontFamily = manropeFont)
                    Spacer(Modifier.height(16.dp))
                    // Marks the message read before hiding the card, which also clears the unread
                    // dot.
                    Button(
                        onClick = { viewModel.markNotificationRead(); showNotification = false },
                        colors = buttonColors,
                        modifier = Modifier.align(Alignment.End),
                        content = HomeScreenSingletons.closeButtonContent,
                    )
                }
            }
        }
    }
}

/**
 * Shows the app name and the installed version name at the end of the channel list.
 */
@Composable
fun HomeFooter() {
    val context = LocalContext.current
    // The package info is read once and remembered, not on every recomposition.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_name), color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = manropeFont,
        )
        Text("Version $version", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, fontFamily = manropeFont)
    }
}
