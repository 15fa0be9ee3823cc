/*
 * Gives each test a stub server and a compose rule, plus helpers that start MainActivity, get past
 * the splash and poll for texts while moving Robolectric's main looper. Subclasses call launch or
 * home first. activity and viewModel read the current controller, so they cannot be used before
 * either call.
 */
package com.app.noodtayoapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.app.noodtayoapp.data.ChannelViewModel
import com.app.noodtayoapp.ui.splash.SPLASH_MILLIS
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity started as the app starts, with the remote JSON served from a copy of stubs/. */
abstract class AppTest {
    val server = StubServer()
    val compose = createEmptyComposeRule()

    /**
     * The outer rule's before runs first and its after runs last, so the server is up for the
     * whole compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Reads the activity's own ViewModelStore, so it returns the instance already stored for this
     * activity and creates one only if none is stored.
     */
    val viewModel: ChannelViewModel get() = ViewModelProvider(activity)[ChannelViewModel::class.java]

    fun launch() {
        // setup() drives create, start, resume and visible, so the activity is on screen when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Launches and waits until the splash is gone and the channels are listed. */
    fun home() {
        launch()
        // The compose main clock drives the splash's delay, and advancing it by exactly
        // SPLASH_MILLIS lets that delay end.
        compose.mainClock.advanceTimeBy(SPLASH_MILLIS)
        awaitText("World Report")
    }

    fun awaitText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Robolectric's clock stands still unless moved; the player's threads wait on it.
    fun await(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll moves the main looper 20 ms before checking. waitUntil fails the test once 15
        // 000 ms pass without the condition holding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    @After
    fun closeActivity() {
        // A test that fails before launching leaves controller unset, so closing is skipped.
        if (::controller.isInitialized) controller.close()
    }
}
