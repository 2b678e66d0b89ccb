package com.prinoza.nativeapp

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal const val BASE_URL = "https://project-ref.example"
internal const val PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

/** A refused request whose message can be shown as it is. */
class ApiException(message: String) : Exception(message)

/**
 * The app's client of the backend: PostgREST tables and RPCs, auth and storage on one host. Holds no
 * state but the listings page in flight, so a new instance anywhere talks to the same server.
 */
class PelakApi {
    // The shell's home fetch and NativeDiscoverPanel's own start together: one request answers both,
    // so the cached home cards give way when the panel has the fresh ones.
    private var publishedRequest: Pair<String, Deferred<String>>? = null

    /** Tells a returned listing's review: state needs_revision or resubmitted, deleteAfter an ISO time. */
    data class RevisionNotice(val state: String?, val reason: String, val deleteAfter: String?)

    /**
     * Sends one request and returns the body. The user's token rides as Bearer, else the publishable
     * key; table writes ask for the rows back. Any non-2xx reply throws PelakHttpException.
     */
    suspend fun perform(path: String, method: String = "GET", body: JSONObject? = null, accessToken: String? = null): String =
        withContext(Dispatchers.IO) {
            val payload = body?.toString()?.toRequestBody("application/json".toMediaType())
                ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody()
            val request = Request.Builder().url(BASE_URL + path).method(method, payload)
                .header("apikey", PUBLISHABLE_KEY)
                .header("Authorization", "Bearer ${accessToken ?: PUBLISHABLE_KEY}")
                .header("Accept", "application/json")
            if (method != "GET" && path.startsWith("/rest/v1/") && !path.startsWith("/rest/v1/rpc/")) {
                request.header("Prefer", "return=representation")
            }
            client.newCall(request.build()).execute().use { response ->
                if (!response.isSuccessful) throw PelakHttpException(response.code)
                response.body?.string().orEmpty()
            }
        }

    /** An auth reply (access_token, refresh_token, expires_at or expires_in, user) as a session. */
    internal fun newSession(json: JSONObject, email: String): PelakSession {
        val user = json.getJSONObject("user")
        val expiresAt = json.optLong("expires_at")
        return PelakSession(
            accessToken = json.getString("access_token"),
            userId = user.getString("id"),
            email = user.optString("email").ifBlank { email },
            refreshToken = json.getString("refresh_token"),
            expiresAtMs = if (expiresAt > 0) expiresAt * 1000 else System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000,
        )
    }

    suspend fun login(email: String, password: String): PelakSession = newSession(
        JSONObject(perform("/auth/v1/token?grant_type=password", "POST", JSONObject().put("email", email).put("password", password))),
        email,
    )

    /** Null while the e-mail waits for its 6-digit code; a reply that carries a session signs in at once. */
    suspend fun signup(email: String, password: String): PelakSession? {
        val reply = JSONObject(perform("/auth/v1/signup", "POST", JSONObject().put("email", email).put("password", password)))
        return if (reply.has("access_token")) newSession(reply, email) else null
    }

    suspend fun resendEmailCode(email: String) {
        perform("/auth/v1/resend", "POST", JSONObject().put("type", "signup").put("email", email))
    }

    suspend fun requestPasswordRecovery(email: String) {
        perform("/auth/v1/recover", "POST", JSONObject().put("email", email))
    }

    /** Sets the new password with the recovery code's session, which then stays signed in. */
    suspend fun completePasswordRecovery(session: PelakSession, password: String): PelakSession {
        perform("/auth/v1/user", "PUT", JSONObject().put("password", password), session.accessToken)
        return session
    }

    /** Trades the refresh token (single use) for a new session. */
    suspend fun refreshSession(session: PelakSession): PelakSession = newSession(
        JSONObject(perform("/auth/v1/token?grant_type=refresh_token", "POST", JSONObject().put("refresh_token", session.refreshToken))),
        session.email,
    )

    /** Published listings, 100 a page: the search text matches title, make, model, trim, city or description. */
    suspend fun published(search: String = "", offset: Int = 0, filters: ListingFilters = ListingFilters(), limit: Int = 100): List<Car> {
        val q = Uri.encode(search.replace(Regex("[^\\p{L}\\p{N} -]"), "").trim().take(80))
        val text = if (q.isBlank()) "" else "&or=(title.ilike.*$q*,make.ilike.*$q*,model.ilike.*$q*,trim.ilike.*$q*,city.ilike.*$q*,description.ilike.*$q*)"
        val path = "/rest/v1/pelak_listings?select=*&listing_status=eq.published$text${filters.parameters()}&limit=$limit&offset=$offset"
        val request = publishedRequest?.takeIf { it.first == path && it.second.isActive }
            ?: (path to CoroutineScope(Dispatchers.IO).async { perform(path) }).also { publishedRequest = it }
        return cars(request.second.await())
    }

    /** A published listing, or null once it is no longer published. */
    suspend fun radarListing(id: String): Car? =
        cars(perform("/rest/v1/pelak_listings?select=*&id=eq.${Uri.encode(id)}&listing_status=eq.published")).firstOrNull()

    /** My listings of every status but cancelled, newest first, 100 a page. */
    suspend fun mine(session: PelakSession, offset: Int = 0): List<Car> = cars(perform(
        "/rest/v1/pelak_listings?select=*&user_id=eq.${Uri.encode(session.userId)}&listing_status=neq.cancelled" +
            "&order=created_at.desc,id.desc&limit=100&offset=$offset",
        accessToken = session.accessToken,
    ))

    /**
     * Writes the form's columns: a null id inserts a new draft (the server sets its status), else updates
     * that own listing. Returns the listing's id.
     */
    suspend fun saveListing(session: PelakSession, id: String?, listing: JSONObject): String {
        val rows = if (id == null) {
            JSONArray(perform("/rest/v1/pelak_listings?select=id", "POST", JSONObject(listing.toString()).put("user_id", session.userId), session.accessToken))
        } else {
            JSONArray(perform("/rest/v1/pelak_listings?id=eq.${Uri.encode(id)}&user_id=eq.${Uri.encode(session.userId)}&select=id", "PATCH", listing, session.accessToken))
        }
        return rows.optJSONObject(0)?.optString("id")?.takeIf(String::isNotBlank) ?: throw ApiException("آگهی ذخیره نشد.")
    }

    suspend fun submitDraft(session: PelakSession, id: String) = ownerAction(session, "submit", id)
    suspend fun resubmitMyListing(session: PelakSession, id: String) = ownerAction(session, "resubmit", id)
    suspend fun renewMyListing(session: PelakSession, id: String) = ownerAction(session, "renew", id)
    suspend fun cancelMyListing(session: PelakSession, id: String) = ownerAction(session, "cancel", id)

    // The server checks each action's rules; a refused one answers ok:false.
    private suspend fun ownerAction(session: PelakSession, action: String, id: String) {
        rpc("pelak_listing_owner_v1", action, JSONObject().put("listing_id", id), session)
    }

    /** View counts of my listings. */
    suspend fun listingInsights(session: PelakSession): List<ListingInsight> =
        rows(rpc("pelak_listing_insights_v1", "mine", null, session) as JSONArray).map { row ->
            fun count(key: String) = row.optLong(key)
            ListingInsight(
                row.optString("id"), row.optString("title"), row.optString("status"), count("total"), count("today"),
                count("week"), count("favorites"), count("buyers"), count("messages"), count("web_ir"), count("web_com"),
                count("ios_pwa"), count("android"), count("other_pwa"), count("legacy"), count("guest"),
            )
        }

    suspend fun reportListing(session: PelakSession, listingId: String, reason: String, details: String) {
        perform("/rest/v1/pelak_listing_reports", "POST", JSONObject().put("listing_id", listingId)
            .put("user_id", session.userId).put("reason", reason).put("details", details.trim().take(1000)), session.accessToken)
    }

    suspend fun favoriteIds(session: PelakSession): Set<String> =
        rows(JSONArray(perform("/rest/v1/pelak_favorites?select=listing_id&user_id=eq.${Uri.encode(session.userId)}", accessToken = session.accessToken)))
            .map { it.optString("listing_id") }.toSet()

    /** My favourites that are still published, newest first. */
    suspend fun favorites(session: PelakSession): List<Car> {
        val ids = favoriteIds(session)
        if (ids.isEmpty()) return emptyList()
        return cars(perform(
            "/rest/v1/pelak_listings?select=*&id=in.(${ids.joinToString(",") { Uri.encode(it) }})&listing_status=eq.published" +
                "&order=published_at.desc.nullslast,id.desc",
            accessToken = session.accessToken,
        ))
    }

    /** My rules (by slot) and my alerts (newest first) in one snapshot. */
    suspend fun radarAlerts(session: PelakSession): RadarSnapshot {
        val user = Uri.encode(session.userId)
        val rules = rows(JSONArray(perform("/rest/v1/pelak_radar_rules?select=*&user_id=eq.$user&order=slot.asc", accessToken = session.accessToken))).map { row ->
            RadarRule(
                row.getString("id"), row.optInt("slot"), row.optString("make"), row.optString("model"), row.optString("city"),
                if (row.isNull("max_budget_toman")) null else row.optLong("max_budget_toman"), row.optBoolean("active", true),
                row.optBoolean("notify_new"), row.optBoolean("notify_price_drop"), row.optBoolean("notify_device"),
            )
        }
        val alerts = rows(JSONArray(perform("/rest/v1/pelak_radar_alerts?select=*&user_id=eq.$user&order=observed_at.desc,id.desc&limit=100", accessToken = session.accessToken))).map { row ->
            RadarAlert(
                row.getString("id"), row.optString("radar_id"), row.optString("listing_id"), row.optString("kind"),
                text(row, "old_price"), text(row, "new_price"), row.optString("currency", "IRR"), row.optString("observed_at"),
                !row.isNull("read_at"),
            )
        }
        return RadarSnapshot(rules, alerts)
    }

    /** Saves one rule per city in the first free slots, then reads the snapshot back. */
    suspend fun radarCreate(session: PelakSession, draft: RadarDraft): RadarSnapshot {
        val taken = radarAlerts(session).rules.map { it.slot }.toMutableSet()
        for (city in draft.cities.ifEmpty { setOf("") }) {
            val slot = (1..20).first { it !in taken }
            saveRadar(slot, draft.notifyNewAlert, draft.notifyPriceDrop, draft.budget, draft.make, draft.model, city, draft.notifyDevice, session)
            taken += slot
        }
        return radarAlerts(session)
    }

    /** Flips the flags given; a null one stays as it is. */
    suspend fun changeRadar(session: PelakSession, id: String, active: Boolean? = null, notifyDevice: Boolean? = null) {
        val change = JSONObject()
        active?.let { change.put("active", it) }
        notifyDevice?.let { change.put("notify_device", it) }
        perform(ownRow("pelak_radar_rules", id, session), "PATCH", change, session.accessToken)
    }

    suspend fun deleteRadar(session: PelakSession, id: String) {
        perform(ownRow("pelak_radar_rules", id, session), "DELETE", null, session.accessToken)
    }

    suspend fun readRadarAlert(session: PelakSession, id: String) {
        perform(ownRow("pelak_radar_alerts", id, session), "PATCH", JSONObject().put("read_at", now()), session.accessToken)
    }

    /** My support threads, newest first. */
    suspend fun supportThreads(session: PelakSession): List<SupportThread> =
        rows(JSONArray(perform("/rest/v1/pelak_support_threads?select=*&user_id=eq.${Uri.encode(session.userId)}&order=created_at.desc,id.desc", accessToken = session.accessToken)))
            .map { SupportThread(it.getString("id"), it.optString("subject"), it.optString("status")) }

    /** A thread's messages, oldest first, archived ones left out; a support reply not yet read is unread. */
    suspend fun supportMessages(session: PelakSession, thread: SupportThread): List<SupportMessage> =
        rows(JSONArray(perform(
            "/rest/v1/pelak_support_messages?select=*&thread_id=eq.${Uri.encode(thread.id)}&or=(status.is.null,status.neq.archived)&order=created_at.asc,id.asc",
            accessToken = session.accessToken,
        ))).map { row ->
            val attachments = row.optJSONArray("attachments") ?: JSONArray()
            val fromSupport = row.optBoolean("from_support")
            SupportMessage(!fromSupport, row.optString("body"), List(attachments.length()) { attachments.getString(it) }, row.getString("id"), fromSupport && row.isNull("read_at"))
        }

    /** The thread id is made on the phone, so a 409 means an earlier try already made it. */
    suspend fun createSupportThread(session: PelakSession, thread: SupportThread) {
        acceptingDuplicate {
            perform("/rest/v1/pelak_support_threads", "POST", JSONObject().put("id", thread.id).put("user_id", session.userId)
                .put("subject", thread.subject.take(120)).put("status", thread.status), session.accessToken)
        }
    }

    /** The message id is made on the phone, so a 409 means an earlier try already sent it. */
    suspend fun sendSupportMessage(session: PelakSession, thread: SupportThread, id: String, body: String, screenshot: String?) {
        acceptingDuplicate {
            perform("/rest/v1/pelak_support_messages", "POST", JSONObject().put("id", id).put("thread_id", thread.id)
                .put("user_id", session.userId).put("body", body.take(4000)).put("attachments", JSONArray(listOfNotNull(screenshot))), session.accessToken)
        }
    }

    /** Marks the message read, or archives it ("archived"), which also reads it. */
    suspend fun updateSupportStatus(session: PelakSession, message: SupportMessage, status: String) {
        perform(ownRow("pelak_support_messages", message.id, session), "PATCH", JSONObject().put("status", status).put("read_at", now()), session.accessToken)
    }

    suspend fun myShowroom(session: PelakSession): ShowroomProfile? =
        rows(JSONArray(perform("/rest/v1/pelak_showrooms?select=*&user_id=eq.${Uri.encode(session.userId)}", accessToken = session.accessToken)))
            .firstOrNull()?.let { ShowroomProfile(it.optString("name"), it.optString("city"), it.optString("phone"), it.optString("bio"), it.optString("status")) }

    /** Updates my showroom, or creates it when there is none yet; its status is the server's. */
    suspend fun saveShowroom(session: PelakSession, profile: ShowroomProfile) {
        val fields = JSONObject().put("name", profile.name.trim()).put("city", profile.city.trim())
            .put("phone", profile.phone.trim()).put("bio", profile.bio.trim())
        val updated = JSONArray(perform("/rest/v1/pelak_showrooms?user_id=eq.${Uri.encode(session.userId)}", "PATCH", fields, session.accessToken))
        if (updated.length() == 0) perform("/rest/v1/pelak_showrooms", "POST", fields.put("user_id", session.userId), session.accessToken)
    }

    /** A token already stored (409) counts as registered. */
    suspend fun registerPush(session: PelakSession, token: String) {
        acceptingDuplicate {
            perform("/rest/v1/pelak_push_tokens", "POST", JSONObject().put("user_id", session.userId).put("token", token)
                .put("platform", "android"), session.accessToken)
        }
    }

    suspend fun unregisterPush(session: PelakSession, token: String) {
        perform("/rest/v1/pelak_push_tokens?user_id=eq.${Uri.encode(session.userId)}&token=eq.${Uri.encode(token)}", "DELETE", null, session.accessToken)
    }

    /** Public avatar address; the version makes a changed avatar a new URL. Null without an avatar. */
    fun socialAvatarUrl(path: String, version: String): String? =
        path.takeIf { it.isNotBlank() && it != "null" }?.let {
            "$BASE_URL/storage/v1/object/public/social-avatars/${Uri.encode(it, "/")}?v=${Uri.encode(version)}"
        }

    /** Uploads the picked image as my avatar (as a bounded JPEG). */
    suspend fun uploadSocialAvatar(session: PelakSession, resolver: ContentResolver, uri: Uri) {
        val bytes = withContext(Dispatchers.IO) { preparePhotoBounded(resolver, uri, 0, 1024 * 1024) }
        socialProfile("avatar_save", JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("mime_type", "image/jpeg").put("filename", "avatar"), session)
    }

    suspend fun deleteSocialAvatar(session: PelakSession) {
        socialProfile("avatar_delete", session = session)
    }

    /** Every chat message I sent or received, newest first. */
    suspend fun chatMessages(session: PelakSession): List<ChatMessage> {
        val user = Uri.encode(session.userId)
        return rows(JSONArray(perform(
            "/rest/v1/pelak_chat_messages?select=*&or=(sender_id.eq.$user,recipient_id.eq.$user)&order=created_at.desc,id.desc&limit=100",
            accessToken = session.accessToken,
        ))).map { ChatMessage(it.getString("id"), it.optString("listing_id"), it.optString("sender_id"), it.optString("recipient_id"), it.optString("body"), it.optString("created_at")) }
    }

    suspend fun sendChat(session: PelakSession, listingId: String, peerId: String, body: String) {
        perform("/rest/v1/pelak_chat_messages", "POST", JSONObject().put("listing_id", listingId).put("sender_id", session.userId)
            .put("recipient_id", peerId).put("body", body), session.accessToken)
    }

    // An RPC reply with ok:false is a refusal; its error text is kept.
    private suspend fun rpc(name: String, action: String, data: JSONObject?, session: PelakSession?): Any? {
        val reply = JSONTokener(perform("/rest/v1/rpc/$name", "POST", JSONObject().put("p_action", action).put("p_data", data), session?.accessToken)).nextValue()
        if (reply is JSONObject && reply.has("ok") && !reply.optBoolean("ok")) throw ApiException(reply.optString("error", "درخواست پذیرفته نشد."))
        return reply
    }

    private suspend fun acceptingDuplicate(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: PelakHttpException) {
            if (error.status != 409) throw error
        }
    }

    private fun ownRow(table: String, id: String, session: PelakSession) =
        "/rest/v1/$table?id=eq.${Uri.encode(id)}&user_id=eq.${Uri.encode(session.userId)}"

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun text(row: JSONObject, key: String): String? = if (row.isNull(key)) null else row.optString(key)

    private fun cars(raw: String): List<Car> = rows(JSONArray(raw)).map(::car)

    /** The one reader of a pelak_listings row. */
    private fun car(row: JSONObject): Car {
        val paths = row.optJSONArray("image_paths") ?: JSONArray()
        return Car(
            id = row.getString("id"),
            userId = text(row, "user_id").orEmpty(),
            title = text(row, "title").orEmpty(),
            make = text(row, "make").orEmpty(),
            model = text(row, "model").orEmpty(),
            trim = text(row, "trim").orEmpty(),
            year = row.optInt("year"),
            mileageKm = if (row.isNull("mileage_km")) null else row.optInt("mileage_km"),
            price = text(row, "price"),
            priceNegotiable = row.optBoolean("price_negotiable"),
            currency = text(row, "currency") ?: "IRR",
            country = text(row, "country").orEmpty(),
            city = text(row, "city").orEmpty(),
            description = text(row, "description").orEmpty(),
            vehicleStatus = text(row, "vehicle_status").orEmpty(),
            listingStatus = text(row, "listing_status").orEmpty(),
            imagePaths = List(paths.length()) { paths.getString(it) },
            sellerPhone = text(row, "seller_phone").orEmpty(),
            condition = VehicleCondition.fromJson(row),
            review = text(row, "review_state")?.let { RevisionNotice(it, text(row, "review_reason").orEmpty(), text(row, "delete_after")) },
            submitted = row.optBoolean("submitted"),
            publishedAt = text(row, "published_at"),
        )
    }

    companion object {
        private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        /** Photo uploads get longer timeouts than other calls. */
        val photoUploadClient: OkHttpClient = client.newBuilder().writeTimeout(90, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).build()

        /** Signing of one photo runs under one of these locks, chosen by its cache key. */
        val photoLocks = Array(16) { Mutex() }
        val photoUrls = ConcurrentHashMap<String, SignedPhoto>()

        data class SignedPhoto(val url: String, val expires: Long)

        /** Which upload route went through last; the next upload tries it first. */
        val preferredPhotoRelay = AtomicBoolean(false)

        /** The second upload route: a relay that stores the bytes as car-images/<user>/<photo>.jpg. */
        fun photoRelayUrl(userId: String, photoId: String): String =
            "$BASE_URL/functions/v1/pelak-photo-relay/${Uri.encode(userId)}/${Uri.encode(photoId)}.jpg"

        /**
         * Whether an upload whose reply was lost is stored after all, by name and size. The list goes
         * through the REST host whichever route ([relay]) was tried first.
         */
        suspend fun photoExists(session: PelakSession, path: String, size: Int, relay: Boolean): Boolean {
            val name = path.substringAfterLast('/')
            val listed = PelakApi().perform("/storage/v1/object/list/car-images", "POST", JSONObject()
                .put("prefix", path.substringBeforeLast('/')).put("search", name).put("limit", 20), session.accessToken)
            return matchesUploadedPhoto(listed, name, size)
        }

        /** True when a storage list reply holds [name] with exactly [size] bytes. */
        fun matchesUploadedPhoto(raw: String, name: String, size: Int): Boolean =
            rows(JSONArray(raw)).any { it.optString("name") == name && it.optJSONObject("metadata")?.optLong("size") == size.toLong() }

        /**
         * The image turned by [rotation] degrees, at most 1600 px on its longer side, as a JPEG of at most
         * [maxBytes]: quality steps down first, then the size.
         */
        fun preparePhotoBounded(resolver: ContentResolver, image: Uri, rotation: Int, maxBytes: Int = 2 * 1024 * 1024): ByteArray {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(image)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
            val decoded = resolver.openInputStream(image)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: throw IOException("تصویر خوانده نشد")
            var side = minOf(1600, maxOf(decoded.width, decoded.height))
            while (true) {
                val scale = side.toFloat() / maxOf(decoded.width, decoded.height)
                val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
                val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                for (quality in 88 downTo 48 step 10) {
                    val out = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    if (out.size() in 1..maxBytes) return out.toByteArray()
                }
                if (side <= 320) throw IOException("تصویر بیش از اندازه بزرگ است")
                side = side * 3 / 4
            }
        }

        /**
         * The 20 comments that follow the first [offset] of a listing's thread ([parentId] null: the
         * top level), newest first, walking the server's keyset pages.
         */
        suspend fun PelakSession.loadSocialComments(listingId: String, offset: Int, parentId: String?): List<JSONObject> {
            val api = PelakApi()
            val loaded = mutableListOf<JSONObject>()
            while (true) {
                val data = JSONObject().put("listing_id", listingId).put("parent_id", parentId ?: JSONObject.NULL)
                loaded.lastOrNull()?.let { data.put("before", it.optString("created_at")).put("before_id", it.optString("id")) }
                val page = rows(api.social("comments", data, this) as JSONArray)
                loaded += page
                if (page.size < 20 || loaded.size >= offset + 20) return loaded.drop(offset).take(20)
            }
        }

        private fun rows(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }
    }
}

/** Photos signed for a user's token and anonymously are cached apart. */
internal fun photoCacheKey(path: String, jwt: String?): String =
    (jwt?.let { "user:${it.hashCode()}" } ?: "public") + "|" + path
