/*
 * Drives support threads on the account page and listing chats through the UI under Robolectric,
 * with setup and checks made through PelakApi and the backend's table hook. Each UI test starts
 * from launchApp. entry opens an account-menu row, show waits until text can be scrolled into
 * view, and pick answers the app's GET_CONTENT with a content Uri whose bytes image registered on
 * the resolver. Because image reads its flag each time the Uri is opened, a test can make the
 * first send fail and let the retry succeed. One test skips the UI and checks how the screenshot
 * upload handles a repeated name.
 */
package com.prinoza.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.UUID
import javax.imageio.ImageIO

/** Support (on the account page "help") and chat (on tab 5), and the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class SupportChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val api = PelakApi()
    /**
     * A getter, so the resolver is taken from the application context of the test in progress each
     * time it is read.
     */
    private val resolver get() = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    /**
     * Seeded ids that the stored rows and storage paths are checked against.
     */
    private val buyerId = "c3333333-3333-4333-8333-333333333333"
    private val sellerId = "a1111111-1111-4111-8111-111111111111"
    private val dena = "d5d5d5d5-0000-4000-8000-000000000005"

    private fun table(name: String) = JSONArray(StandIn.hook("table?name=$name"))
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    private fun click(text: String) {
        // Scrolls first when a scrollable list holds the text, ignoring the failure when there is
        // no list or no match, then clicks the clickable node with that text.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    private fun seen(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the page's list holds [text] and scrolls it into view. */
    private fun show(text: String) = compose.awaitCondition(text) {
        // A failed scroll, with no list or no match yet, counts as not yet, so the loop idles the
        // main looper and tries again.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** An account-menu row. */
    private fun entry(title: String) {
        compose.waitForText("حساب")
        // Only the bottom-bar tab with this text is selectable, which tells it apart from any
        // other node showing the same words.
        compose.onNode(hasText("حساب") and isSelectable()).performClick()
        show(title)
        // !isSelectable keeps the bottom-bar tabs out of the match, so a row whose title also
        // names a tab is clicked rather than the tab.
        compose.onNode(hasText(title) and hasClickAction() and !isSelectable()).performClick()
    }

    /** A content Uri of a JPEG-able image the picker would hand back; [readable] decides whether it opens. */
    private fun image(width: Int, height: Int, readable: () -> Boolean = { true }): Uri {
        // A blank image of the given size encoded as PNG; different sizes give different bytes.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://media/test/${UUID.randomUUID()}")
        // The supplier runs on each open, so readable is checked at that moment, and flipping it
        // later changes what the next open does.
        shadowOf(resolver).registerInputStreamSupplier(uri) { if (readable()) bytes.inputStream() else throw FileNotFoundException("$uri") }
        return uri
    }

    /** The host's part of the screenshot picker: answers the app's GET_CONTENT with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        // The label contains a zero-width non-joiner, which has to be matched exactly.
        click("افزودن اسکرین\u200cشات")
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // The result is delivered under the request's own code, as the system would deliver
            // it.
            shadowOf(it).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.awaitCondition("preview") { seen(hasContentDescription("پیش\u200cنمایش اسکرین\u200cشات")) }
    }

    @Test
    fun supportThreadWithAScreenshotGetsTheSupportReplyWhichIsReadAndArchived() {
        val scenario = launchApp(BUYER, BUYER_PASSWORD)
        entry("پشتیبانی")
        show("هنوز گفتگویی وجود ندارد.")
        click("گفتگوی جدید")
        // With this two-letter subject the send button stays disabled; the longer replacement
        // subject lets the send go through.
        field("موضوع").performTextInput("ور")
        field("متن پیام").performTextInput("ورود با رمز درست هم انجام نمی‌شود.")
        compose.onNodeWithText("ارسال پیام").assertIsNotEnabled()
        field("موضوع").performTextReplacement("ورود ناموفق")
        // Picked, previewed, removed, picked again; the first send cannot read it and fails.
        pick(scenario, image(32, 24))
        click("حذف تصویر")
        compose.awaitCondition("no preview") { !seen(hasContentDescription("پیش\u200cنمایش اسکرین\u200cشات")) }
        // The second image will not open until readable is set, so the first send cannot read it:
        // the retry message appears and the message field stays disabled.
        var readable = false
        pick(scenario, image(64, 48) { readable })
        click("ارسال پیام")
        show("ارسال پیام تأیید نشد. می‌توانی دوباره تلاش کنی.")
        compose.onNodeWithText("متن پیام").assertIsNotEnabled()
        // The retry reuses the thread and message ids: one thread, the screenshot named by its message.
        readable = true
        click("ارسال پیام")
        show("تصویر پیوست")
        // After the failed try and the retry there is exactly one thread and one message, and the
        // attachment path is built from the buyer id, the thread id and the message id.
        val thread = table("pelak_support_threads").also { assertEquals(1, it.length()) }.getJSONObject(0)
        val message = table("pelak_support_messages").also { assertEquals(1, it.length()) }.getJSONObject(0)
        assertEquals("ورود ناموفق", thread.getString("subject"))
        assertEquals("$buyerId/${thread.getString("id")}/${message.getString("id")}.jpg", message.getJSONArray("attachments").getString(0))
        // The support side answers; a reload shows it as new, then it is read and archived.
        val reply = "رمز را از «فراموشی رمز عبور» دوباره بساز."
        // The support_reply hook adds a message from support. It shows after the reload and is
        // marked new until read, and archiving it stores the status archived on that row.
        StandIn.hook("support_reply", JSONObject().put("thread_id", thread.getString("id")).put("body", reply).toString())
        click("بازخوانی")
        show(reply)
        show("جدید")
        compose.onNode(hasText("خواندم") and isEnabled()).performClick()
        compose.awaitCondition("read") { !seen(hasText("جدید")) }
        // onLast picks the last archive control that is shown.
        compose.onAllNodes(hasText("بایگانی")).onLast().performClick()
        compose.awaitCondition("archived") { !seen(hasText(reply)) }
        assertEquals("archived", table("pelak_support_messages").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }
            .single { it.getBoolean("from_support") }.getString("status"))
        click("بازگشت به گفتگوها")
        show("ورود ناموفق")
    }

    @Test
    fun aScreenshotWhoseUploadReplyWasLostIsFoundByNameAndSize() {
        // No activity is launched: the backend is reset, and the upload is called directly with
        // fixed thread and message ids.
        StandIn.reset()
        runBlocking {
            val session = api.login(BUYER, BUYER_PASSWORD)
            val thread = SupportThread(UUID.randomUUID().toString(), "پرداخت", "open")
            val id = UUID.randomUUID().toString()
            val shot = image(64, 48)
            val path = api.uploadSupportScreenshot(resolver, shot, session, thread, id)
            // The same bytes again: storage refuses the duplicate and the list finds them stored.
            assertEquals(path, api.uploadSupportScreenshot(resolver, shot, session, thread, id))
            // Other bytes under that name are not the upload that was lost.
            assertThrows(IllegalStateException::class.java) {
                runBlocking { api.uploadSupportScreenshot(resolver, image(320, 240), session, thread, id) }
            }
        }
    }

    @Test
    fun chatOnAListingOpensTheThreadWithItsSellerAndSends() {
        launchApp(BUYER, BUYER_PASSWORD)
        compose.waitForText("دنا پلاس توربو")
        // The listing card may be below the fold, so it is scrolled to before the click.
        compose.onNodeWithTag("open-listing-$dena").performScrollTo().performClick()
        compose.waitForText("تماس با فروشنده")
        click("تماس با فروشنده")
        click("چت پلاک")
        compose.waitForText("ارسال")
        // The chat screen shows the listing's title.
        compose.onNodeWithText("دنا پلاس توربو").assertExists()
        val text = "سلام، هنوز موجود است؟"
        field("پیام").performTextInput(text)
        click("ارسال")
        // The bubble is the text that is not editable; the field has no set-text action while it is disabled during the send.
        val bubble = hasText(text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
        compose.awaitCondition("sent") { seen(bubble) }
        val row = table("pelak_chat_messages").getJSONObject(0)
        // The stored row links the listing, the buyer as sender, the seller as recipient, and the
        // text.
        assertEquals(listOf(dena, buyerId, sellerId, text), listOf("listing_id", "sender_id", "recipient_id", "body").map(row::getString))
        // Home and back to the listing: its chat opens the same thread again, whose row is in the inbox.
        compose.onNode(hasText("خانه") and isSelectable()).performClick()
        compose.waitForText("دنا پلاس توربو")
        compose.onNodeWithTag("open-listing-$dena").performScrollTo().performClick()
        click("تماس با فروشنده")
        click("چت پلاک")
        // Reopening the chat shows the earlier bubble, so the same thread opens rather than a new
        // empty one; going back, the inbox lists a row showing the buyer's id.
        compose.awaitCondition("thread again") { seen(bubble) }
        click("بازگشت")
        show(buyerId)
    }

    @Test
    fun inboxHasOneRowPerPartyAndAReturnToTheForegroundFetchesNewMessages() {
        val scenario = launchApp(SELLER, SELLER_PASSWORD)
        val buyer = runBlocking { api.login(BUYER, BUYER_PASSWORD) }
        // Two messages come from the buyer about dena, and one comes from the dealer about another
        // listing, all sent to the seller before the inbox is opened.
        runBlocking {
            api.sendChat(buyer, dena, sellerId, "قیمت نهایی؟")
            api.sendChat(buyer, dena, sellerId, "معاوضه هم می‌کنید؟")
            api.sendChat(api.login("dealer@pelak.example", "pelak-dealer-2"), "d1d1d1d1-0000-4000-8000-000000000001", sellerId, "پژو هنوز هست؟")
        }
        entry("گفتگوها")
        show("b2222222-2222-4222-8222-222222222222")
        show(buyerId)
        // The buyer's two messages make a single inbox row.
        assertEquals(1, compose.onAllNodes(hasText(buyerId)).fetchSemanticsNodes().size)
        click(buyerId)
        show("قیمت نهایی؟")
        show("معاوضه هم می‌کنید؟")
        // The buyer's thread holds only the buyer's messages, not the dealer's.
        assertTrue(!seen(hasText("پژو هنوز هست؟")))
        // A message that comes while the app is in the background shows when it returns.
        scenario.moveToState(Lifecycle.State.STARTED)
        runBlocking { api.sendChat(buyer, dena, sellerId, "فردا می‌آیم.") }
        scenario.moveToState(Lifecycle.State.RESUMED)
        show("فردا می‌آیم.")
    }
}
