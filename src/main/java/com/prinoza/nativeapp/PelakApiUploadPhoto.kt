/*
 * Uploads an image to the car-images storage path userId/photoId.jpg and returns that path. The
 * image is first prepared with a 512 * 1024 bound. It is then posted once on each of two routes,
 * relay or direct, starting with the route remembered in preferredPhotoRelay. A successful route
 * is saved there so later uploads try it first. Failures are gathered as notes for the log and
 * error. Conflict, duplicate, server-error and exception outcomes mark a transport fault, and
 * photoExists then decides whether the object was stored anyway.
 */
package com.prinoza.nativeapp

import android.content.ContentResolver
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.prinoza.nativeapp.PelakApi.Companion.photoExists
import com.prinoza.nativeapp.PelakApi.Companion.photoRelayUrl
import com.prinoza.nativeapp.PelakApi.Companion.photoUploadClient
import com.prinoza.nativeapp.PelakApi.Companion.preferredPhotoRelay
import com.prinoza.nativeapp.PelakApi.Companion.preparePhotoBounded
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun PelakApi.uploadPhoto(photoId: String, resolver: ContentResolver, image: Uri, rotation: Int, session: PelakSession): String {
    require(photoId.matches(Regex("[a-fA-F0-9-]{36}")))
    val started = SystemClock.elapsedRealtime()
    val bytes = try {
        preparePhotoBounded(resolver, image, rotation, 512 * 1024)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        throw IOException("آماده\u200cسازی عکس ناموفق")
    }
    val prepMs = SystemClock.elapsedRealtime() - started
    val path = "${session.userId}/$photoId.jpg"
    val relay = preferredPhotoRelay.get()
    val notes = mutableListOf<String>()
    var transportFault = false
    // The preferred route comes first and the other second; for example, relay=true tries the
    // relay URL and then the direct storage URL, each once.
    for (useRelay in listOf(relay, !relay)) {
        val routeStarted = SystemClock.elapsedRealtime()
        val url = if (useRelay) photoRelayUrl(session.userId, photoId) else "$BASE_URL/storage/v1/object/car-images/${Uri.encode(path, "/")}"
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer ${session.accessToken}").header("x-upsert", "false")
            .post(bytes.toRequestBody("image/jpeg".toMediaType()))
        if (!useRelay) request.header("apikey", PUBLISHABLE_KEY)
        var stop = false
        try {
            photoUploadClient.newCall(request.build()).execute().use { response ->
                val code = response.code
                val routeMs = SystemClock.elapsedRealtime() - routeStarted
                notes += "${if (useRelay) "relay" else "direct"} HTTP $code ${routeMs}ms"
                if (response.isSuccessful) {
                    preferredPhotoRelay.set(useRelay)
                    Log.i("PelakPhoto", "prep=${prepMs}ms bytes=${bytes.size} ${notes.joinToString(";")}")
                    return path
                }
                // A conflict or duplicate reply means the object may already be stored; it is verified after the loop.
                val duplicateReply = code == 400 && Regex("duplicate|already.?exists", RegexOption.IGNORE_CASE).containsMatchIn(response.peekBody(8192).string())
                if (code == 409 || duplicateReply) {
                    transportFault = true
                    stop = true
                }
                if (code >= 500) transportFault = true
                // On the direct route, 401, 403 and 413 throw IllegalArgumentException, which the
                // catch below rethrows past any fallback. If a fault was already recorded, the
                // loop stops instead so that the existence check still runs.
                if (!useRelay && code in listOf(401, 403, 413)) {
                    if (transportFault) stop = true else throw IllegalArgumentException("HTTP $code")
                }
            }
        } catch (failure: IllegalArgumentException) {
            throw failure
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            transportFault = true
            notes += "${if (useRelay) "relay" else "direct"} ${failure.javaClass.simpleName} ${SystemClock.elapsedRealtime() - routeStarted}ms"
        }
        if (stop) break
    }
    // Without a transport fault, every failure was a plain rejection, so the existence check is
    // skipped. photoExists receives the preference read at the start, not the route tried last.
    if (!transportFault || !photoExists(session, path, bytes.size, relay)) {
        Log.w("PelakPhoto", "prep=${prepMs}ms bytes=${bytes.size} ${notes.joinToString("; ")}")
        throw IOException("ارسال ناموفق: ${notes.joinToString("; ")}")
    }
    Log.i("PelakPhoto", "recovered; prep=${prepMs}ms bytes=${bytes.size}")
    return path
}
