/*
 * Covers the seller's side: the multi-step listing form with its photo editor, saving drafts,
 * submitting and resubmitting for review, the paged my-listings tab and the owner actions in a
 * listing's detail, plus the pure helpers behind them. UI tests run under Robolectric on a tall
 * screen and build from small locators (field, click, tab, scrollTo) up to user steps (openForm,
 * fillForm, pickPhotos, mine, ownerAction). fillForm expects openForm to have run and leaves the
 * form on step 2, where the photo buttons and save or submit actions are pressed. Results are read
 * back from the listings table through StandIn.hook, admin reviews are applied through the same
 * hook, and toasts are read from ShadowToast, which toast() resets after each match.
 * AnyThreadToast lets toasts raised off the main thread still be created.
 */
package com.prinoza.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.math.BigDecimal
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The listing form, its photos, submit / resubmit, my listings, owner actions, and their rules. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp", shadows = [AnyThreadToast::class])
class SellingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Taken from the clock, so the year picked in fillForm and the stored year checked later both
     * follow the run date.
     */
    private val year = (Calendar.getInstance().get(Calendar.YEAR) - 3).toString()
    /**
     * A getter, so each use fetches the application context again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api = PelakApi()
    /**
     * A 64×48 PNG encoded once; every readable photo uri serves these same bytes.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * hasSetTextAction keeps plain text with the same words from matching, so only the editable
     * field carrying that label is found.
     */
    private fun field(label: String) = compose.onNode(hasText(label, substring = true) and hasSetTextAction())
    /**
     * index picks among nodes with identical text in tree order, such as the second list picker
     * once the trim picker appears.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
    /**
     * isSelectable separates a bottom tab from a heading with the same words.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    /**
     * The whole table is fetched and parsed on each call, so every read sees the latest writes.
     */
    private fun rows() = JSONArray(StandIn.hook("table?name=pelak_listings")).let { (0 until it.length()).map(it::getJSONObject) }
    /**
     * single throws when the id is missing or appears twice.
     */
    private fun row(id: String) = rows().single { it.getString("id") == id }
    private fun titled(title: String) = rows().filter { it.optString("title") == title }
    /**
     * The hook name is the review decision ("return", "approve", "archive") and the body names the
     * listing.
     */
    private fun review(hook: String, id: String) = StandIn.hook(hook, JSONObject().put("listing_id", id).toString())

    private fun waitUntil(what: String, condition: () -> Boolean) = compose.awaitCondition(what, condition = condition)

    private fun waitFor(text: String) = compose.waitForText(text)
    /** Waits for a toast, then forgets it so the next wait needs a new one. */
    private fun toast(text: String) {
        // Only the latest toast is compared; reset then clears it, so a later wait for the same
        // text, such as a second submit, needs a fresh toast.
        waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
        ShadowToast.reset()
    }

    /** Starts the app signed in as the seller, with the form open (tab 2). */
    private fun openForm(): ActivityScenario<MainActivity> = launchApp(SELLER, SELLER_PASSWORD).also {
        // The home screen loads first, so the tab label is awaited before it is clicked.
        waitFor("ثبت آگهی")
        tab("ثبت آگهی")
        waitFor("ثبت آگهی خودرو")
    }

    /** A draft of the seller made through the API, complete enough for every step of the form. */
    private fun draft(title: String, photos: List<String>, id: String? = null) = runBlocking {
        // load()!! throws unless a session was stored by signing in first; a null id creates a
        // listing and an id rewrites that one, which ownerActions uses to swap its photos, and the
        // returned value serves as the listing id.
        api.saveListing(PelakSessionStore(context).load()!!, id, JSONObject().put("title", title).put("make", "سایپا")
            .put("model", "پراید").put("trim", "131").put("year", 1398).put("price", "2000000000").put("currency", "IRR")
            .put("country", "ایران").put("city", "شیراز").put("seller_phone", "+989171234567").put("vehicle_status", "ready")
            .put("image_paths", JSONArray(photos)))
    }

    /**
     * Fetches nodes without asserting, so it can serve as a polling condition; the tag and the
     * label must sit on one merged node.
     */
    private fun shows(id: String, label: String) =
        compose.onAllNodes(hasTestTag("car-row-$id") and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Enters my listings (tab 3, reloaded on entry) and waits for the row of [id] with its status [label]. */
    private fun mine(id: String, label: String) {
        // Switching to home first makes the my-listings tab be entered anew, which reloads it.
        tab("خانه")
        tab("آگهی‌های من")
        waitUntil("$id $label") { shows(id, label) }
    }

    /**
     * onNodeWithTag needs exactly one row with that tag on screen.
     */
    private fun open(id: String) = compose.onNodeWithTag("car-row-$id").performClick()

    /** An owner action from the detail, confirmed in its dialog. */
    private fun ownerAction(button: String, question: String, result: String = "درخواست با موفقیت ثبت شد.") {
        click(button)
        waitFor(question)
        // The confirm button is pressed only after the dialog's question is seen; the expected
        // toast defaults to the success message.
        click("تأیید")
        toast(result)
    }

    /** A content uri the picker hands back, readable or not. */
    private fun photo(app: ActivityScenario<MainActivity>, name: String, readable: Boolean = true) =
        Uri.parse("content://com.prinoza.nativeapp.test/$name.png").also { uri ->
            app.onActivity { shadowOf(it.contentResolver).registerInputStreamSupplier(uri) { if (readable) ByteArrayInputStream(png) else throw FileNotFoundException() } }
        }

    /** Presses [button] and answers the picker it starts (the host's part) with [uris]. */
    private fun pickPhotos(app: ActivityScenario<MainActivity>, button: String, vararg uris: Uri) {
        click(button)
        app.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The first uri also becomes the intent's data and the others are added after it, so
            // the picked order is kept.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uris[0]).also { it.clipData = clip })
        }
        // Lets Compose handle the result before the next lookup.
        compose.waitForIdle()
    }

    private fun next() {
        // The button can sit below the visible area, so it is scrolled into view first.
        scrollTo("مرحله بعد")
        click("مرحله بعد")
    }

    /** Steps 0 and 1 of the form with valid values, ending on step 2. */
    private fun fillForm(title: String) {
        field("عنوان آگهی").performTextInput(title)
        // Typing Latin "peug" has to bring up the Persian make as a suggestion.
        field("برند خودرو").performTextInput("peug")
        waitFor("پژو")
        click("پژو")
        waitFor("انتخاب از فهرست")
        click("انتخاب از فهرست")
        click("206")
        // Choosing a model adds a second list picker for the trim; waiting for two keeps the trim
        // pick from racing the model choice.
        waitUntil("trims") { compose.onAllNodesWithText("انتخاب از فهرست").fetchSemanticsNodes().size == 2 }
        click("انتخاب از فهرست", 1)
        click("تیپ 5")
        // Each pass clicks the first unset dropdown, since set ones show their value: year, body,
        // technical condition and the two insurances, stored later as clean, healthy, valid and
        // expired.
        for (option in listOf(year, "سالم و بدون رنگ", "سالم", "دارای اعتبار", "منقضی شده")) {
            scrollTo("انتخاب کنید")
            click("انتخاب کنید")
            click(option)
        }
        field("کارکرد (کیلومتر)").performTextInput("120000")
        field("حجم موتور").performTextInput("1600")
        // Persian digits and decimal sign are entered; the draft stores "110.5".
        field("قدرت موتور").performTextInput("۱۱۰٫۵")
        next()
        field("قیمت به تومان").performTextInput("1500000000")
        // The field shows the typed price grouped with commas while its text keeps the digits.
        compose.onNode(hasText("1,500,000,000") and hasSetTextAction()).assertExists()
        field("شهر").performTextInput("تهران")
        // The spaced local number is stored as +989121234567.
        field("شماره تماس").performTextInput("0912 123 4567")
        next()
        field("توضیحات").performTextInput("بدون رنگ، سرویس‌شده")
    }

    @Test
    fun formSavesADraftAndEditingUpdatesIt() {
        openForm()
        fillForm("پژو ۲۰۶ سفید")
        click("ذخیره پیش‌نویس")
        toast("پیش‌نویس آگهی ذخیره شد.")
        // Saving leads to my listings, where the new draft shows with its owner status.
        val saved = titled("پژو ۲۰۶ سفید").single()
        val id = saved.getString("id")
        waitUntil("draft row") { shows(id, "پیش‌نویس") }
        // Toman typed, rials stored, as the filters and Car.priceLabel read them.
        assertEquals(listOf("پژو", "206", "تیپ 5", year, "120000", "15000000000", "1600", "110.5", "clean", "healthy", "valid", "expired", "+989121234567", "draft"),
            listOf("make", "model", "trim", "year", "mileage_km", "price", "engine_cc", "engine_power_hp", "body_condition", "technical_condition",
                "comprehensive_insurance", "third_party_insurance", "seller_phone", "listing_status").map { saved.get(it).toString() })
        // Editing the draft fills the form from it; saving updates the same listing.
        open(id)
        click("ویرایش آگهی")
        waitFor("ویرایش آگهی")
        compose.onNode(hasText("206") and hasSetTextAction()).assertExists()
        field("عنوان آگهی").performTextReplacement("پژو ۲۰۶ تیپ ۵")
        next()
        compose.onNode(hasText("1,500,000,000") and hasSetTextAction()).assertExists()
        // The stored +989121234567 is shown back in local form 09121234567.
        compose.onNode(hasText("09121234567") and hasSetTextAction()).assertExists()
        next()
        click("ذخیره پیش‌نویس")
        waitFor("پژو ۲۰۶ تیپ ۵")
        // The edit keeps the same id and adds no row, and the old title is gone.
        assertEquals(listOf(id), titled("پژو ۲۰۶ تیپ ۵").map { it.getString("id") })
        assertTrue(titled("پژو ۲۰۶ سفید").isEmpty())
    }

    @Test
    fun photoEditorKeepsEightUploadsOnSaveAndRestoresAfterAFailedAttach() {
        var app = openForm()
        fillForm("پژو ۲۰۶ هشت عکس")
        val broken = photo(app, "broken", readable = false)
        // Nine uris are offered with room for eight: the counter reaches 8 of 8, one is reported
        // as not added, and the gallery button disables at the cap.
        pickPhotos(app, "انتخاب گالری جدید", broken, *Array(8) { photo(app, "p$it") })
        waitFor("عکس‌ها: \u20668\u2069 از \u20668\u2069")
        waitFor("1 عکس اضافه نشد")
        compose.onNodeWithText("انتخاب گالری جدید").assertIsNotEnabled()
        // The eighth delete button removes the last tile, leaving 7 of 8.
        click("حذف", 7)
        waitFor("عکس‌ها: \u20667\u2069 از \u20668\u2069")
        // Rotating the second tile sets the rotation of 90 that the checkpoint is later expected
        // to hold.
        click("چرخش بدون تغییر منبع", 1)
        // The new listing is created, the unreadable photo fails and its tile says why.
        click("ذخیره پیش‌نویس")
        // The listing is created even though a photo fails, so the row exists with no paths
        // attached.
        waitFor("آگهی ذخیره شد اما بعضی عکس‌ها بارگذاری نشدند؛ دوباره ذخیره کن.")
        waitFor("آماده\u200cسازی عکس ناموفق")
        val id = titled("پژو ۲۰۶ هشت عکس").single().getString("id")
        assertEquals(0, row(id).getJSONArray("image_paths").length())
        // The failed tile is replaced with a readable photo before the retry.
        pickPhotos(app, "جایگزینی", photo(app, "again"))
        // The retry updates that listing; its attach fails after the uploads, and the checkpoint
        // brings the uploaded queue back after a restart.
        StandIn.hook("fault", """{"path":"/rest/v1/pelak_listings","times":1,"status":503}""")
        click("ذخیره پیش‌نویس")
        waitFor("ذخیره یا ارسال آگهی انجام نشد")
        // Exactly one checkpoint entry is expected, and it records the rotation.
        assertTrue(context.getSharedPreferences("pelak_draft_photo_checkpoints", 0).all.values.single().toString().contains("\"rotation\":90"))
        assertEquals(listOf(id), titled("پژو ۲۰۶ هشت عکس").map { it.getString("id") })
        assertEquals(0, row(id).getJSONArray("image_paths").length())
        app.close()
        // The stored session survives the relaunch, so no sign-in is needed.
        app = ActivityScenario.launch(MainActivity::class.java)
        mine(id, "پیش‌نویس")
        open(id)
        click("ویرایش آگهی")
        next()
        // Two steps forward reach the photo step.
        next()
        waitFor("عکس‌ها: \u20667\u2069 از \u20668\u2069")
        // All seven tiles come back marked as uploaded from the checkpoint, without picking them
        // again.
        assertEquals(7, compose.onAllNodesWithText("بارگذاری‌شده").fetchSemanticsNodes().size)
        click("ذخیره پیش‌نویس")
        toast("پیش‌نویس آگهی ذخیره شد.")
        val paths = row(id).getJSONArray("image_paths")
        assertEquals(7, paths.length())
        // The attached paths carry the same folder prefix the draft helper uses for this seller's
        // photos.
        assertTrue(paths.getString(0).startsWith("a1111111-1111-4111-8111-111111111111/"))
        app.close()
    }

    @Test
    fun formSubmitsThenResubmitsAndTheApprovedListingShowsOnHome() {
        val app = openForm()
        fillForm("پژو ۲۰۶ فروش فوری")
        pickPhotos(app, "انتخاب گالری جدید", photo(app, "front"))
        click("ارسال آگهی برای بررسی")
        toast("آگهی برای بررسی ارسال شد.")
        val id = titled("پژو ۲۰۶ فروش فوری").single().getString("id")
        // Submitting sets the row's submitted flag.
        assertEquals(true, row(id).getBoolean("submitted"))
        review("return", id)
        mine(id, "نیازمند اصلاح")
        open(id)
        click("اصلاح دوباره")
        next()
        next()
        click("ارسال مجدد برای بررسی")
        toast("آگهی برای بررسی ارسال شد.")
        // Resubmitting after a return sets review_state to resubmitted.
        assertEquals("resubmitted", row(id).getString("review_state"))
        review("approve", id)
        tab("خانه")
        // Only after approval does the listing appear on the home tab.
        waitFor("پژو ۲۰۶ فروش فوری")
    }

    @Test
    fun myListingsPageByHundredWithStatusLabels() {
        launchApp(SELLER, SELLER_PASSWORD)
        // 101 drafts through the API, each with one photo path, one more than the first page
        // holds.
        val ids = (1..101).map { draft("پراید شماره $it", listOf("a1111111-1111-4111-8111-111111111111/p$it.jpg")) }
        val session = PelakSessionStore(context).load()!!
        // The two newest drafts are submitted; one of them is then returned so each status label
        // gets a row.
        runBlocking { api.submitDraft(session, ids[99]); api.submitDraft(session, ids[100]) }
        review("return", ids[99])
        review("archive", "d5d5d5d5-0000-4000-8000-000000000005")
        mine(ids[100], "در انتظار بررسی مدیر")
        compose.onNode(hasTestTag("car-row-${ids[99]}") and hasText("نیازمند اصلاح", substring = true)).assertExists()
        compose.onNode(hasTestTag("car-row-${ids[98]}") and hasText("پیش‌نویس", substring = true)).assertExists()
        // The first page holds the 100 newest; the rest come with the footer's button.
        val list = compose.onAllNodes(hasScrollToIndexAction())[0]
        // Rows 0–99 are the first page, so index 100 is the footer with the load-more button.
        list.performScrollToIndex(100)
        click("نمایش آگهی\u200cهای بیشتر")
        // The button's disappearance marks the second page as loaded with nothing further to
        // fetch.
        waitUntil("second page") { compose.onAllNodesWithText("نمایش آگهی\u200cهای بیشتر").fetchSemanticsNodes().isEmpty() }
        list.performScrollToNode(hasText("دنا پلاس توربو"))
        // Older listings outside the 101 drafts, including the archived one, only show on the
        // second page.
        compose.onNode(hasTestTag("car-row-d5d5d5d5-0000-4000-8000-000000000005") and hasText("بایگانی‌شده", substring = true)).assertExists()
        list.performScrollToNode(hasText("پراید 131 کم‌کار"))
        // The oldest draft, ids[0], has to be reachable at the end.
        list.performScrollToNode(hasTestTag("car-row-${ids[0]}"))
    }

    @Test
    fun ownerActionsRunBehindTheirConfirmDialogs() {
        launchApp(SELLER, SELLER_PASSWORD)
        val photos = listOf("a1111111-1111-4111-8111-111111111111/front.jpg")
        val id = draft("پراید سفید", photos)
        mine(id, "پیش‌نویس")
        open(id)
        // Its photo went elsewhere meanwhile: the stand-in refuses, the dialog stays for a retry.
        draft("پراید سفید", emptyList(), id)
        ownerAction("ارسال برای بررسی مدیر", "آگهی برای بررسی ارسال شود؟", "عملیات انجام نشد؛ وضعیت آگهی یا دسترسی را بررسی کن.")
        draft("پراید سفید", photos, id)
        // With the photo restored, the still-open dialog is confirmed again.
        click("تأیید")
        toast("درخواست با موفقیت ثبت شد.")
        // My listings refresh after the action.
        waitUntil("submitted") { shows(id, "در انتظار بررسی مدیر") }
        review("return", id)
        mine(id, "نیازمند اصلاح")
        open(id)
        ownerAction("ارسال مجدد برای بررسی", "آگهی اصلاح‌شده دوباره ارسال شود؟")
        assertEquals("resubmitted", row(id).getString("review_state"))
        review("approve", id)
        // Approving and then archiving puts the listing in the archived state, where renewal is
        // offered.
        review("archive", id)
        mine(id, "بایگانی‌شده")
        open(id)
        ownerAction("تمدید آگهی", "آگهی تمدید شود؟")
        // Renewing sets listing_status back to published, and the row shows today as its publish
        // date.
        waitUntil("renewed") { shows(id, "انتشار: امروز") }
        assertEquals("published", row(id).getString("listing_status"))
        open(id)
        ownerAction("انصراف و حذف پاک‌نویس", "آگهی لغو شود؟")
        // Cancelling drops the row from my listings while the table keeps it as cancelled.
        waitUntil("cancelled") { compose.onAllNodes(hasTestTag("car-row-$id")).fetchSemanticsNodes().isEmpty() }
        assertEquals("cancelled", row(id).getString("listing_status"))
    }

    @Test
    fun stepChecksHoldNextUntilTheStepIsValid() {
        openForm()
        next()
        // Next on an empty first step is refused with the step's error.
        waitFor("عنوان، برند، مدل و سال ساخت معتبر را وارد کن.")
        field("عنوان آگهی").performTextInput("پژو ۴۰۵")
        field("برند خودرو").performTextInput("پژو")
        field("مدل خودرو").performTextInput("405")
        scrollTo("انتخاب کنید")
        click("انتخاب کنید")
        click(year)
        // An engine size of 25000 is above the 20000 accepted by validVehicleNumbers.
        field("حجم موتور").performTextInput("25000")
        next()
        waitFor("حجم و قدرت موتور را به صورت عدد معتبر وارد کن.")
        field("حجم موتور").performTextReplacement("1800")
        // Power may carry at most two decimals: 95.125 is refused and 95.25 is accepted.
        field("قدرت موتور").performTextInput("95.125")
        next()
        waitFor("حجم و قدرت موتور را به صورت عدد معتبر وارد کن.")
        field("قدرت موتور").performTextReplacement("95.25")
        next()
        // This price is over the price limit, so the limit message blocks the step.
        field("قیمت به تومان").performTextInput("100000000000")
        field("شهر").performTextInput("مشهد")
        field("شماره تماس").performTextInput("0915123456")
        next()
        waitFor(ListingPriceLimitMessage)
        // A negotiable price skips the limit; the short phone still holds the step.
        compose.onNode(isToggleable()).performClick()
        next()
        // A ten-digit phone is refused; the eleven-digit one below is accepted.
        waitFor("کشور، شهر، شماره تماس معتبر و قیمت را وارد کن.")
        field("شماره تماس").performTextReplacement("09151234567")
        next()
        waitFor("توضیحات")
        click("مرحله قبل")
        click("مرحله قبل")
        // Going back two steps keeps the value entered on the first step.
        compose.onNode(hasText("95.25") and hasSetTextAction()).assertExists()
    }

    @Test
    fun reviewActionFollowsStatusReviewAndDeadline() {
        val now = 1_700_000_000_000
        // Submit is offered only for no status or an unsubmitted draft; a submitted draft or a
        // published listing gets null.
        assertEquals("submit", listingFormReviewAction(null, null, false, null, now))
        assertEquals("submit", listingFormReviewAction("draft", null, false, null, now))
        assertNull(listingFormReviewAction("draft", null, true, null, now))
        assertNull(listingFormReviewAction("published", null, false, null, now))
        // Resubmit needs needs_revision and a deadline strictly after now: a deadline equal to
        // now, or none, gives null.
        assertEquals("resubmit", listingFormReviewAction("draft", "needs_revision", false, now + 1, now))
        assertNull(listingFormReviewAction("draft", "needs_revision", false, now, now))
        assertNull(listingFormReviewAction("draft", "needs_revision", false, null, now))
        assertNull(listingFormReviewAction("draft", "resubmitted", true, now + 1, now))
        assertEquals(1_738_324_800_000, revisionDeadlineMillis("2025-01-31T12:00:00+00:00"))
        // 15:30:00.250 at +03:30 is 12:00:00.250 UTC; the extra microseconds are cut to
        // milliseconds.
        assertEquals(1_738_324_800_250, revisionDeadlineMillis("2025-01-31 15:30:00.250123+0330"))
        assertEquals(1_738_324_800_000, revisionDeadlineMillis("2025-01-31T12:00Z"))
        // A date alone is read as midnight UTC, 43 200 000 ms before the noon value above.
        assertEquals(1_738_281_600_000, revisionDeadlineMillis("2025-01-31"))
        assertNull(revisionDeadlineMillis("31/01/2025"))
        assertNull(revisionDeadlineMillis(null))
    }

    @Test
    fun pricesNormaliseGroupAndStayUnderTheLimit() {
        // Persian digits, the Arabic thousands sign and the Arabic decimal sign turn into plain
        // "1234567.5".
        assertEquals("1234567.5", normalizeListingPrice("۱٬۲۳۴٬۵۶۷٫۵"))
        assertEquals("1500000", normalizeListingPrice("1 500 000"))
        assertNull(normalizeListingPrice("1.2.3"))
        assertNull(normalizeListingPrice("12 تومان"))
        // The limit falls between these two values, and a null price never exceeds it.
        assertEquals(false, listingPriceExceedsStorage(BigDecimal("99999999999.9994")))
        assertEquals(true, listingPriceExceedsStorage(BigDecimal("99999999999.9996")))
        assertEquals(false, listingPriceExceedsStorage(null))
        val grouped = ListingPriceGrouping.filter(androidx.compose.ui.text.AnnotatedString("1234567.5"))
        assertEquals("1,234,567.5", grouped.text.text)
        // Commas shift offsets: original 4 (before "5") becomes 5 after "1,234", and the end, 9,
        // becomes 11; transformed 6, just after the second comma, maps back to 4.
        assertEquals(listOf(0, 1, 5, 11), listOf(0, 1, 4, 9).map(grouped.offsetMapping::originalToTransformed))
        assertEquals(4, grouped.offsetMapping.transformedToOriginal(6))
    }

    @Test
    fun vehicleConditionWritesReadsAndLabels() {
        val condition = VehicleCondition(1600, "110.5", "clean", "needs_repair", "valid", null)
        val json = condition.applyTo(JSONObject())
        // A null insurance is written as JSONObject.NULL rather than left out.
        assertEquals(JSONObject.NULL, json.get("third_party_insurance"))
        assertEquals(condition, VehicleCondition.fromJson(JSONObject(json.toString())))
        // Empty or blank strings read back as the default condition.
        assertEquals(VehicleCondition(), VehicleCondition.fromJson(JSONObject("""{"engine_cc":"","body_condition":"  "}""")))
        assertEquals(
            listOf("1600 سی‌سی", "110.5 اسب بخار", "سالم و بدون رنگ", "نیازمند تعمیر", "دارای اعتبار", "نامشخص"),
            condition.rows().map { it.second },
        )
        // An unknown body code gets the same unknown label as a missing one.
        assertEquals("نامشخص", condition.copy(body = "rusty").rows()[2].second)
        assertEquals("12.5", normalizedSpecNumber("۱۲٫۵"))
        assertTrue(validVehicleNumbers("", "") && validVehicleNumbers("20000", "3000") && validVehicleNumbers("1", "1.25"))
        // Rejected cases: engine size 0 or 20001, power 0.99, 3000.01 or three decimals, and
        // grouped digits.
        assertTrue(listOf("0" to "", "20001" to "", "" to "0.99", "" to "3000.01", "" to "1.125", "1,600" to "").none { (cc, hp) -> validVehicleNumbers(cc, hp) })
    }

    @Test
    fun photoCheckpointRestoresOnlyForAMatchingAttachment() {
        // Checkpoints are kept per user id, so another user sees nothing for the same draft.
        val checkpoint = DraftPhotoCheckpoint(context, "u1")
        val photos = listOf(DraftPhoto("p1", Uri.parse("content://x/1"), "u1/a.jpg", 90), DraftPhoto("p2", Uri.parse("content://x/2")))
        checkpoint.save("d7", photos, listOf("u1/old.jpg"), listOf(listOf("u1/a.jpg", "u1/b.jpg")))
        // The server's list must equal the last attached paths, the queue's paths or an uncertain batch.
        assertEquals(photos, checkpoint.restore("d7", listOf("u1/old.jpg")))
        assertEquals(photos, checkpoint.restore("d7", listOf("u1/a.jpg")))
        assertEquals(photos, checkpoint.restore("d7", listOf("u1/a.jpg", "u1/b.jpg")))
        // "u1/b.jpg" alone matches none of the three lists, so nothing is restored.
        assertNull(checkpoint.restore("d7", listOf("u1/b.jpg")))
        assertNull(checkpoint.restore("d8", listOf("u1/old.jpg")))
        assertNull(DraftPhotoCheckpoint(context, "u2").restore("d7", listOf("u1/old.jpg")))
        // Nine photos exceed the eight-photo cap, so saving throws.
        assertTrue(runCatching { checkpoint.save("d7", List(9) { DraftPhoto() }, emptyList()) }.isFailure)
        checkpoint.clear("d7")
        assertNull(checkpoint.restore("d7", listOf("u1/old.jpg")))
    }
}

/**
 * The test rule runs effects on an unconfined dispatcher, so code after a network call goes on in
 * the IO thread where a device would be back on the main thread: a toast made there gets the main
 * looper instead of failing.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * The Toast being built, which the real constructor fills in.
     */
    @RealObject
    private lateinit var toast: Toast

    /**
     * Runs the real constructor with the caller's looper, or the main looper when none is given.
     */
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Shadow.invokeConstructor(
        Toast::class.java, toast, ClassParameter.from(Context::class.java, context),
        ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()),
    )
}
