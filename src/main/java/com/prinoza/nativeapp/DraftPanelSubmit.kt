/*
 * Renders the action area of the listing draft form: an optional submit-for-review button, an
 * always-present save-draft button and, while a save runs, upload progress. Both buttons call
 * saveListing with the same caller-owned state holders and differ only in submitForReview. Because
 * working, uploadProgress, processedPhotos, totalUploadPhotos and photos are snapshot state read
 * during composition, any write to them recomposes this item. listingFormReviewAction decides from
 * the edited listing and the current time whether the submit button appears at all.
 */
package com.prinoza.nativeapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Every MutableState is owned by the caller and shared with
 * saveListing, so the buttons and progress read whatever the form or the save last wrote.
 */
internal class DraftPanelSubmit(
    private val editing: Car?,
    private val year: MutableState<String>,
    private val price: MutableState<String>,
    private val photos: MutableState<List<DraftPhoto>>,
    private val engineCc: MutableState<String>,
    private val powerHp: MutableState<String>,
    private val step: MutableIntState,
    private val negotiable: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val country: MutableState<String>,
    private val city: MutableState<String>,
    private val mileage: MutableState<String>,
    private val normalizedPhone: String,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val draftId: MutableState<String>,
    private val api: PelakApi,
    private val session: PelakSession,
    private val trim: MutableState<String>,
    private val description: MutableState<String>,
    private val vehicleStatus: MutableState<String>,
    private val condition: VehicleCondition,
    private val photoErrors: MutableState<Map<String, String>>,
    private val photoCheckpoint: DraftPhotoCheckpoint,
    private val context: Context,
    private val onSaved: () -> Unit,
    private val working: MutableState<Boolean>,
    private val info: MutableState<String>,
    private val uploadProgress: MutableState<String>,
    private val processedPhotos: MutableIntState,
    private val totalUploadPhotos: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // This is computed on every recomposition. With no listing being edited, status, review
        // and deadline are null and submitted is false. A null result hides both the submit button
        // and its photo hint. nowMillis is sampled here, so a deadline passing is only noticed
        // when something else triggers recomposition.
        val listingReviewAction = listingFormReviewAction(
            status = editing?.listingStatus,
            review = editing?.review?.state,
            submitted = editing?.submitted == true,
            deadlineMillis = revisionDeadlineMillis(editing?.review?.deleteAfter),
            nowMillis = System.currentTimeMillis()
        )
        if (listingReviewAction != null) {
            // The lambda captures state holders rather than their values, so it reads the current
            // field contents at click time. The keys only rebuild it when a holder or service
            // object itself is replaced.
            val onSubmitListing = remember(
                editing, year, price, photos, engineCc, powerHp, step, negotiable, title, make, model, country,
                city, mileage, normalizedPhone, focusManager, scope, draftId, api, session, trim, description,
                vehicleStatus, condition, photoErrors, photoCheckpoint, context, onSaved
            ) {
                {
                    // This is the same save path as save-draft. Only submitForReview = true sets the
                    // two apart.
                    saveListing(
                        editing = editing,
                        normalizedPhone = normalizedPhone,
                        focusManager = focusManager,
                        scope = scope,
                        working = working,
                        year = year,
                        price = price,
                        info = info,
                        photos = photos,
                        engineCc = engineCc,
                        powerHp = powerHp,
                        step = step,
                        negotiable = negotiable,
                        title = title,
                        make = make,
                        model = model,
                        country = country,
                        city = city,
                        mileage = mileage,
                        uploadProgress = uploadProgress,
                        api = api,
                        session = session,
                        condition = condition,
                        photoCheckpoint = photoCheckpoint,
                        context = context,
                        onSaved = onSaved,
                        draftId = draftId,
                        trim = trim,
                        description = description,
                        vehicleStatus = vehicleStatus,
                        photoErrors = photoErrors,
                        processedPhotos = processedPhotos,
                        totalUploadPhotos = totalUploadPhotos,
                        submitForReview = true
                    )
                }
            }
            // The button is disabled while working is true, and the save-draft button uses the
            // same condition, so neither can be pressed while working is set.
            Button(
                onClick = onSubmitListing,
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value
            ) {
                // The label factory returns a function that is applied to the Button's RowScope
                // receiver, and it is handed working along with the chosen review action.
                DraftPanelButtonLabel(listingReviewAction, working)(this)
            }

            // This hint is informational only: the button's enabled state ignores the photo count,
            // so an empty list still leaves submit pressable.
            if (photos.value.isEmpty()) {
                Text(
                    "برای ارسال حداقل یک عکس لازم است.",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
        }
        // Save-draft reuses saveListing with submitForReview = false, keyed on the same inputs as
        // submit.
        val onSaveListing = remember(
            editing, year, price, photos, engineCc, powerHp, step, negotiable, title, make, model, country,
            city, mileage, normalizedPhone, focusManager, scope, draftId, api, session, trim, description,
            vehicleStatus, condition, photoErrors, photoCheckpoint, context, onSaved
        ) {
            {
                saveListing(
                    editing = editing,
                    normalizedPhone = normalizedPhone,
                    focusManager = focusManager,
                    scope = scope,
                    working = working,
                    year = year,
                    price = price,
                    info = info,
                    photos = photos,
                    engineCc = engineCc,
                    powerHp = powerHp,
                    step = step,
                    negotiable = negotiable,
                    title = title,
                    make = make,
                    model = model,
                    country = country,
                    city = city,
                    mileage = mileage,
                    uploadProgress = uploadProgress,
                    api = api,
                    session = session,
                    condition = condition,
                    photoCheckpoint = photoCheckpoint,
                    context = context,
                    onSaved = onSaved,
                    draftId = draftId,
                    trim = trim,
                    description = description,
                    vehicleStatus = vehicleStatus,
                    photoErrors = photoErrors,
                    processedPhotos = processedPhotos,
                    totalUploadPhotos = totalUploadPhotos,
                    submitForReview = false
                )
            }
        }
        // This button is shown regardless of the review action, so a draft can be saved whenever
        // working is false, even when no submit button appears.
        OutlinedButton(
            onClick = onSaveListing,
            modifier = Modifier.fillMaxWidth(),
            enabled = !working.value
        ) {
            DraftPanelSaveDraftLabel().Content()
        }

        // The progress block needs both a running save and a non-blank message, so a blank
        // uploadProgress hides it even while working is true.
        if (working.value && uploadProgress.value.isNotBlank()) {
            // A positive total gives a determinate bar. With a total of zero the ratio would
            // divide by zero, so an indeterminate bar is shown instead.
            if (totalUploadPhotos.value > 0) {
                // An unkeyed remember is enough because the lambda reads both state holders on
                // every call. For example, 3 processed of 4 total yields 0.75 without rebuilding
                // the lambda.
                val progress = remember {
                    { processedPhotos.value.toFloat() / totalUploadPhotos.value }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // The save's own status text is shown verbatim beneath the bar.
            Text(uploadProgress.value, color = Navy, fontSize = 12.sp)

            // The first pair of counts shows processed items against the planned upload total.
            val itemsDone = processedPhotos.value
            val itemsTotal = totalUploadPhotos.value
            // Only photos with a non-null path are counted. For example, 5 photos where 2 have
            // paths display as 2 of 5.
            val validCount = photos.value.count { it.path != null }
            Text(
                "پردازش‌شده: $itemsDone از $itemsTotal | بارگذاری‌شده: $validCount از ${photos.value.size}",
                color = Navy,
                fontSize = 12.sp
            )
        }
    }

}
