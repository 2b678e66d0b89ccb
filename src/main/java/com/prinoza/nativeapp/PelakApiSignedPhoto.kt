/*
 * Returns an absolute signed URL for a stored photo. It caches the URL per path and token for 12
 * minutes, behind a striped lock so only one caller signs a given key at a time. Any failure other
 * than cancellation yields null.
 */
package com.prinoza.nativeapp

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// یک امضای تازه صادر می‌کند (پیشینه برای کش حذف می‌شود).
//  • Bucket car-images؛ url امضاشده 12 دقیقه کش می‌شود.
internal suspend fun PelakApi.signedPhoto(
    path: String,
    jwt: String?,
    forceRefresh: Boolean = false,
): String? {
    val cacheKey = photoCacheKey(path, jwt)
    // قفل همروندی؛ تعداد قفل محدود.
    val mutex = PelakApi.photoLocks[(cacheKey.hashCode() and 0x7fffffff) % PelakApi.photoLocks.size]
    mutex.withLock {
        try {
            if (!forceRefresh) {
                val cachedPhoto = PelakApi.photoUrls[cacheKey]
                if (cachedPhoto != null && cachedPhoto.expires > System.currentTimeMillis()) {
                    return cachedPhoto.url
                }
            }
            PelakApi.photoUrls.remove(cacheKey)
            val signPath = "/storage/v1/object/sign/car-images/${Uri.encode(path, "/")}"
            val payload = JSONObject().put("expiresIn", 900)
            // On a 400, 401 or 403 sent with a user token, signing is retried once without the
            // token. Other errors reach the outer catch.
            val raw = try {
                perform(signPath, "POST", payload, jwt)
            } catch (error: PelakHttpException) {
                // اگر توکن کاربر قدیمی یا مشکل‌دار باشد عکس را با کلید عمومی می‌خواهیم.
                if (jwt != null && error.status in listOf(400, 401, 403)) {
                    perform(signPath, "POST", payload, null)
                } else throw error
            }
            val signedUrl = JSONObject(raw).optString("signedURL")
            // Relative paths are prefixed with the storage host. Any other shape returns null
            // without caching.
            val absolute = when {
                signedUrl.startsWith("/storage/v1/") -> "https://storage.example$signedUrl"
                signedUrl.startsWith("/object/sign/") -> "https://storage.example/storage/v1$signedUrl"
                signedUrl.startsWith("https://storage.example/storage/v1/") -> signedUrl
                else -> return null
            }
            // At 500 entries, expired ones are removed first. If the cache is still full, the 50
            // soonest to expire are dropped, each only if its entry is unchanged.
            if (PelakApi.photoUrls.size >= 500) {
                val now = System.currentTimeMillis()
                PelakApi.photoUrls.entries.removeAll { it.value.expires <= now }
                if (PelakApi.photoUrls.size >= 500) {
                    PelakApi.photoUrls.entries
                        .sortedBy { it.value.expires }
                        .take(50)
                        .forEach { PelakApi.photoUrls.remove(it.key, it.value) }
                }
            }
            PelakApi.photoUrls[cacheKey] = PelakApi.Companion.SignedPhoto(
                absolute,
                System.currentTimeMillis() + 12 * 60_000L,
            )
            return absolute
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // هر خطای دیگری جز لغو، نتیجه را null می‌کند.
            return null
        }
    }
}
