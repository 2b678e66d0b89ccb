package com.prinoza.nativeapp

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Push (token, notification, routing, logout) and update (check, download, refusal, install). */
@RunWith(AndroidJUnit4::class)
class PushUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val updates = File(app.cacheDir, "pelak-updates")
    private val seller = "a1111111-1111-4111-8111-111111111111"

    private fun start(email: String? = null, password: String? = null, intent: Intent? = null): MainActivity {
        lateinit var activity: MainActivity
        launchApp(email, password, intent).onActivity { activity = it }
        return activity
    }

    /** Hands an intent to the running single-top MainActivity, as a tap on its notification does. */
    private fun MainActivity.deliver(intent: Intent) {
        ReflectionHelpers.callInstanceMethod<Any?>(this, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
    }

    private fun sellerHasToken(token: String): Boolean {
        val rows = JSONArray(StandIn.hook("table?name=pelak_push_tokens"))
        return (0 until rows.length()).map { rows.getJSONObject(it) }.any { it.optString("token") == token && it.optString("user_id") == seller }
    }

    private fun header() = compose.onNode(hasText("بررسی\n", substring = true) or hasText("\nآماده است", substring = true))

    @Test
    fun pushTokenAlertsRouteAndLogoutUnregisters() {
        val activity = start(SELLER, SELLER_PASSWORD)
        compose.waitForText("دنا پلاس توربو")
        val service = Robolectric.buildService(PelakMessagingService::class.java).create().get()
        service.onNewToken("device-token-1")
        compose.awaitCondition("token registered") { sellerHasToken("device-token-1") }

        val session = PelakSessionStore(app).load()!!
        // Two threads of the seller's; the reply is in the older one, which its route must open.
        val threads = listOf("پرداخت", "انتشار آگهی").map { SupportThread(UUID.randomUUID().toString(), it, "open") }
        runBlocking { threads.forEach { PelakApi().createSupportThread(session, it) } }
        val reply = JSONObject(StandIn.hook("support_reply", """{"thread_id":"${threads[0].id}","body":"پاسخ پشتیبان پلاک"}""")).getString("id")

        // Each alert: kind, source, the title its notification shows, and a text its route shows.
        fun alert(data: Map<String, String>, title: String, shows: String) {
            service.onMessageReceived(RemoteMessage.Builder("pelak@fcm").setData(data).build())
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }
            assertEquals(PelakPush.CHANNEL_ID, posted.channelId)
            posted.contentIntent.send()
            val tapped = generateSequence { shadowOf(app).nextStartedActivity }.last()
            assertEquals(MainActivity::class.java.name, tapped.component?.className)
            activity.deliver(tapped)
            compose.waitForText(shows)
        }
        alert(
            mapOf("kind" to "radar_new_listing", "source_id" to "d3d3d3d3-0000-4000-8000-000000000003", "gcm.n.e" to "1", "gcm.n.title" to "رادار: کرولا", "gcm.n.body" to "آگهی تازه"),
            "رادار: کرولا", "قاعده جدید",
        )
        alert(mapOf("kind" to "listing_needs_revision", "source_id" to "d2d2d2d2-0000-4000-8000-000000000002"), "آگهی نیازمند اصلاح است", "توضیحات")
        compose.onNodeWithText("پراید 131 کم‌کار", substring = true).assertExists()
        alert(mapOf("kind" to "support_reply", "source_id" to reply), "اعلان پلاک", "پاسخ پشتیبان پلاک")
        compose.waitForText("بازگشت به گفتگوها")
        compose.onNodeWithText("انتشار آگهی", substring = true).assertDoesNotExist()
        // Opened again from the menu, the page stays on the thread list. The list comes 2 s late, so had the
        // route's message opened its thread again, that thread would hide the list before it could show.
        compose.onNodeWithText("حساب").performClick()
        StandIn.hook("fault", """{"path":"/rest/v1/pelak_support_threads","delay_ms":2000}""")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("پشتیبانی"))
        compose.onNode(hasText("پشتیبانی") and hasClickAction()).performClick()
        compose.waitForText("انتشار آگهی")
        compose.onNodeWithText("بازگشت به گفتگوها").assertDoesNotExist()
        alert(mapOf("kind" to "app_update", "version_code" to "40"), "نسخه جدید پلاک آماده است", "نسخه 0.4.33")
        compose.onNodeWithText("بعداً").performClick()

        compose.onNodeWithText("حساب").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("خروج"))
        compose.onNodeWithText("خروج").performClick()
        // The local copy is discarded right after the server call returns.
        compose.awaitCondition("token unregistered") { !sellerHasToken("device-token-1") && PelakPush.lastToken(app) == null }
    }

    @Test
    fun updateDownloadsWithProgressRefusesAForeignPackageAndInstallsThroughTheProvider() {
        val alert = Intent(app, MainActivity::class.java).putExtra("pelak_kind", "app_update")
        // An alert tapped while the startup check (held, then slowed) runs opens the dialog once that check ends.
        // The scenario knows its activity by the intent, so it starts from one that matches the alert's.
        val cleanup = ReflectionHelpers.getField<Mutex>(PelakUpdateFiles, "lock").apply { runBlocking { lock() } }
        launchApp(intent = Intent(app, MainActivity::class.java)).use { running ->
            StandIn.hook("fault", """{"path":"/release.json","delay_ms":3000}""")
            cleanup.unlock()
            compose.waitForText("در حال بررسی…")
            running.onActivity { it.deliver(alert) }
            compose.waitForText("نسخه 0.4.33")
        }

        updates.mkdirs()
        listOf("update-39.apk", "update-40.part", "update-41.apk").forEach { File(updates, it).writeText("old") }
        // A cold start from a tapped app_update alert; the startup cleanup waits on the files' lock until the
        // alert's check has opened the dialog, then the startup check (slowed) runs and must leave it open.
        runBlocking { cleanup.lock() }
        val activity = start(intent = alert)
        StandIn.hook("apk?version=0.4.33", "P".repeat(3_000_000))
        compose.waitForText("نسخه 0.4.33")
        StandIn.hook("fault", """{"path":"/release.json","delay_ms":1000}""")
        cleanup.unlock()
        compose.waitForText("در حال بررسی…")
        compose.waitForText("\nآماده است")
        compose.onNodeWithText("نسخه 0.4.33", substring = true).assertExists()
        // Startup cleanup: partial files and installers of this version or older go.
        assertEquals(listOf("update-41.apk"), updates.list()!!.toList())

        compose.onNodeWithText("بعداً").assertExists()
        compose.onNodeWithText("دریافت و نصب").performClick()
        compose.waitForText("دریافت فایل: ")
        // Not a package of this app with its signer: refused, and nothing is kept.
        compose.waitForText("هویت، نسخه یا امضای فایل معتبر نیست؛ نصب متوقف شد.")
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        // Install (reached only with a valid package): settings first without the right, then the provider's URI.
        val apk = File(updates, "update-40.apk").apply { writeText("apk") }
        assertFalse(PelakUpdateFiles.install(activity, apk))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, generateSequence { shadowOf(app).nextStartedActivity }.last().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(PelakUpdateFiles.install(activity, apk))
        val view = shadowOf(app).nextStartedActivity
        assertEquals("content://com.prinoza.nativeapp.updates/pelak_updates/update-40.apk", view.data.toString())
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("apk", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun manifestDecidesBehindCurrentOrRequired() {
        start()
        compose.waitForText("\nآماده است")
        listOf(
            """{"versionCode":38}""" to "فایل انتشار هنوز هماهنگ نشده است",
            """{"versionCode":39}""" to "نسخه پلاک به‌روز است (نسخه 0.4.32-native-preview).",
        ).forEach { (release, shown) ->
            StandIn.hook("release", release)
            header().performClick()
            compose.waitForText(shown)
            compose.onNodeWithText("باشه").performClick()
        }
        StandIn.hook("release", """{"versionCode":40,"minimumVersionCode":40}""")
        header().performClick()
        compose.waitForText("نسخه 0.4.33")
        // Required: no way to put it off.
        compose.onNodeWithText("دریافت و نصب").assertExists()
        compose.onNodeWithText("بعداً").assertDoesNotExist()
    }

    @Test
    fun readNotificationKindRules() {
        val activity = start()
        // The plain "kind" extra counts only for the radar kinds.
        activity.deliver(Intent().putExtra("kind", "support_reply").putExtra("source_id", "m1"))
        assertNull(activity.notification)
        activity.deliver(Intent().putExtra("kind", "radar_price_drop").putExtra("source_id", "l1"))
        assertEquals("radar_price_drop" to "l1", activity.notification!!.let { it.kind to it.sourceId })
        // "pelak_kind" is taken as is and wins; the source falls back to "source_id".
        activity.deliver(Intent().putExtra("pelak_kind", "any_kind").putExtra("kind", "radar_new_listing").putExtra("source_id", "s2"))
        assertEquals("any_kind" to "s2", activity.notification!!.let { it.kind to it.sourceId })
        activity.deliver(Intent().putExtra("pelak_kind", "any_kind").putExtra("pelak_source", "p3").putExtra("source_id", "s3"))
        val route = activity.notification!!
        assertEquals("p3", route.sourceId)
        // No kind keeps the earlier route; the same alert again is a new route.
        activity.deliver(Intent())
        assertEquals(route, activity.notification)
        activity.deliver(Intent().putExtra("pelak_kind", "any_kind").putExtra("pelak_source", "p3"))
        assertNotEquals(route, activity.notification)
    }

    @Test
    fun trustedUrlTakesOnlyTheUpdateHostsPreviewApks() {
        val base = "https://updates.example/downloads/PELAK-Native-v"
        listOf("0.4.33", "1.2", "1.2.3.4").forEach { assertEquals("$base$it-preview.apk", PelakUpdateFiles.trustedUrl("$base$it-preview.apk")) }
        listOf(
            "http://updates.example/downloads/PELAK-Native-v1.2-preview.apk",
            "https://app-updates.example/downloads/PELAK-Native-v1.2-preview.apk",
            "https://updates.example:443/downloads/PELAK-Native-v1.2-preview.apk",
            "https://u@updates.example/downloads/PELAK-Native-v1.2-preview.apk",
            "${base}1.2-preview.apk?x=1", "${base}1.2-preview.apk#x",
            "${base}1-preview.apk", "${base}1.2.3.4.5-preview.apk", "${base}1.2.apk",
            "https://updates.example/other/PELAK-Native-v1.2-preview.apk",
        ).forEach { bad -> assertThrows(bad, IllegalArgumentException::class.java) { PelakUpdateFiles.trustedUrl(bad) } }
    }
}
