/*
 * Drives the app under Robolectric against the backend that StandIn runs. It checks the social bar
 * on feed cards and on the listing detail, then the comments sheet and the social profile page,
 * and then calls PelakApi and NativeSocialState directly. The UI tests start through launchApp,
 * which resets the backend and stores a session, so each test begins from the seed. table reads
 * the backend's rows back to confirm what a tap wrote. Logins and posts run blocking on the test
 * thread before the screen is driven, and every tap first waits for an enabled match because
 * replies arrive off the main thread.
 */
package com.prinoza.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Random
import javax.imageio.ImageIO
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The social bar, the comments sheet and the social profile, then the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class SocialTest {
    /**
     * The rule owns no activity: each test launches its own through launchApp, and the rule only
     * finds and drives the Compose hierarchy of whatever is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Id of the seeded listing that every test acts on, used in the feed card tag, the detail tag
     * and the body of each post.
     */
    private val dena = "d5d5d5d5-0000-4000-8000-000000000005"
    private val api = PelakApi()
    /**
     * Restricts a matcher to nodes inside this listing's feed card, so the same labels on other
     * cards or on the detail screen do not match.
     */
    private val card = hasAnyAncestor(hasTestTag("feed-card-$dena"))

    /**
     * Blocking login that returns the session passed to api calls; dealer() spells its credentials
     * here because TestSupport holds only the seller and buyer constants.
     */
    private fun login(email: String, password: String) = runBlocking { api.login(email, password) }
    private fun dealer() = login("dealer@pelak.example", "pelak-dealer-2")
    /**
     * Posts a comment on the dena listing as [from] and returns the new comment's id. A null
     * replyTo is sent as JSON null, making it a top-level comment, and public_confirmed is always
     * set to true.
     */
    private fun post(from: PelakSession, body: String, replyTo: String? = null) = runBlocking {
        (api.social("post", JSONObject().put("listing_id", dena).put("body", body).put("reply_to_id", replyTo ?: JSONObject.NULL).put("public_confirmed", true), from) as JSONObject).getString("id")
    }
    /**
     * Reads every row of a backend table as a JSON array through the table hook.
     */
    private fun table(name: String) = JSONArray(StandIn.hook("table?name=$name"))

    /** Waits, idling the main looper, until [count] nodes match (any number above 0 when null). */
    private fun waitFor(matcher: SemanticsMatcher, count: Int? = null) = compose.awaitCondition("${count ?: "some"} of ${matcher.description}") {
        // With count 0 this waits for every match to disappear, which several steps use to wait
        // for a banner, message or row to go away.
        compose.onAllNodes(matcher).fetchSemanticsNodes().size.let { if (count == null) it > 0 else it == count }
    }

    private fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits for an enabled match first, so the click lands only once the control is loaded and
        // can act.
        waitFor(matcher and isEnabled())
        // Scrolling is tried and its failure ignored, because a node outside any scrollable
        // container cannot be scrolled to but can still be clicked. [index] picks among several
        // enabled matches in the order they are found.
        compose.onAllNodes(matcher and isEnabled())[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun tap(text: String) = tap(hasText(text))

    /** A PelakFeedAction of the bar: its label with its count. */
    private fun action(label: String, count: String) = hasContentDescription(label) and hasText(count)

    @Test
    fun socialBarCountsVotesAndSendsGuestsOwnersAndErrorsTheirWay() {
        // Guest: counts show, a vote asks to sign in; with the feature off the bar and the sheet rest.
        val guest = launchApp()
        // The seeded card starts with a like count of 0; as a guest, the like tap leads to the
        // sign-in screen, which is recognised by one of its texts.
        waitFor(action("لایک", "۰") and card)
        tap(hasContentDescription("لایک") and card)
        compose.waitForText("فراموشی رمز عبور")
        // The config hook turns social off, and recreate rebuilds the activity so the app reads
        // the new config. After that the comments sheet shows its unavailable message, and the
        // like action shows a dash and is disabled.
        StandIn.hook("config", """{"social_enabled": false}""")
        guest.recreate()
        tap(hasContentDescription("دیدگاه‌ها") and card)
        compose.waitForText("دیدگاه‌ها فعلاً در دسترس نیستند.")
        compose.onNode(action("لایک", "–") and card).assertIsNotEnabled()
        guest.close()
        // The owner sees the counts but cannot vote on his own listing.
        launchApp(SELLER, SELLER_PASSWORD).use {
            waitFor(action("لایک", "۰") and card)
            compose.onNode(hasContentDescription("لایک") and card).assertIsNotEnabled()
        }
        // The buyer likes, dislikes and clears on the card.
        launchApp(BUYER, BUYER_PASSWORD)
        tap(action("لایک", "۰") and card)
        waitFor(action("لایک", "۱") and isSelected() and card)
        // A dislike replaces the like: the like count drops back to 0 while dislike reaches 1. A
        // second dislike tap clears the vote, and the empty votes table shows that clearing
        // deletes the row rather than storing a zero.
        tap(hasContentDescription("دیسلایک") and card)
        waitFor(action("دیسلایک", "۱") and isSelected() and card)
        compose.onNode(action("لایک", "۰") and card).assertExists()
        tap(hasContentDescription("دیسلایک") and card)
        waitFor(action("دیسلایک", "۰") and card)
        assertEquals(0, table("_social_votes").length())
        // On the detail: a like, then a failed clear shows the retry, which reloads the counts.
        tap(hasTestTag("open-listing-$dena"))
        compose.waitForText("جزئیات آگهی")
        tap(hasContentDescription("لایک"))
        waitFor(action("لایک", "۱") and isSelected())
        // From here the social RPC answers 500, so the clearing tap fails and an error with a
        // retry control appears. After the retry the message is gone, the like still counts 1, and
        // the stored vote is 1.
        StandIn.hook("fault", """{"path": "/rest/v1/rpc/pelak_social_api_v1", "status": 500}""")
        tap(hasContentDescription("لایک"))
        tap(hasText("ثحتاط", substring = true))
        waitFor(hasText("ثحتاط", substring = true), 0)
        compose.onNode(action("لایک", "۱")).assertExists()
        assertEquals(1, table("_social_votes").getJSONObject(0).getInt("vote"))
        // Back on the feed, the card shows the like made on the detail screen as selected.
        tap(hasContentDescription("بستن"))
        waitFor(action("لایک", "۱") and isSelected() and card)
        // Another account on the same phone: the buyer's like is not the dealer's.
        StandIn.hook("fault", """{"path": "/rest/v1/rpc/pelak_social_api_v1", "times": 30, "delay_ms": 3000}""")
        tap("حساب")
        // The logout row sits below the fold on the account page, so the scrollable list is
        // scrolled to it first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("خروج"))
        tap("خروج")
        compose.waitForText("کشف پلاک")
        tap("حساب")
        // The form fields are found by the label text each one shows.
        compose.onNode(hasSetTextAction() and hasText("ایمیل")).performTextInput("dealer@pelak.example")
        compose.onNode(hasSetTextAction() and hasText("رمز عبور")).performTextInput("pelak-dealer-2")
        tap("ورود به ولت")
        compose.waitForText("dealer@pelak.example")
        tap("خانه")
        waitFor(action("لایک", "۱") and card)
        compose.onNode(action("لایک", "۱") and card).assertIsNotSelected()
    }

    @Test
    fun commentsSheetPagesRepliesReportsAndLetsTheOwnerDeleteAndBlock() {
        // The owner part runs as the seller and closes its activity before the buyer's launch,
        // which resets the backend again.
        launchApp(SELLER, SELLER_PASSWORD).use { ownerSheet() }
        // Without a display name the buyer's comment is refused.
        launchApp(BUYER, BUYER_PASSWORD)
        tap(hasContentDescription("دیدگاه‌ها") and card)
        compose.waitForText("هنوز دیدگاهی ثبت نشده است.")
        compose.onNode(hasSetTextAction()).performTextInput("سلام")
        tap("ارسال")
        compose.waitForText("عملیات ناموفق بود. اتصال یا نام نمایشی پروفایل را بررسی کن.")
    }

    /**
     * Runs as the seller, who owns the dena listing. The dealer posts 21 comments first, so the
     * first page of twenty holds comments 21 down to 2, and only the load-more control brings in
     * comment 1.
     */
    private fun ownerSheet() {
        val dealer = dealer()
        for (n in 1..21) post(dealer, "نظر $n")
        tap(hasContentDescription("دیدگاه‌ها") and card)
        waitFor(hasText("نظر 21"))
        // A reply lands in the comment's thread, which opens and closes.
        tap("پاسخ")
        compose.waitForText("پاسخ به رضا")
        compose.onNode(hasSetTextAction()).performTextInput("ممنون از توضیحات")
        tap("ارسال")
        waitFor(hasText("پاسخ به رضا", substring = true), 0)
        // Replies are not shown inline: the reply text appears inside the opened thread and is
        // absent again after going back to all comments.
        tap("پاسخ‌ها")
        waitFor(hasText("ممنون از توضیحات"))
        tap("بازگشت به همه دیدگاه‌ها")
        waitFor(hasText("نظر 21"))
        compose.onAllNodes(hasText("ممنون از توضیحات")).assertCountEquals(0)
        // Report with a reason.
        tap("گزارش")
        // Picks the second radio option; the reports table shows that it is stored with the reason
        // abuse.
        tap(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton), 1)
        tap("تایید")
        compose.waitForText("گزارش ثبت شد.")
        assertEquals("abuse", table("_social_reports").getJSONObject(0).getString("reason"))
        // Twenty a page; a comment posted meanwhile does not double a row on the next page.
        val list = hasScrollToIndexAction() and hasAnyDescendant(hasText("پاسخ‌ها"))
        compose.onNode(list).performScrollToNode(hasText("نمایش دیدگاه‌های بیشتر"))
        compose.onAllNodes(hasText("نظر 1")).assertCountEquals(0)
        // Posted after the first page loaded, this comment becomes the newest and shifts every
        // other comment down one place. Comment 2 must still appear exactly once after the next
        // page, so paging does not add a row that is already shown.
        post(dealer, "نظر 22")
        tap("نمایش دیدگاه‌های بیشتر")
        waitFor(hasText("نظر 1"))
        compose.onNode(list).performScrollToNode(hasText("نظر 2"))
        compose.onAllNodes(hasText("نظر 2")).assertCountEquals(1)
        // The owner deletes the top comment, then blocks its writer.
        compose.onNode(list).performScrollToIndex(0)
        // The first more menu is on the top comment, 21. Once it is deleted, comment 22 shows, and
        // its menu is the one used for the block.
        tap(hasContentDescription("بیشتر"))
        tap("حذف")
        tap("تایید")
        waitFor(hasText("نظر 21"), 0)
        compose.waitForText("نظر 22")
        tap(hasContentDescription("بیشتر"))
        tap("مسدود کردن")
        tap("تایید")
        // Even after the block, the owner still sees the blocked writer's comment 22.
        waitFor(hasText("نظر 22"))
        // The sheet shows no message for a block, so the wait is on the block itself.
        compose.awaitCondition("block recorded") { table("_social_blocks").length() > 0 }
        assertEquals("رضا", table("_social_blocks").getJSONObject(0).getString("display_name"))
        // The owner posts, up to 500 characters.
        compose.onNode(hasSetTextAction()).performTextInput("پ".repeat(600))
        tap("ارسال")
        waitFor(hasText("پ".repeat(500)))
    }

    @Test
    fun socialProfileSavesNameAvatarUnblocksAndOpensActivities() {
        // The seller's app starts first. The dealer then posts 21 comments, and the seller blocks
        // the writer of the first one through the API, which gives the profile one blocked user
        // and the inbox 21 activity rows to page.
        val scenario = launchApp(SELLER, SELLER_PASSWORD)
        val seller = login(SELLER, SELLER_PASSWORD)
        val dealer = dealer()
        val first = post(dealer, "نظر 0")
        for (n in 1..20) post(dealer, "نظر $n")
        runBlocking { api.social("owner_block", JSONObject().put("comment_id", first).put("block", true), seller) }
        tap("حساب")
        tap("پروفایل اجتماعی")
        // The name field starts with the seller's seeded display name, and the saved name is read
        // back from my_profile.
        waitFor(hasSetTextAction() and hasText("نمایشگاه آریا"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("آریا موتور")
        tap("ذخیره نام")
        compose.waitForText("نام نمایشی ذخیره شد.")
        assertEquals("آریا موتور", (runBlocking { api.social("my_profile", null, seller) } as JSONObject).getString("display_name"))
        // The picker is the host's: it hands back a content Uri.
        val picked = Uri.parse("content://com.prinoza.nativeapp.test/avatar.png")
        tap("انتخاب عکس")
        scenario.onActivity { activity ->
            // A 1000x1000 photo of about 3 MB becomes a small JPEG avatar.
            val photo = BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB).apply { val random = Random(7); for (x in 0 until 1000) for (y in 0 until 1000) setRGB(x, y, random.nextInt()) }
            shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArrayOutputStream().also { ImageIO.write(photo, "png", it) }.toByteArray()))
            // The picker tap started an activity for result whose intent must be GET_CONTENT;
            // answering it with the Uri hands the registered bytes to the app.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitForText("عکس پروفایل ذخیره شد.")
        // The remove control opens a confirmation. Before it is confirmed, the stored avatar path
        // is the seller's user id followed by /avatar.
        tap("حذف عکس")
        assertEquals("${seller.userId}/avatar", (runBlocking { api.socialProfile("avatar", null, seller) } as JSONObject).getString("avatar_path"))
        tap("حذف")
        compose.waitForText("عکس حذف شد.")
        waitFor(hasText("حذف عکس"), 0)
        assertEquals("", (runBlocking { api.socialProfile("avatar", null, seller) } as JSONObject).getString("avatar_path"))
        // Unblocking the one blocked user leaves the empty-list message and an empty blocks table.
        tap("رفع انسداد")
        compose.waitForText("کاربری مسدود نشده است.")
        assertEquals(0, table("_social_blocks").length())
        // The inbox: twenty, then the rest; opening one opens its listing and marks it read.
        val row = hasText("رضا · دیدگاه ثبت کرد")
        tap("فعالیت‌ها")
        waitFor(row, 20)
        tap("فعالیت‌های بیشتر")
        waitFor(row, 21)
        // Tapping the first row by its listing title opens the listing's detail, after which
        // exactly one notification has read_at set.
        tap("دنا پلاس توربو")
        compose.waitForText("جزئیات آگهی")
        assertEquals(1, table("_social_notifications").let { t -> (0 until t.length()).count { !t.getJSONObject(it).isNull("read_at") } })
        tap(hasContentDescription("بستن"))
        tap("فعالیت‌ها")
        waitFor(row, 20)
        // Reads the font weight that the first two rows were laid out with, through the
        // text-layout semantics action. The first row, just read, is normal weight, and the
        // second, still unread, is bold.
        val weights = (0..1).map { index ->
            val layout = mutableListOf<TextLayoutResult>()
            compose.onAllNodes(row)[index].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            layout[0].layoutInput.style.fontWeight
        }
        assertEquals(listOf(FontWeight.Normal, FontWeight.Bold), weights)
    }

    @Test
    fun socialCallsKeepToTheirAllowListsAndTurnOkFalseIntoErrors() {
        StandIn.reset()
        val buyer = login(BUYER, BUYER_PASSWORD)
        val comment = JSONObject().put("listing_id", dena).put("body", "سلام").put("public_confirmed", true)
        // Refused before any request: unknown actions, and a session-only action without a session.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.social("owner_delete", JSONObject(), buyer) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.socialProfile("avatar_upload", JSONObject(), buyer) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.social("post", comment, null) } }
        // The server's ok:false (no display name yet) is an error on both RPCs.
        assertThrows(IllegalStateException::class.java) { runBlocking { api.social("post", comment, buyer) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { api.socialProfile("avatar_save", JSONObject().put("data", "aGk="), buyer) } }
    }

    /**
     * The lambda stands in for the network. status answers enabled, and every other path counts
     * the calls in flight, holds for 20 ms so that calls overlap, and returns reply.
     */
    @Test
    fun statsAreLoadedOnlyWhenEnabledCachedForAHundredListingsAndThreeAtATime() = runBlocking {
        var reply = JSONObject().put("likes", 1)
        val inFlight = AtomicInteger()
        var most = 0
        val paths = mutableListOf<String>()
        val state = NativeSocialState(api) { path, _, _ ->
            paths += path
            if (path == "status") JSONObject().put("enabled", true)
            else { most = maxOf(most, inFlight.incrementAndGet()); delay(20); inFlight.decrementAndGet(); reply }
        }
        // Before activate, a refresh makes no call at all, not even to status.
        state.refresh("a", null)
        assertTrue(paths.isEmpty())
        state.activate()
        // After activate, this refresh caches likes 1 for a.
        state.refresh("a", null)
        // A reply without counts keeps the cached entry.
        reply = JSONObject().put("ok", true)
        state.refresh("a", null)
        assertEquals(1, state.stats["a"]!!.getInt("likes"))
        reply = JSONObject().put("likes", 2)
        (1..120).map { async { state.refresh("id$it", null) } }.awaitAll()
        assertEquals(100, state.stats.size)
        assertTrue(most <= 3)
    }
}
