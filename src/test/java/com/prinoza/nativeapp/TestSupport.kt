package com.prinoza.nativeapp

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

/** Waits, idling the main looper, until a node shows text (network replies arrive off the main thread). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "no node shows \"$text\"" }
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(50)
    }
}
