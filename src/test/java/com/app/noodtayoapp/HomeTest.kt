/*
 * Checks the home screen end to end against the stub server: the splash, loading, the error and
 * offline dialogs, category and search filters, favourites and read notifications kept across
 * launches, the NEW badge, carousel taps, the footer and the update offer. Tests that change
 * served data call server.write before launching. Texts such as World Report come from the served
 * stub files.
 */
package com.app.noodtayoapp

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.app.noodtayoapp.data.NotificationRepository
import com.app.noodtayoapp.ui.splash.SPLASH_MILLIS
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Finds the scrollable list by its scroll-to-index action and by a child showing either the
     * first generated channel or a stub channel, so it works with both data sets.
     */
    private val channelList get() = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Channel 0") or hasText("World Report")))

    @Test
    fun startShowsSplashThenHomeWithScreenKeptOnInPortrait() {
        launch()
        // The splash's app name over the home's top bar
        compose.onAllNodesWithText("NoodTayo").assertCountEquals(2)
        // The extra 100 ms moves past the splash delay, so only the top bar's name remains.
        compose.mainClock.advanceTimeBy(SPLASH_MILLIS + 100)
        compose.onAllNodesWithText("NoodTayo").assertCountEquals(1)
        awaitText("World Report")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun spinnerWhileLoading() {
        // Port 0 binds a free port that accepts connections but never answers, so the channel
        // fetch stays pending and the spinner stays up. use closes the socket afterwards.
        ServerSocket(0).use { silent ->
            System.setProperty("noodtayo.channels.url", "http://127.0.0.1:${silent.localPort}/channels.json")
            launch()
            compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
                .assertExists()
        }
    }

    @Test
    fun badJsonShowsErrorAndRetryRefetches() {
        server.write("channels.json", "not json")
        launch()
        awaitText("Retry")
        // A JSON error is no network failure
        compose.onNodeWithText("Try Again").assertDoesNotExist()
        // Restores the stub file, so Retry now loads real channels.
        server.write("channels.json", File("stubs/channels.json").readText())
        compose.onNodeWithText("Retry").performClick()
        awaitText("World Report")
    }

    @Test
    fun categoryFiltersTheListAndScrollsToTop() {
        // Builds 60 channels, with the first 30 in Alpha and the rest in Beta, so Channel 30 is
        // the first Beta entry.
        server.write("channels.json", JSONArray((0 until 60).map {
            JSONObject().put("id", "c$it").put("name", "Channel $it").put("url", "u")
                .put("category", if (it < 30) "Alpha" else "Beta")
        }).toString())
        launch()
        awaitText("Channel 0")
        // Scrolling first makes the next assertion prove the list returns to the top. Without
        // that, index 25 of the Beta list would be Channel 55, and Channel 30 would be off screen.
        channelList.performScrollToIndex(25)
        compose.onNodeWithContentDescription("Categories").performClick()
        // hasAnyAncestor(isPopup()) picks the menu entry rather than a channel's category text.
        compose.onNode(hasText("Beta") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Channel 30").assertIsDisplayed()
        compose.onNodeWithText("Channel 0").assertDoesNotExist()
    }

    @Test
    fun searchFiltersByNameAndCloseLeavesSearch() {
        home()
        compose.onNodeWithContentDescription("Search").performClick()
        // The field must take focus when opened. The lower-case query still matches Goal TV.
        compose.onNode(hasSetTextAction()).assertIsFocused().performTextInput("goal")
        compose.onNodeWithText("Goal TV").assertExists()
        compose.onNodeWithText("World Report").assertDoesNotExist()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        // Classic Films reappearing shows that closing search also clears the filter.
        compose.onNodeWithText("Classic Films").assertExists()
    }

    @Test
    fun starTogglesFavouriteKeptAcrossLaunches() {
        home()
        compose.onNodeWithContentDescription("Favorite World Report").performClick()
        compose.onNodeWithContentDescription("Unfavorite World Report").assertExists()
        // Closing and relaunching keeps the server and its files, so the favourite can only come
        // back from what the app stored.
        controller.close()
        home()
        compose.onNodeWithContentDescription("Unfavorite World Report").performClick()
        compose.onNodeWithContentDescription("Favorite World Report").assertExists()
    }

    @Test
    fun newBadgeOnlyOnRecentChannel() {
        home()
        compose.onAllNodesWithText("NEW").assertCountEquals(1)
        // Badge and name must sit in one merged node, so the badge belongs to that channel's row.
        compose.onNode(hasText("NEW") and hasText("Nood News 24")).assertExists()
    }

    @Test
    fun carouselChannelPlaysWhenTapped() {
        home()
        awaitText("Cinema Max")
        // The name can match more than one node, so the first match is tapped. The expected id f3
        // comes from the served carousel data.
        compose.onAllNodesWithText("Cinema Max")[0].performClick()
        assertEquals("f3", viewModel.inlineChannel.value?.id)
    }

    @Test
    fun bellShowsUnreadMessageAndCloseMarksItRead() {
        home()
        // hasUnread becomes true only once the notification has loaded, so the test waits before
        // tapping the bell.
        await { viewModel.hasUnread.value }
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.onNodeWithText("Welcome to NoodTayo").assertIsDisplayed()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Welcome to NoodTayo").assertDoesNotExist()
        // Closing the message stores its number, which the served notification gives as 3.
        assertEquals(3, NotificationRepository.getLastReadNumber(activity))
        controller.close()
        home()
        // After relaunch the test waits for the notification to load again. The stored number then
        // keeps it read.
        await { viewModel.notification.value != null }
        assertFalse(viewModel.hasUnread.value)
    }

    @Test
    fun listEndsWithFooter() {
        home()
        // Index 12 lies past the stub channels, where the footer is.
        channelList.performScrollToIndex(12)
        compose.onNodeWithText("Version 1.0").assertIsDisplayed()
    }

    @Test
    fun higherVersionOffersDownloadAndWebsite() {
        server.write(
            "version-phone.json",
            """{"version_code":2,"version_name":"2.0","apk_url":"{{base}}/app.apk","release_notes":"Faster","website_url":"{{base}}/site"}""",
        )
        home()
        awaitText("Download Now")
        // The application's shadow records started activities, and nextStartedActivity returns
        // them in start order.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        compose.onNodeWithText("Download Now").performClick()
        assertEquals("http://127.0.0.1:${server.port}/app.apk", started.nextStartedActivity.dataString)
        compose.onNodeWithText("Visit Website").performClick()
        assertEquals("http://127.0.0.1:${server.port}/site", started.nextStartedActivity.dataString)
    }

    @Test
    fun equalVersionShowsNoUpdate() {
        home()
        // Waiting for the version data makes the missing button meaningful: the served version is
        // not higher than the app's.
        await { viewModel.updateInfo.value != null }
        compose.onNodeWithText("Download Now").assertDoesNotExist()
    }

    @Test
    fun noInternetDialogTryAgainRefetches() {
        // With the server down before launch, every fetch fails to connect, and the app shows the
        // no-internet dialog rather than Retry.
        server.stop()
        launch()
        awaitText("Try Again")
        // start() reuses the same port and directory, so the app's addresses stay valid.
        server.start()
        compose.onNodeWithText("Try Again").performClick()
        awaitText("World Report")
        compose.onNodeWithText("Try Again").assertDoesNotExist()
        // Try Again must refetch the carousel as well as the channels.
        assertTrue(viewModel.carousel.value.isNotEmpty())
    }
}
