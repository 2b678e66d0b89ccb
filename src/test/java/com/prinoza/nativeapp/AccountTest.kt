/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule, finding fields,
 * buttons and tabs by their visible text, then checking both the screen and what PelakSessionStore
 * holds. State behind the API is read and steered with StandIn.hook calls for tables, mailboxes,
 * config values such as token lifetime or mail cooldown, and release notes. PelakApi is also
 * called directly to create drafts or spend sessions before the app sees them. Most tests begin
 * with launchApp, optionally signed in as SELLER, and use waitForText as the point where each step
 * is taken to have finished.
 */
package com.prinoza.nativeapp

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-up, recovery, the session, the account menu and its pages, and their rules. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * The empty rule binds to whatever activity the test launches, so one test can close an
     * ActivityScenario and launch another.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val newUser = "new.driver@pelak.example"
    /**
     * A getter, so each read builds a new store over the same preferences file and sees the app's
     * latest writes.
     */
    private val store get() = PelakSessionStore(ApplicationProvider.getApplicationContext())

    /**
     * Only editable nodes match, so a label that also appears as plain text does not make the
     * lookup ambiguous.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /** Clicks a button, scrolled into view first when it lies in a scrolling column. */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * isSelectable keeps this from matching plain text or rows that carry the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    private fun table(name: String) = JSONArray(StandIn.hook("table?name=$name"))
    /**
     * The mailbox holds one entry per mail sent; the last entry is the newest, which is the one
     * that counts after a resend.
     */
    private fun code(email: String) = JSONArray(StandIn.hook("mailbox?email=$email")).let { it.getJSONObject(it.length() - 1).getString("code") }

    /** Opens an account-menu row (scrolled into view). */
    private fun entry(title: String) {
        // The scrolling column is scrolled first so that the row exists in the tree before it is
        // matched.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        // Selectable nodes are excluded because some row titles, such as the my-listings one, are
        // also tab labels.
        compose.onNode(hasText(title) and hasClickAction() and !isSelectable()).performClick()
    }

    @Test
    fun signInWithEmailAndPassword() {
        launchApp()
        tab("حساب")
        // The address is trimmed and lowercased before it is sent.
        field("ایمیل").performTextInput(" Seller@Pelak.example ")
        field("رمز عبور").performTextInput("not-the-password")
        click("ورود به ولت")
        compose.waitForText("ورود انجام نشد. ایمیل، رمز عبور و اتصال اینترنت را بررسی کن.")
        // A refused sign-in must leave nothing stored.
        assertNull(store.load())
        field("رمز عبور").performTextReplacement(SELLER_PASSWORD)
        click("ورود به ولت")
        // After the password is replaced, the account screen shows SELLER and the stored session
        // carries the trimmed, lowercased address.
        compose.waitForText(SELLER)
        assertEquals(SELLER, store.load()?.email)
    }

    @Test
    fun signUpWithTheMailedCodeAndResendAfterTheCooldown() {
        launchApp()
        tab("حساب")
        click("ساخت حساب جدید")
        field("ایمیل").performTextInput(newUser)
        field("رمز عبور").performTextInput("pelak-new-77")
        field("تکرار رمز عبور").performTextInput("pelak-new-77")
        click("ارسال کد تأیید")
        compose.waitForText("کد تأیید به ایمیل فرستاده شد.")
        // The resend button stays disabled while the cooldown runs.
        compose.onNodeWithText("ارسال دوباره پس از", substring = true).assertIsNotEnabled()
        // The test clock is moved 61 seconds ahead, past the cooldown, before the resend is
        // pressed.
        compose.mainClock.advanceTimeBy(61_000)
        click("ارسال دوبارهٔ کد")
        compose.waitForText("کد دوباره ارسال شد")
        // Two mails now sit in the box, and code() reads the later one.
        assertEquals(2, JSONArray(StandIn.hook("mailbox?email=$newUser")).length())
        field("کد ۶ رقمی").performTextInput(code(newUser))
        click("تأیید کد")
        // Reaching the profile page with a session stored shows that verifying the code also signs
        // the new user in.
        compose.waitForText("پروفایل اجتماعی")
        assertEquals(newUser, store.load()?.email)
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        launchApp()
        tab("حساب")
        click("فراموشی رمز عبور")
        field("ایمیل").performTextInput(SELLER)
        click("ارسال کد بازیابی")
        compose.waitForText("اگر حساب وجود داشته باشد، کد دریافت خواهد شد.")
        field("کد ۶ رقمی").performTextInput(code(SELLER))
        click("تأیید کد")
        compose.waitForText("کد درست بود؛ رمز جدید را وارد کن.")
        field("رمز عبور").performTextInput("pelak-renewed-9")
        field("تکرار رمز عبور").performTextInput("pelak-renewed-9")
        click("ثبت رمز جدید")
        compose.waitForText("پروفایل اجتماعی")
        assertEquals(SELLER, store.load()?.email)
        // The test relies on an API sign-in with the new password going through, which it can only
        // do if the reset took effect.
        runBlocking { PelakApi().login(SELLER, "pelak-renewed-9") }
    }

    @Test
    fun sessionOutlivesARestartIsRefreshedAndAsksForTheSameUserWhenRefused() {
        var scenario = launchApp(SELLER, SELLER_PASSWORD)
        val first = store.load()!!
        // The draft is created through the API before the restart, so it is already on the server
        // when the list first loads.
        runBlocking { PelakApi().saveListing(first, null, JSONObject().put("title", "پیش‌نویس رنو").put("currency", "IRR")) }
        scenario.close()
        // A fresh scenario reads the session from preferences, and SELLER must still be shown.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tab("حساب")
        compose.waitForText(SELLER)
        // Every access token expires: my listings' load gets 401 and refreshes through PelakSessionRecovery.
        StandIn.hook("config", """{"expire_tokens":true}""")
        tab("آگهی‌های من")
        compose.waitForText("پیش‌نویس رنو")
        val renewed = store.load()!!
        // A different stored access token proves that the 401 retry ran refresh and saved what it
        // got back.
        assertNotEquals(first.accessToken, renewed.accessToken)
        // The refresh token is spent elsewhere: the next refresh is refused and ReauthContent asks again.
        runBlocking { PelakApi().refreshSession(renewed) }
        // expire_tokens is set again, so the next list load gets 401 and has to refresh with the
        // token already spent.
        StandIn.hook("config", """{"expire_tokens":true}""")
        tab("خانه")
        tab("آگهی‌های من")
        compose.waitForText("برای ادامه، دوباره وارد همین حساب شو.")
        // The account address is shown but not editable, so only the same account can sign in
        // again.
        compose.onNodeWithText(SELLER).assertIsNotEnabled()
        // The refused refresh leaves the stored session exactly as it was, because refresh throws
        // before it saves anything.
        assertEquals(renewed, store.load())
        field("رمز عبور").performTextInput(SELLER_PASSWORD)
        click("ورود به ولت")
        compose.waitForText("پیش‌نویس رنو")
        // After signing in again, the same tab is still selected and the draft loads again.
        compose.onNode(hasText("آگهی‌های من") and isSelectable()).assertIsSelected()
        // The new session keeps the user id but has a new access token.
        assertEquals(first.userId, store.load()?.userId)
        assertNotEquals(renewed.accessToken, store.load()?.accessToken)
        scenario.close()
    }

    @Test
    fun accountMenuEntriesLeadToTheirPlacesAndLogoutClearsTheSession() {
        launchApp(SELLER, SELLER_PASSWORD)
        tab("حساب")
        compose.waitForText(SELLER)
        // These pages have their own back button; each one is paired with a text that only that
        // page shows.
        listOf(
            "پروفایل اجتماعی" to "ذخیره نام", "نمایشگاه من" to "ذخیره مشخصات نمایشگاه",
            "آمار آگهی‌ها" to "آمار بازدید آگهی‌های من", "پشتیبانی" to "گفتگوی جدید",
            "تازه‌ها" to "آخرین اطلاعیهٔ نسخهٔ اندروید", "خرید امن" to "نکات خرید و فروش امن",
        ).forEach { (title, shown) ->
            entry(title)
            compose.waitForText(shown)
            click("بازگشت")
        }
        // These destinations are tabs rather than pages, so each one is left by selecting the
        // account tab again.
        listOf(
            "نشان‌شده‌ها" to "هنوز آگهی‌ای نشان نکرده‌ای.", "بازدیدهای اخیر" to "هنوز آگهی‌ای ندیده‌ای.",
            "رادار" to "قاعده جدید", "گفتگوها" to "هنوز گفتگویی ندارید.", "آگهی‌های من" to "دنا پلاس توربو",
        ).forEach { (title, shown) ->
            entry(title)
            compose.waitForText(shown)
            tab("حساب")
        }
        entry("معرفی به دوستان")
        // The share row starts an activity instead of opening a page, so the Robolectric shadow of
        // the application is asked for the next started intent.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://shop.example"))
        entry("درباره پلاک")
        compose.waitForText("پلاک؛ بازار خرید و فروش خودرو.")
        click("بستن")
        entry("تنظیمات")
        compose.waitForText("تنظیمات اعلان‌ها")
        // The logout row sits below the notification settings and is scrolled into view first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("خروج"))
        click("خروج")
        compose.waitForText("کشف پلاک")
        // Logging out clears the stored session as well as the screen.
        assertNull(store.load())
    }

    @Test
    fun showroomLoadsAndSavesWithItsFieldRules() {
        launchApp(SELLER, SELLER_PASSWORD)
        tab("حساب")
        entry("نمایشگاه من")
        compose.waitForText("ذخیره مشخصات نمایشگاه")
        // A name that is one letter after trimming is typed together with a 32-character phone.
        field("نام نمایشگاه").performTextInput(" آ ")
        field("شهر").performTextInput("تهران")
        field("شماره تماس عمومی (اختیاری)").performTextInput("0912".repeat(8))
        // Together these keep the save button disabled.
        compose.onNodeWithText("ذخیره مشخصات نمایشگاه").assertIsNotEnabled()
        field("نام نمایشگاه").performTextReplacement("نمایشگاه آریا ")
        // Fixing only the name enables saving, so an overlong phone does not block it.
        compose.onNodeWithText("ذخیره مشخصات نمایشگاه").assertIsEnabled()
        click("ذخیره مشخصات نمایشگاه")
        compose.waitForText("مشخصات نمایشگاه ذخیره شد.")
        // Reading row 0 assumes that SELLER's showroom is the only row in the table.
        val row = table("pelak_showrooms").getJSONObject(0)
        // The saved name is trimmed and the phone is cut to its first 22 characters.
        assertEquals(listOf("نمایشگاه آریا", "تهران", "0912".repeat(8).take(22)), listOf(row.getString("name"), row.getString("city"), row.getString("phone")))
        click("بازگشت")
        entry("نمایشگاه من")
        compose.waitForText("تهران")
        // Reopening the page loads the saved values back into the fields.
        field("نام نمایشگاه").assert(hasText("نمایشگاه آریا"))
    }

    @Test
    fun newsShowsTheManifestNotesAndSafetyItsAdvice() {
        launchApp(SELLER, SELLER_PASSWORD)
        StandIn.hook("release", """{"versionName":"0.4.40","notes":"رادار قیمت تازه شد."}""")
        tab("حساب")
        entry("تازه‌ها")
        // The news page shows the version name and the notes with a blank line between them.
        compose.waitForText("0.4.40\n\nرادار قیمت تازه شد.")
        click("بازگشت")
        entry("خرید امن")
        compose.waitForText("• پیش از دیدن خودرو و مدارک آن، هیچ بیعانه یا مبلغی واریز نکنید.")
    }

    @Test
    fun insightsListMyListingsWithTheirCounts() {
        launchApp(SELLER, SELLER_PASSWORD)
        val listings = table("pelak_listings")
        // The listing id is looked up by title so that the recorded views can point at it.
        val dena = (0 until listings.length()).map(listings::getJSONObject).first { it.getString("title") == "دنا پلاس توربو" }
        // Views come from other clients, not from this app: the stand-in records them.
        repeat(2) { StandIn.hook("view", JSONObject().put("listing_id", dena.getString("id")).put("source", "android").toString()) }
        tab("حساب")
        entry("آمار آگهی‌ها")
        compose.waitForText("دنا پلاس توربو")
        // Both views were recorded now, so they count in the total, today's figure and the
        // seven-day figure alike, shown in Persian digits.
        compose.waitForText("بازدید: ۲ · امروز ۲ · هفت روز ۲")
        // Scrolling to the second listing checks that it is in the list too.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("پژو 206 تیپ 2 تمیز"))
    }

    /** PelakAuthPanel: the password pair, the 6-digit code field, a refused code and the 429 message. */
    @Test
    fun authPanelChecksPasswordsAndCodeAndTellsOfTooManyRequests() {
        launchApp()
        tab("حساب")
        click("ساخت حساب جدید")
        field("ایمیل").performTextInput(newUser)
        val send = compose.onNodeWithText("ارسال کد تأیید")
        // Each pair must keep the send button disabled: the first pair is a short password, and in
        // the second the repeat differs.
        for ((password, again) in listOf("short7" to "short7", "pelak-new-77" to "pelak-new-78")) {
            field("رمز عبور").performTextReplacement(password)
            field("تکرار رمز عبور").performTextReplacement(again)
            send.assertIsNotEnabled()
        }
        field("تکرار رمز عبور").performTextReplacement("pelak-new-77")
        send.assertIsEnabled()
        click("ارسال کد تأیید")
        compose.waitForText("کد تأیید به ایمیل فرستاده شد.")
        // Each digit of the mailed code is shifted up by one, with 9 wrapping to 0, so every digit
        // is wrong; for example 123459 becomes 234560.
        val wrong = code(newUser).map { if (it == '9') '0' else it + 1 }.joinToString("")
        field("کد ۶ رقمی").performTextInput("${wrong.take(3)}-ab ${wrong.drop(3)}78")
        // Letters, the dash, the space and the two extra digits are dropped, leaving the six
        // shifted digits.
        field("کد ۶ رقمی").assert(hasText(wrong))
        click("تأیید کد")
        compose.waitForText("کد تأیید پذیرفته نشد. کد تازه را بررسی کن.")
        // A 600-second cooldown means the resend is refused after the app's own 61-second timer
        // runs out, and the 429 message is shown.
        StandIn.hook("config", """{"mail_cooldown_seconds":600}""")
        compose.mainClock.advanceTimeBy(61_000)
        click("ارسال دوبارهٔ کد")
        compose.waitForText("تعداد درخواست‌ها زیاد شده. کمی بعد دوباره تلاش کن.")
        // Neither the refused code nor the refused resend leaves a session stored.
        assertNull(store.load())
    }

    /** PelakSessionRecovery refreshes a session about to expire; ReauthContent takes no other account. */
    @Test
    fun sessionNearExpiryIsRefreshedAndReauthRefusesAnotherAccount() {
        // The state is reset here because this test signs in through the API rather than through
        // launchApp.
        StandIn.reset()
        val seller = runBlocking { PelakApi().login(SELLER, SELLER_PASSWORD) }
        // Thirty seconds left is within the one-minute margin of PelakSessionRecovery.fresh, so
        // the session is due for a refresh as soon as it is used.
        store.save(seller.copy(expiresAtMs = System.currentTimeMillis() + 30_000))
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitCondition("session refreshed on resume") { store.load()!!.accessToken != seller.accessToken }
        // The renewed session expires more than 30 minutes from now.
        assertTrue(store.load()!!.expiresAtMs > System.currentTimeMillis() + 30 * 60_000)
        scenario.close()
        // A 2-second token lapses while the app stays open: a page that takes the session gets it fresh.
        StandIn.hook("config", """{"token_seconds":2}""")
        store.save(runBlocking { PelakApi().login(SELLER, SELLER_PASSWORD) })
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tab("حساب")
        compose.waitForText(SELLER)
        // Sleeping past the two-second lifetime means the showroom page must refresh the session
        // before it can load.
        Thread.sleep(3_000)
        entry("نمایشگاه من")
        compose.waitForText("ذخیره مشخصات نمایشگاه")
        scenario.close()
        // A stored session whose refresh is refused and whose e-mail now signs in another account.
        val stale = PelakSession("gone", seller.userId, BUYER, "spent", 0)
        store.save(stale)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("برای ادامه، دوباره وارد همین حساب شو.")
        field("رمز عبور").performTextInput(BUYER_PASSWORD)
        click("ورود به ولت")
        compose.waitForText("ورود انجام نشد. ایمیل، رمز عبور و اتصال اینترنت را بررسی کن.")
        // The BUYER sign-in is turned down, and the stale session stays stored unchanged.
        assertEquals(stale, store.load())
        scenario.close()
    }
}
