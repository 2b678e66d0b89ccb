package com.prinoza.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the form as a draft: a new listing is created once and its id kept in draftId, so a retry
 * updates that listing. Photos not yet stored are uploaded, then the listing gets their paths;
 * the photo checkpoint keeps the queue until that write is known to have landed. With
 * submitForReview the draft then goes to review (resubmit when it came back for revision).
 * The steps were validated on the way to the last one, where both buttons sit.
 */
internal fun saveListing(
    editing: Car?,
    normalizedPhone: String,
    focusManager: FocusManager,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    year: MutableState<String>,
    price: MutableState<String>,
    info: MutableState<String>,
    photos: MutableState<List<DraftPhoto>>,
    engineCc: MutableState<String>,
    powerHp: MutableState<String>,
    step: MutableIntState,
    negotiable: MutableState<Boolean>,
    title: MutableState<String>,
    make: MutableState<String>,
    model: MutableState<String>,
    country: MutableState<String>,
    city: MutableState<String>,
    mileage: MutableState<String>,
    uploadProgress: MutableState<String>,
    api: PelakApi,
    session: PelakSession,
    condition: VehicleCondition,
    photoCheckpoint: DraftPhotoCheckpoint,
    context: Context,
    onSaved: () -> Unit,
    draftId: MutableState<String>,
    trim: MutableState<String>,
    description: MutableState<String>,
    vehicleStatus: MutableState<String>,
    photoErrors: MutableState<Map<String, String>>,
    processedPhotos: MutableIntState,
    totalUploadPhotos: MutableIntState,
    submitForReview: Boolean,
) {
    focusManager.clearFocus()
    working.value = true
    info.value = ""
    scope.launch {
        try {
            // Prices are typed in toman and stored in rials.
            val listing = JSONObject()
                .put("title", title.value.trim())
                .put("make", make.value.trim())
                .put("model", model.value.trim())
                .put("trim", trim.value.trim())
                .put("year", year.value.toInt())
                .put("mileage_km", mileage.value.toIntOrNull() ?: JSONObject.NULL)
                .put("price", price.value.toBigDecimalOrNull()?.multiply(BigDecimal.TEN)?.toPlainString() ?: JSONObject.NULL)
                .put("price_negotiable", negotiable.value)
                .put("currency", "IRR")
                .put("country", country.value.trim())
                .put("city", city.value.trim())
                .put("seller_phone", normalizedPhone)
                .put("description", description.value.trim())
                .put("vehicle_status", vehicleStatus.value)
            condition.applyTo(listing)
            uploadProgress.value = "ذخیره آگهی…"
            if (draftId.value.isBlank()) draftId.value = api.saveListing(session, null, listing)
            val id = draftId.value
            val attached = editing?.imagePaths.orEmpty()
            val pending = photos.value.filter { it.path == null }
            totalUploadPhotos.intValue = pending.size
            processedPhotos.intValue = 0
            photoCheckpoint.save(id, photos.value, attached)
            pending.forEach { photo ->
                uploadProgress.value = "بارگذاری عکس ${processedPhotos.intValue + 1} از ${pending.size}…"
                try {
                    val path = withContext(Dispatchers.IO) {
                        api.uploadPhoto(photo.id, context.contentResolver, requireNotNull(photo.uri), photo.rotation, session)
                    }
                    photos.value = photos.value.map { if (it.id == photo.id) it.copy(path = path) else it }
                    photoErrors.value -= photo.id
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    photoErrors.value += photo.id to (failure.message ?: "ارسال ناموفق")
                }
                processedPhotos.intValue += 1
            }
            // A photo still without a path was not stored; the listing keeps its earlier photos.
            if (photos.value.any { it.path == null }) {
                info.value = "آگهی ذخیره شد اما بعضی عکس‌ها بارگذاری نشدند؛ دوباره ذخیره کن."
                return@launch
            }
            val paths = photos.value.mapNotNull(DraftPhoto::path)
            photoCheckpoint.save(id, photos.value, attached, listOf(paths))
            api.saveListing(session, id, listing.put("image_paths", JSONArray(paths)))
            photoCheckpoint.clear(id)
            if (submitForReview) {
                if (editing?.review?.state == "needs_revision") api.resubmitMyListing(session, id) else api.submitDraft(session, id)
            }
            Toast.makeText(context, if (submitForReview) "آگهی برای بررسی ارسال شد." else "پیش‌نویس آگهی ذخیره شد.", Toast.LENGTH_SHORT).show()
            onSaved()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            info.value = "ذخیره یا ارسال آگهی انجام نشد؛ اطلاعات و اتصال را بررسی کن و دوباره تلاش کن."
        } finally {
            working.value = false
            uploadProgress.value = ""
        }
    }
}
