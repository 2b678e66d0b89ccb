/*
 * Handles push tokens and messages from Firebase Cloud Messaging. Every new token is stored in
 * preferences and, when a session exists, sent to the server in the background. Incoming messages
 * become tappable notifications that open MainActivity with the message kind and source id as
 * extras. Update announcements are shown even when signed out, and every other kind is shown only
 * with a saved session.
 */
package com.prinoza.nativeapp

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PelakMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is saved before the session check, so it is kept even when nobody is signed
        // in.
        getSharedPreferences(PelakPush.PREF, MODE_PRIVATE).edit().putString(PelakPush.TOKEN, token).apply()
        val session = PelakSessionStore(this).load() ?: return
        // The coroutine is not tied to any scope and its failure is ignored, so a failed
        // registration is not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PelakApi().registerPush(session, token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val appUpdate = message.data["kind"] == "app_update"
        // An app_update with a missing or non-numeric version_code returns at the elvis on the
        // next line and posts no notification.
        if (!appUpdate && PelakSessionStore(this).load() == null) return
        // Only announce updates newer than this build.
        if (appUpdate && (message.data["version_code"]?.toIntOrNull() ?: return) <= BuildConfig.VERSION_CODE) return
        PelakPush.initialize(this)
        // A server-supplied notification title or body takes precedence over the kind-based
        // fallbacks. App updates always use fixed text.
        val title = when {
            appUpdate -> "نسخه جدید پلاک آماده است"
            else -> message.notification?.title
                ?: when (message.data["kind"]) {
                    "listing_needs_revision" -> "آگهی نیازمند اصلاح است"
                    else -> "اعلان پلاک"
                }
        }
        val body = when {
            appUpdate -> "برای دریافت نسخه جدید، وارد پلاک شو و بررسی به\u200cروزرسانی را بزن."
            else -> message.notification?.body
                ?: when (message.data["kind"]) {
                    "listing_needs_revision" -> "دلیل برگشت و مهلت اصلاح را در آگهی\u200cهای من ببین."
                    else -> "برای بررسی پیام جدید به پلاک برگرد."
                }
        }
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top and delivers the
        // extras through onNewIntent instead of stacking a new one. Missing data fields become
        // empty strings.
        val intent =
            Intent(this, MainActivity::class.java).putExtra("pelak_kind", message.data["kind"].orEmpty())
                .putExtra("pelak_source", message.data["source_id"].orEmpty()).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
        // The millisecond clock modulo Int.MAX_VALUE always fits an Int and differs between
        // messages received in different milliseconds. Each message therefore gets its own
        // PendingIntent and notification id instead of replacing the previous one.
        val requestCode = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // The title and collapsed text are cut to 80 and 250 characters, and the expanded style
        // shows up to 1000.
        val notification =
            NotificationCompat.Builder(this, PelakPush.CHANNEL_ID).setSmallIcon(
                android.R.drawable.ic_dialog_info,
            ).setContentTitle(title.take(80)).setContentText(body.take(250)).setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    body.take(1000),
                ),
            ).setAutoCancel(true).setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
        // A SecurityException from notify, such as when notification permission is not granted,
        // drops this notification instead of crashing the service.
        try {
            NotificationManagerCompat.from(this).notify(requestCode, notification)
        } catch (_: SecurityException) {
        }
    }
}
