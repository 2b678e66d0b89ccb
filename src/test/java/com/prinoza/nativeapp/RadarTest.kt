/*
 * Exercises the buyer's radar rules and their alerts. Two tests drive the running app through its
 * Compose UI after launchApp, and two call PelakApi.saveRadar, RadarRule.label and radarPrice
 * directly. The UI helpers build on each other: show waits until a node can be scrolled to or
 * already exists, tap and type call show first, and makeRule chains them to open the form from the
 * account tab and save one rule. Server data is changed outside the UI through PelakApi calls and
 * StandIn.hook, and the refresh button is then pressed so the screen reloads before anything is
 * checked.
 */
package com.prinoza.nativeapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RadarTest {
    /**
     * An empty rule sets no content of its own; it finds the Compose hierarchy of whatever
     * activity launchApp starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Id of a listing that SELLER owns. The second test renews and reprices it through the API,
     * and opening its alert shows its detail title.
     */
    private val dena = "d5d5d5d5-0000-4000-8000-000000000005"

    /** Waits until the panel's list can scroll to [node] (or it shows outside a list, as in a dialog). */
    private fun show(node: SemanticsMatcher) = compose.awaitCondition(node.description) {
        // onNode throws when there is no scrollable node or more than one, and performScrollToNode
        // throws when the target is absent, so either failure falls back to a plain existence
        // check; awaitCondition retries the whole test until one side succeeds.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(node) }.isSuccess ||
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches a substring, so a longer label still counts; tap(text) below matches exact text
     * instead.
     */
    private fun show(text: String) = show(hasText(text, substring = true))

    private fun tap(node: SemanticsMatcher) {
        show(node)
        // The first match in tree order is clicked when a label appears on several nodes.
        compose.onAllNodes(node)[0].performClick()
    }

    /**
     * An exact match, so tap("حذف") hits only the dialog's button and not the row buttons whose
     * longer text starts with the same word.
     */
    private fun tap(text: String) = tap(hasText(text))

    private fun type(label: String, text: String) {
        show(label)
        // The enabled check is retried instead of asserted once, so typing starts only after the
        // field reports enabled.
        compose.awaitCondition(label) { runCatching { compose.onNodeWithText(label).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(label).performTextInput(text)
    }

    /** The buyer's way in: account tab, "رادار", then a rule typed into the form. */
    private fun makeRule(make: String, model: String, budget: String = "", priceDrop: Boolean = false) {
        tap("حساب")
        tap("رادار")
        // The counter must read 0 before the form is filled, so the buyer is expected to start
        // with no rules.
        show("رادارهای من (0 از ۲۰)")
        type("برند", make)
        type("مدل", model)
        // An empty budget leaves the field untouched.
        if (budget.isNotEmpty()) type("سقف بودجه", budget)
        if (priceDrop) {
            show("کاهش قیمت")
            // The second toggleable in tree order is taken as the price-drop switch; show has just
            // brought its label into view.
            compose.onAllNodes(isToggleable())[1].performClick()
        }
        tap("ذخیره رادار")
        // The counter moving to 1 confirms the save reached the list.
        show("رادارهای من (1 از ۲۰)")
    }

    @Test
    fun ruleIsMadePausedResumedSwitchedAndDeletedWithinTwentySlots() {
        launchApp(BUYER, BUYER_PASSWORD)
        makeRule("پژو", "206", budget = "900000")
        // The typed budget 900000 comes back with Persian digits and grouping, joined to make and
        // model by dashes.
        show("پژو — 206 — ۹۰۰٬۰۰۰ تومان")
        show("فعال | اعلان گوشی خاموش")
        tap("توقف")
        show("متوقف | اعلان گوشی خاموش")
        tap("فعال\u200cسازی")
        show("فعال | اعلان گوشی خاموش")
        tap("فعال کردن اعلان گوشی")
        show("فعال | اعلان گوشی فعال")
        // The rules table comes back as raw JSON text, so these contains checks depend on its
        // exact key–value spacing; passing stored as the message prints the table on failure.
        val stored = StandIn.hook("table?name=pelak_radar_rules")
        assertTrue(stored, stored.contains("\"notify_device\": true") && stored.contains("\"make\": \"پژو\""))
        tap("خاموش کردن اعلان گوشی")
        show("فعال | اعلان گوشی خاموش")
        // Nineteen more rules from elsewhere fill the twenty slots: saving is refused in the app.
        val buyer = runBlocking { PelakApi().login(BUYER, BUYER_PASSWORD) }
        // Nineteen calls for slots 2 to 20 fill every slot next to the rule made in the UI.
        runBlocking { for (slot in 2..20) PelakApi().saveRadar(slot, true, false, null, "سایپا", "", "", false, buyer) }
        tap("بازخوانی رادار")
        show("رادارهای من (20 از ۲۰)")
        // With 20 of 20 rules the save button is disabled.
        compose.onNodeWithText("ذخیره رادار").assertIsNotEnabled()
        // Each rule row has its own delete button, so the sibling holding the Peugeot label picks
        // the right one.
        tap(hasText("حذف این قاعده") and hasAnySibling(hasText("پژو — 206", substring = true)))
        show("حذف دائمی قاعده؟")
        tap("حذف")
        show("رادارهای من (19 از ۲۰)")
        compose.onNodeWithText("ذخیره رادار").assertIsEnabled()
        // Zero nodes with the label proves the deleted rule left the list.
        assertEquals(0, compose.onAllNodesWithText("پژو — 206", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun publishedAndCheaperListingAlertsAreOpenedAndMarkedRead() {
        launchApp(BUYER, BUYER_PASSWORD)
        makeRule("ایران خودرو", "دنا", priceDrop = true)
        // The seller renews the listing (published anew), then lowers its price.
        runBlocking {
            val api = PelakApi()
            val seller = api.login(SELLER, SELLER_PASSWORD)
            api.renewMyListing(seller, dena)
            // Prices are stored in rials and shown in toman: 6000000000 rials becomes ۶۰۰٬۰۰۰٬۰۰۰
            // تومان, one tenth.
            api.saveListing(seller, dena, JSONObject().put("price", "6000000000"))
        }
        tap("بازخوانی رادار")
        // Two unread alerts are expected: one for the renewed listing and one for its lower price.
        show("صندوق اعلان‌ها (2 خوانده‌نشده)")
        show("قیمت قبلی: ۶۳۰٬۰۰۰٬۰۰۰ تومان")
        show("قیمت: ۶۰۰٬۰۰۰٬۰۰۰ تومان")
        tap("مشاهده آگهی")
        compose.waitForText("دنا پلاس توربو")
        compose.onNodeWithContentDescription("بستن").performClick()
        // Marking one alert read drops the unread count from 2 to 1.
        tap("خوانده شد")
        show("صندوق اعلان‌ها (1 خوانده‌نشده)")
        // Once the listing is withdrawn, its alert says so instead of opening it.
        StandIn.hook("archive", "{\"listing_id\":\"$dena\"}")
        tap("مشاهده آگهی")
        show("آگهی دیگر در دسترس نیست.")
    }

    @Test
    fun saveRadarRefusesBadSlotsNoAlertKindAndBudgetsOutOfRange() {
        // An empty session is enough because every case must be refused by the argument checks
        // before any request.
        val session = PelakSession("", "", "", "", 0)
        // Cases: slots 0 and 21 fall outside 1..20, false in the alerts position with the next
        // flag false leaves no alert kind, and budgets of 0 and 1_000_000_000_001 fall outside the
        // accepted range.
        for ((slot, alerts, budget) in listOf(Triple(0, true, null), Triple(21, true, null), Triple(1, false, null), Triple(1, true, 0L), Triple(1, true, 1_000_000_000_001L))) {
            assertThrows(IllegalArgumentException::class.java) {
                runBlocking { PelakApi().saveRadar(slot, alerts, false, budget, "پژو", "", "", true, session) }
            }
        }
    }

    @Test
    fun ruleLabelAndAlertPriceReadInPersian() {
        // A rule budget is read in toman, so 150_000 prints as ۱۵۰٬۰۰۰ تومان, while radarPrice
        // below divides rials by ten: 1500000 IRR gives the same text.
        assertEquals("پژو — 206 — تهران — ۱۵۰٬۰۰۰ تومان", RadarRule("r", 1, "پژو", "206", "تهران", 150_000, true, true, false, false).label())
        // A blank make and an empty city are dropped from the label, leaving only the model.
        assertEquals("206", RadarRule("r", 1, " ", "206", "", null, true, true, false, false).label())
        assertEquals("همه خودروها", RadarRule("r", 1, "", "", "", null, true, true, false, false).label())
        assertEquals("۱۵۰٬۰۰۰ تومان", radarPrice("1500000", "IRR"))
        // A non-IRR price keeps its decimals with a Persian separator and its currency code.
        assertEquals("۱۲٫۵ USD", radarPrice("12.5", "USD"))
        assertEquals("نامشخص", radarPrice(null, "IRR"))
        assertEquals("نامشخص", radarPrice("بی‌قیمت", "IRR"))
    }
}
