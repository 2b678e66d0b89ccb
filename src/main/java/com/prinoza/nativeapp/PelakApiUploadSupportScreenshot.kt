/*
 * Uploads a support screenshot on the IO dispatcher to support-images under userId/threadId/id.jpg
 * and returns that path. A failed reply is not final: the bucket is listed by prefix and file
 * name, and matchesUploadedPhoto decides whether an object with that name and byte count is
 * already there.
 */
package com.prinoza.nativeapp

import android.content.ContentResolver
import android.net.Uri
import com.prinoza.nativeapp.PelakApi.Companion.matchesUploadedPhoto
import com.prinoza.nativeapp.PelakApi.Companion.photoUploadClient
import com.prinoza.nativeapp.PelakApi.Companion.preparePhotoBounded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun PelakApi.uploadSupportScreenshot(resolver: ContentResolver, image: Uri, session: PelakSession, thread: SupportThread, id: String): String = withContext(Dispatchers.IO) {
    val bytes = preparePhotoBounded(resolver, image, 0)
    // The image is prepared with rotation 0. An empty result, or one larger than 5 MiB, fails here
    // before any request is sent.
    require(bytes.size in 1..5 * 1024 * 1024) { "حجم تصویر بیش از ۵ مگابایت است" }
    val path = "${session.userId}/${thread.id}/$id.jpg"
    val request = Request.Builder()
        .url("$BASE_URL/storage/v1/object/support-images/${Uri.encode(path, "/")}")
        .header("apikey", PUBLISHABLE_KEY).header("Authorization", "Bearer ${session.accessToken}")
        .header("x-upsert", "false").post(bytes.toRequestBody("image/jpeg".toMediaType())).build()
    // With x-upsert false, repeating an upload of a stored file can be refused, so the listing
    // check turns a matching stored file into success.
    photoUploadClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful && !matchesUploadedPhoto(perform("/storage/v1/object/list/support-images", "POST", JSONObject().put("prefix", "${session.userId}/${thread.id}").put("search", "$id.jpg").put("limit", 20), session.accessToken), "$id.jpg", bytes.size))
            throw IllegalStateException("ارسال تصویر تأیید نشد")
    }
    path
}
