/*
 * Sets up Firebase from build-time settings and a notification channel, fetches the messaging
 * token, and caches it in private SharedPreferences. `initialize` creates the Firebase app only
 * when none exists, so it can run repeatedly. `token` calls it first, so callers need no separate
 * setup. `lastToken` reads the cache without touching Firebase, and `discardLocalToken` clears the
 * cache and asks Firebase to delete its token.
 */
package com.prinoza.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

object PelakPush {
    const val CHANNEL_ID = "pelak_native_alerts"
    internal const val PREF = "pelak_native_push"
    internal const val TOKEN = "last_token"

    fun initialize(context: Context) {
        // Creating the default app a second time would throw, so setup runs only when no app is
        // registered yet.
        if (FirebaseApp.getApps(context).isEmpty()) {
            val options = FirebaseOptions.Builder()
                .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                .setApiKey(BuildConfig.FIREBASE_API_KEY)
                .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                .build()
            FirebaseApp.initializeApp(context.applicationContext, options)
        }
        // Notification channels exist only from API 26, and creating one again with the same id
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "پیام\u200cها و آگهی\u200cهای پلاک",
                    NotificationManager.IMPORTANCE_DEFAULT
                ),
            )
        }
    }

    /**
     * Any exception thrown during setup or the request is caught, and `onResult` then gets null
     * instead.
     */
    fun token(context: Context, onResult: (String?) -> Unit) {
        try {
            initialize(context)
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { value ->
                    if (value.isNotBlank()) {
                        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                            .edit().putString(TOKEN, value).apply()
                    }
                    onResult(value.ifBlank { null })
                }
                .addOnFailureListener { onResult(null) }
        } catch (e: Exception) {
            onResult(null)
        }
    }

    fun lastToken(context: Context): String? =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(TOKEN, null)

    fun discardLocalToken(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(TOKEN).apply()
        // The cached entry is removed first, so `lastToken` returns null even if deleting the
        // Firebase token fails.
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }
}
