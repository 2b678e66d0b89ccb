package com.prinoza.nativeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    companion object {
        /** What earlier classes renamed or archived must not decide the feed: the seed again before the start. */
        @JvmStatic
        @BeforeClass
        fun standIn() = StandIn.reset()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheHomeFeedWithTheSeededListings() {
        compose.onNodeWithText("کشف پلاک").assertIsDisplayed()
        // The newest seeded listing comes first, fetched through PelakApi.published from the stand-in.
        compose.waitForText("دنا پلاس توربو")
        compose.onNodeWithText("دنا پلاس توربو", substring = true).assertIsDisplayed()
    }
}
