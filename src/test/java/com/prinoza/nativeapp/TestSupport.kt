package com.prinoza.nativeapp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Seeded accounts of stubs/seed.json. */
const val SELLER = "seller@pelak.example"
const val SELLER_PASSWORD = "pelak-seller-1"
const val BUYER = "buyer@pelak.example"
const val BUYER_PASSWORD = "pelak-buyer-3"

/** Waits, idling the main looper, until [condition] holds (network replies arrive off the main thread). */
fun ComposeTestRule.awaitCondition(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(50)
    }
}

/** Waits until a node shows text. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    awaitCondition("no node shows \"$text\"", timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Resets the stand-in, stores a session of [email] (none when null) as a restart would find it, and starts the app (from [intent] when given). */
fun launchApp(email: String? = null, password: String? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
    StandIn.reset()
    val store = PelakSessionStore(ApplicationProvider.getApplicationContext())
    store.clear()
    if (email != null) store.save(runBlocking { PelakApi().login(email, password!!) })
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}
