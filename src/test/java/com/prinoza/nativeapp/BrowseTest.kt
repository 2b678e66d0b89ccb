/*
 * Drives MainActivity through Compose UI tests under Robolectric on a tall screen, covering the
 * intro, home cache, discover feed, card photo paging, search, detail, favourites, recent views,
 * outgoing intents and reports. Backend state is seeded before launch through PelakApi calls made
 * with runBlocking and through StandIn.hook strings. Those strings inject delays or errors on a
 * path, approve listings and return table rows as JSON for assertions. Helpers wrap semantics
 * matchers: click and tab tell buttons from selectable tabs by isSelectable, and scrollTo and
 * waitUntil poll through compose.awaitCondition rather than asserting once.
 */
package com.prinoza.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Intro, home cache, feed, photos, search, detail, favourites, recent, intents, report. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class BrowseTest {
    /**
     * Launches no activity itself: each test starts its own ActivityScenario, through guest,
     * launchApp or ActivityScenario.launch, and this rule finds whatever composes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A direct client used on the test thread to log in, save listings and submit drafts without
     * going through the UI.
     */
    private val api = PelakApi()
    /**
     * Builds a listing id from one digit: n = 3 gives "d3d3d3d3-0000-4000-8000-000000000003". The
     * last group has twelve characters only when n is a single digit.
     */
    private fun id(n: Int) = "d$n".repeat(4) + "-0000-4000-8000-00000000000$n"
    /**
     * Matches a vertically scrollable node that can scroll to a child. onNode needs exactly one
     * such node, so while zero or two match, the scroll attempt in scrollTo throws and is retried.
     */
    private val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToNodeAction()
    /** Scrolls the list to a node, waiting for it to arrive. */
    private fun scrollTo(matcher: SemanticsMatcher) = waitUntil("scroll to $matcher") { runCatching { compose.onNode(list).performScrollToNode(matcher) }.isSuccess }
    /**
     * Excludes selectable nodes so a button sharing its label with a tab is not ambiguous, as in
     * the search steps where tab and click use the same text; tab is the mirror case.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction() and !isSelectable()).performClick()
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * A node with the label that accepts text. The tests use it for performTextInput and
     * performTextReplacement.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * Parses the JSON array the hook returns for a table name. Tests count its rows or read its
     * first row.
     */
    private fun table(name: String) = JSONArray(StandIn.hook("table?name=$name"))
    /**
     * Substring match over every node. Unlike onNode, it returns false instead of failing when
     * nothing matches, so it can sit inside polling conditions.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun login(email: String, password: String) = runBlocking { api.login(email, password) }
    /**
     * Resets the backend, then runs setup before the launch, so the seeded edits and fault hooks
     * are already in place when MainActivity makes its first request.
     */
    private fun guest(setup: () -> Unit = {}): ActivityScenario<MainActivity> {
        StandIn.reset(); setup()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Opens a feed card's detail. */
    private fun open(n: Int) {
        // Waits for the home heading first, since the scroll needs the feed list to exist.
        compose.waitForText("کشف پلاک")
        // A lazy list composes only nearby items, so the card is scrolled to before the click can
        // find it.
        scrollTo(hasTestTag("open-listing-${id(n)}"))
        compose.onNode(hasTestTag("open-listing-${id(n)}")).performClick()
        compose.waitForText("جزئیات آگهی")
    }

    /**
     * Collects the test tags that begin with "car-row-" in tree order, which the tests compare as
     * the on-screen row order. A node without a tag does not match.
     */
    private fun rowTags() = compose.onAllNodes(SemanticsMatcher("row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("car-row-") == true })
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    private fun waitUntil(what: String, condition: () -> Boolean) = compose.awaitCondition(what, condition = condition)

    /**
     * Logs in once, then saves the same columns to each listing: edit(SELLER, SELLER_PASSWORD,
     * cols, 1, 2, 5) writes to id(1), id(2) and id(5).
     */
    private fun edit(email: String, password: String, columns: JSONObject, vararg listings: Int) {
        val session = login(email, password)
        listings.forEach { runBlocking { api.saveListing(session, id(it), columns) } }
    }

    /** Opens the static gate as a new process finds it, so the next claim is the first and only its own state can refuse it. */
    private fun openColdStartGate() {
        // Reads the static coldStartGate field (get(null)) and its private claimed AtomicBoolean
        // by reflection. Renaming either field breaks this only at runtime.
        val gate = MainActivity::class.java.getDeclaredField("coldStartGate").apply { isAccessible = true }.get(null)
        (gate.javaClass.getDeclaredField("claimed").apply { isAccessible = true }.get(gate) as AtomicBoolean).set(false)
    }

    /** The intro alone fills the window: its canvas is the one clickable node, as large as the root, and no tab shows. */
    private fun introShown(): Boolean {
        // With no root, or with more than one (as when a dialog is open), the intro is not counted
        // as shown.
        val root = compose.onAllNodes(isRoot()).fetchSemanticsNodes().singleOrNull() ?: return false
        val canvas = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Equal sizes mean the clickable canvas covers the root. The missing tab label rules out
        // home content sitting under a full-size clickable node.
        return canvas.size == 1 && canvas[0].size == root.size && !shown("خانه")
    }

    @Test
    fun startupIntroPlaysOnAPlainColdStartOnly() {
        // A new process: an earlier test of this JVM may have claimed the static gate.
        openColdStartGate()
        // Freezing the clock keeps the intro on screen while it is checked. The clock must advance
        // again before home can appear.
        compose.mainClock.autoAdvance = false
        val app = launchApp()
        waitUntil("the intro covers the window") { introShown() }
        compose.mainClock.autoAdvance = true
        compose.waitForText("کشف پلاک")
        // Opened again, the gate is refused by the recreate's saved state alone.
        openColdStartGate()
        compose.mainClock.autoAdvance = false
        // Recreated with the clock frozen: a replayed intro would stay over the window, so seeing
        // the tab label after idle shows it did not play.
        app.recreate()
        compose.waitForIdle()
        assertTrue("no intro after a recreate", shown("خانه"))
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun homeShowsTheCachedCardsUntilTheFreshPageArrives() {
        // The file home writes its card cache to, in the app's cache directory.
        val cache = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "public_home_cards_v1.json")
        // The first run waits for a fresh card's action and then for a non-empty cache file, so
        // the second launch has a cache to read.
        guest().use {
            compose.waitForText("مشاهده مشخصات کامل")
            waitUntil("home cache written") { cache.length() > 0 }
        }
        // Retitles listing 5 after caching, so the cached and fresh cards show different titles.
        edit(SELLER, SELLER_PASSWORD, JSONObject().put("title", "دنا پلاس اتوماتیک"), 5)
        // Delays listing requests by 3000 ms on two requests, which keeps the cached cards up long
        // enough to observe.
        StandIn.hook("fault", """{"path":"/rest/v1/pelak_listings","times":2,"delay_ms":3000}""")
        // Launched without a reset, so both the cache file and the edited title survive.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("دنا پلاس توربو")
            assertFalse("a cached card has no actions", shown("مشاهده مشخصات کامل"))
            // The cached cards stay until fresh ones replace them: a card shows all along.
            waitUntil("cached cards replaced") { check(shown("دنا پلاس")) { "home showed no cards" }; !shown("دنا پلاس توربو") }
            compose.waitForText("دنا پلاس اتوماتیک")
            compose.waitForText("مشاهده مشخصات کامل")
        }
    }

    @Test
    fun discoverFeedRetriesAfterAnErrorAndFiltersQuickly() {
        guest {
            // Listings 1 to 5 are set in transit across two sellers, and listing 5 loses its
            // photos. The photo tab then leaves listing 5 out, and the ready tab shows its empty
            // message.
            val notReady = JSONObject().put("vehicle_status", "in_transit")
            edit(SELLER, SELLER_PASSWORD, notReady, 1, 2, 5)
            edit("dealer@pelak.example", "pelak-dealer-2", notReady, 3, 4)
            edit(SELLER, SELLER_PASSWORD, JSONObject().put("image_paths", JSONArray()), 5)
            // Answered after home has composed: a reply that lands during the first composition can go unseen under the test's dispatcher.
            StandIn.hook("fault", """{"path":"/rest/v1/pelak_listings","times":1000,"status":503,"delay_ms":1000}""")
        }.use {
            compose.waitForText("دریافت آگهی‌ها ناموفق بود.")
            // A count of zero clears the fault, so the retry gets a normal reply.
            StandIn.hook("fault", """{"path":"/rest/v1/pelak_listings","times":0}""")
            click("تلاش دوباره")
            compose.waitForText("دنا پلاس توربو")
            tab("عکس‌دار")
            compose.waitForText("هیوندای النترا 2000")
            assertFalse("the listing without photos is left out", shown("دنا پلاس توربو"))
            tab("آماده تحویل")
            compose.waitForText("آگهی مطابق این بخش پیدا نشد.")
            tab("تازه‌ها")
            compose.waitForText("دنا پلاس توربو")
        }
    }

    @Test
    fun cardPhotosPageThroughTheirOwnSignedPhotos() {
        // photoUrls is a static map keyed by "public|" plus the path. It is cleared so that only
        // signings made by this test are seen.
        PelakApi.photoUrls.clear()
        // Each id's last group uses characters 1 and 2 of the prefix: "e40e40e4" gives "40", so
        // the file is "e40e40e4-0000-4000-8000-000000000040.jpg".
        val (first, second) = listOf("e40e40e4", "e41e41e4").map { "b2222222-2222-4222-8222-222222222222/$it-0000-4000-8000-0000000000${it.substring(1, 3)}.jpg" }
        guest().use {
            /** The container's pager shows its first photo alone, and its second once swiped to. */
            fun pagesThroughBoth(container: SemanticsMatcher) {
                scrollTo(container)
                // A clickable row card merges its children, so its pager and counter are found unmerged.
                fun inside(matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(container), useUnmergedTree = true)
                waitUntil("first photo signed") { PelakApi.photoUrls.containsKey("public|$first") }
                // The second photo is still unsigned while page one shows, so signing happens per
                // page.
                assertFalse(PelakApi.photoUrls.containsKey("public|$second"))
                inside(hasText("۱/۲")).assertExists()
                inside(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performTouchInput { swipeRight() }
                // runCatching turns the failed assertion into false, so the poll keeps going until
                // the counter reads two of two.
                waitUntil("on the second page") { runCatching { inside(hasText("۲/۲")).assertExists() }.isSuccess }
                waitUntil("second photo signed") { PelakApi.photoUrls.containsKey("public|$second") }
            }
            compose.waitForText("کشف پلاک")
            pagesThroughBoth(hasTestTag("feed-card-${id(4)}"))
            // A search row's pager shows each page's own photo too.
            PelakApi.photoUrls.clear()
            tab("جستجو")
            click("جستجو")
            pagesThroughBoth(hasTestTag("car-row-${id(4)}"))
        }
    }

    @Test
    fun searchWithFiltersAndLoadMore() {
        // Creates 105 listings (100 through 204), each submitted and then approved through the
        // hook. This gives enough results for the load-more button to appear.
        guest {
            val seller = login(SELLER, SELLER_PASSWORD)
            for (n in 100..204) runBlocking {
                // Passes null rather than an id. The returned value is then used as the listing_id
                // to submit and approve.
                val listing = api.saveListing(seller, null, JSONObject().put("title", "نمونه $n").put("make", "کیا").put("city", "کرج")
                    .put("year", 2020).put("price", "5000000000").put("currency", "IRR").put("seller_phone", "+989120000001")
                    .put("vehicle_status", "ready").put("image_paths", JSONArray().put("${seller.userId}/e50e50e5-0000-4000-8000-000000000050.jpg")))
                api.submitDraft(seller, listing)
                StandIn.hook("approve", """{"listing_id":"$listing"}""")
            }
        }.use {
            tab("جستجو")
            click("فیلترها")
            field("شهر").performTextInput("تهران")
            // Scrolled first because the lower filter fields may lie below the visible sheet.
            field("قیمت از").performScrollTo().performTextInput("1000000000")
            field("حجم موتور از").performScrollTo().performTextInput("۱۵۰۰")
            compose.onNode(hasText("گران‌ترین") and isSelectable()).performScrollTo().performClick()
            click("بستن فیلترها")
            click("جستجو")
            compose.waitForText("تویوتا کرولا GLI")
            assertFalse(shown("پژو 206 تیپ 2 تمیز"))
            click("فیلترها")
            // Clearing the filters drops the city and price limits before the text search, so the
            // sample listings can match.
            compose.onNode(hasText("پاک کردن فیلترها")).performScrollTo().performClick()
            click("بستن فیلترها")
            field("جستجوی برند، مدل یا عنوان").performTextInput("نمونه")
            click("جستجو")
            // The last sample created shows first. Sample 100 appears only after the next page
            // loads.
            compose.waitForText("نمونه 204")
            // The escape is a zero-width non-joiner, which is part of the label and must match
            // exactly.
            scrollTo(hasText("نمایش آگهی\u200cهای بیشتر"))
            click("نمایش آگهی\u200cهای بیشتر")
            scrollTo(hasText("نمونه 100"))
        }
    }

    @Test
    fun detailShowsTheListingAndItsPhotosFullScreen() {
        guest().use {
            open(3)
            // The price and mileage are matched as formatted with Persian digits and separators.
            listOf("۱٬۶۵۰٬۰۰۰٬۰۰۰ تومان", "مشخصات خودرو", "۶۴٬۰۰۰ کیلومتر", "تهران", "وارداتی، بدون تصادف.").forEach { compose.waitForText(it) }
            val photo = hasContentDescription("تویوتا کرولا GLI") and hasClickAction()
            waitUntil("gallery photo") { exists(photo) }
            // The first of several matching gallery photos is the one clicked.
            compose.onAllNodes(photo)[0].performClick()
            val viewer = compose.onNode(isDialog())
            compose.onNode(hasText("۱/۳") and hasAnyAncestor(isDialog())).assertExists()
            viewer.performTouchInput { swipeRight() }
            compose.onNode(hasText("۲/۳") and hasAnyAncestor(isDialog())).assertExists()
            // Scoped to the dialog because the detail page also has a close button with the same
            // description. Once the dialog is gone, the unscoped lookup finds just one.
            compose.onNode(hasContentDescription("بستن") and hasAnyAncestor(isDialog())).performClick()
            waitUntil("viewer closed") { !exists(isDialog()) }
            compose.onNode(hasContentDescription("بستن")).performClick()
            compose.waitForText("کشف پلاک")
        }
    }

    @Test
    fun favouritesFromCardRowAndDetailListOnTabSix() {
        // A clickable node inside the container tagged "tag-id(n)" whose description or text
        // equals the label. The label tells the unsaved and saved states apart.
        val bookmark = { n: Int, label: String, tag: String -> hasAnyAncestor(hasTestTag("$tag-${id(n)}")) and (hasContentDescription(label) or hasText(label)) and hasClickAction() }
        guest().use {
            compose.waitForText("دنا پلاس توربو")
            compose.onNode(bookmark(5, "نشان", "feed-card")).performClick()
            // A guest's bookmark asks for login instead of saving.
            compose.waitForText("ورود به ولت")
        }
        // No reset before this launch, so the cache from the guest run shows first.
        launchApp(BUYER, BUYER_PASSWORD).use {
            // The cached cards show first, without the action: wait for the fresh card's.
            waitUntil("fresh card") { exists(bookmark(5, "نشان", "feed-card")) }
            compose.onNode(bookmark(5, "نشان", "feed-card")).performClick()
            waitUntil("card saved") { exists(bookmark(5, "حذف نشان", "feed-card")) }
            tab("جستجو")
            click("جستجو")
            scrollTo(hasTestTag("car-row-${id(4)}"))
            compose.onNode(bookmark(4, "نشان", "car-row")).performClick()
            waitUntil("row saved") { exists(bookmark(4, "حذف نشان", "car-row")) }
            scrollTo(hasTestTag("car-row-${id(3)}"))
            compose.onNode(hasTestTag("car-row-${id(3)}")).performClick()
            compose.waitForText("جزئیات آگهی")
            compose.onNode(hasContentDescription("نشان") and hasClickAction()).performScrollTo().performClick()
            waitUntil("detail saved") { exists(hasContentDescription("حذف نشان")) }
            tab("حساب")
            scrollTo(hasText("نشان‌شده‌ها"))
            click("نشان‌شده‌ها")
            // The loaded list (newest published first) replaces the one the toggles built.
            waitUntil("favourites loaded") { rowTags() == listOf(5, 4, 3).map { "car-row-${id(it)}" } }
            // Three backend rows, one for each place a listing was saved from.
            assertEquals(3, table("pelak_favorites").length())
            scrollTo(hasTestTag("car-row-${id(3)}"))
            compose.onNode(bookmark(3, "حذف نشان", "car-row")).performClick()
            waitUntil("unsaved from its row") { !shown("تویوتا کرولا GLI") }
            assertEquals(2, table("pelak_favorites").length())
            // Unsaved while the tab's load is slow: the list that lands leaves it out.
            tab("حساب")
            scrollTo(hasText("نشان‌شده‌ها"))
            // Delays listing requests by 3000 ms, so the favourites load is still running when
            // listing 4 is unsaved.
            StandIn.hook("fault", """{"path":"/rest/v1/pelak_listings","delay_ms":3000}""")
            click("نشان‌شده‌ها")
            // Unsaves the row that is still showing from the list the toggles built.
            compose.onNode(bookmark(4, "حذف نشان", "car-row")).performClick()
            waitUntil("unsaved while loading") { table("pelak_favorites").length() == 1 }
            // The late list must omit listing 4, which was unsaved after its request began.
            waitUntil("loaded without it") { rowTags() == listOf("car-row-${id(5)}") }
        }
    }

    @Test
    fun openedListingsShowNewestFirstOnTabSeven() {
        launchApp(BUYER, BUYER_PASSWORD).use {
            open(4)
            compose.onNode(hasContentDescription("بستن")).performClick()
            open(5)
            compose.onNode(hasContentDescription("بستن")).performClick()
            tab("حساب")
            scrollTo(hasText("بازدیدهای اخیر"))
            click("بازدیدهای اخیر")
            compose.waitForText("هیوندای النترا 2000")
            // Listing 5 was opened last, so it comes first.
            assertEquals(listOf("car-row-${id(5)}", "car-row-${id(4)}"), rowTags())
        }
    }

    @Test
    fun detailSharesCallsAndTextsTheSeller() {
        guest().use {
            open(5)
            // Each call takes the next started activity from the shadow application. Calls must
            // follow the order of the clicks that start them.
            val started = { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity }
            click("اشتراک‌گذاری")
            val chooser = started()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser carries the actual send intent in EXTRA_INTENT.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("دنا پلاس توربو"))
            // The contact button reveals the call and SMS options, which are clicked next.
            click("تماس با فروشنده")
            click("تماس")
            started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:09120000001", it.dataString) }
            click("پیامک")
            started().let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals("smsto:09120000001", it.dataString)
                assertTrue(it.getStringExtra("sms_body")!!.contains("دنا پلاس توربو"))
            }
            // Another listing opens with its contact options closed.
            compose.onNode(hasContentDescription("بستن")).performClick()
            // Opening listing 4 shows the contact button again rather than the options left open
            // on listing 5.
            open(4)
            compose.waitForText("تماس با فروشنده")
        }
    }

    @Test
    fun reportNeedsTenCharactersAndReachesTheBackend() {
        launchApp(BUYER, BUYER_PASSWORD).use {
            open(5)
            click("گزارش")
            compose.waitForText("گزارش آگهی")
            // This reason is stored as "wrong_info" in the report row.
            click("اطلاعات نادرست")
            // A five-letter word is under the ten-character minimum, so sending stays disabled.
            field("توضیحات (دست‌کم ۱۰ نویسه)").performTextInput("کوتاه")
            compose.onNode(hasText("ارسال گزارش") and hasClickAction()).assertIsNotEnabled()
            // Replacement rather than input, so the short text is not kept in front of the new
            // one.
            field("توضیحات (دست‌کم ۱۰ نویسه)").performTextReplacement("کارکرد واقعی بیشتر است.")
            compose.onNode(hasText("ارسال گزارش") and hasClickAction()).assertIsEnabled().performClick()
            waitUntil("dialog closed") { !shown("گزارش آگهی") }
            val report = table("pelak_listing_reports").getJSONObject(0)
            // Reads three fields into one list, so a mismatch shows every value at once.
            assertEquals(listOf(id(5), "wrong_info", "کارکرد واقعی بیشتر است."), listOf("listing_id", "reason", "details").map(report::getString))
        }
    }
}
