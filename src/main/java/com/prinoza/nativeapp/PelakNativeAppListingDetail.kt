/*
 * Renders the full-screen detail view of one car listing and routes every user action out through
 * state holders owned by the caller. A fixed header with a close control sits above a scrolling
 * body with gallery, title, price, status badge, specs, location, social bar and description.
 * Below those come owner-only controls, chosen by listingStatus, the review state and the
 * submitted flag. For published listings a bottom bar outside the scroll offers contact, chat,
 * share and report. Most actions write a MutableState such as editing, ownerActionConfirm,
 * chatTarget or reporting and then clear selected; phone, SMS and share launch system intents and
 * show a toast when no app handles them.
 */
package com.prinoza.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.ceil

/**
 * Keeps no UI state of its own: everything it changes lives in the MutableState parameters, and
 * writing null to selected is how each action closes this screen. context is handed only to the
 * favourite toggle, while localContext is used for every startActivity and Toast call below.
 * contactExpanded is only flipped here, never reset, so the contact panel keeps whatever state the
 * caller leaves in it.
 */
@Composable
internal fun ListingDetail(
        car: Car,
        selected: MutableState<Car?>,
        social: NativeSocialState,
        tab: MutableIntState,
        commentsCar: MutableState<Car?>,
        scope: CoroutineScope,
        sessionRecovery: PelakSessionRecovery,
        api: PelakApi,
        context: Context,
        session: MutableState<PelakSession?>,
        expandedPhoto: MutableState<Pair<Car, Int>?>,
        favoriteBusy: MutableState<Boolean>,
        favoriteIds: MutableState<Set<String>>,
        favoritesLoading: MutableState<Boolean>,
        favoritesError: MutableState<String?>,
        favorites: MutableState<List<Car>>,
        editing: MutableState<Car?>,
        ownerActionConfirm: MutableState<Pair<Car, String>?>,
        contactExpanded: MutableState<Boolean>,
        localContext: Context,
        chatTarget: MutableState<ChatTarget?>,
        reporting: MutableState<Car?>,
) {
        // The outer column stacks three regions: a fixed header row, a body that takes all
        // remaining height through weight(1f), and, for published listings only, an action bar
        // that sits below the scroll rather than inside it.
        Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.fillMaxSize()
        ) {
                // Header row on the Navy background; it is outside the scrolling body, so it stays
                // visible while the details scroll.
                Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier =
                                Modifier.fillMaxWidth()
                                        .background(Navy)
                                        .padding(horizontal = 16.dp, vertical = 6.dp)
                ) {
                        // weight(1f) gives the heading all free width in the row, which pushes the
                        // close control to the row's far end.
                        Text(
                                "جزئیات آگهی",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                        )
                        // Closing only clears selected; favourite, contact and editing state are
                        // left as they are for the caller to reuse.
                        ListingClose({ selected.value = null }, true)
                }
                // verticalScroll is applied before padding, so the 16dp padding belongs to the
                // scrolled content and moves with it; weight(1f) keeps this column between the
                // header and the bottom bar instead of pushing the bar off screen.
                Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier =
                                Modifier.weight(1f)
                                        .fillMaxWidth()
                                        .verticalScroll(rememberScrollState())
                                        .padding(16.dp)
                ) {
                        // Only the listing's owner passes a token to the gallery.
                        ListingGallery(
                                car.imagePaths,
                                car.title,
                                session.value?.takeIf { it.userId == car.userId }?.accessToken
                        ) { index -> expandedPhoto.value = car to index }
                        // The title is shown unconditionally, unlike the vehicle line and location
                        // below, which are skipped when empty.
                        Text(car.title, color = Ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        // Joins only the parts that pass listingHasValue, separated by spaces;
                        // with make "A", model "B" and a trim that fails the check, the line reads
                        // "A B", and with all three failing it is an empty string.
                        val vehicleTitle =
                                listOf(car.make, car.model, car.trim)
                                        .filter { listingHasValue(it) }
                                        .joinToString(" ")
                        // An empty join means none of make, model or trim had a value, so the
                        // muted vehicle line is left out entirely.
                        if (vehicleTitle.isNotBlank()) {
                                Text(vehicleTitle, color = ListingMuted, fontSize = 15.sp)
                        }
                        // The price appears only when the car is negotiable or has a price, and
                        // the label from priceLabel() itself passes listingHasValue; the label is
                        // computed twice, once for this check and once for listingDisplayNumber
                        // formatting.
                        if ((car.priceNegotiable || listingHasValue(car.price)) &&
                                        listingHasValue(car.priceLabel())
                        ) {
                                Text(
                                        listingDisplayNumber(car.priceLabel()),
                                        color = Navy,
                                        fontSize = 25.sp,
                                        fontWeight = FontWeight.Bold
                                )
                        }
                        // Any status other than "published" gets a badge; its text comes from
                        // ownerListingStatusLabel, fed the status, the review state (null when
                        // there is no review) and the submitted flag.
                        if (car.listingStatus != "published") {
                                val statusLabel =
                                        ownerListingStatusLabel(
                                                car.listingStatus,
                                                car.review?.state,
                                                car.submitted
                                        )
                                Text(
                                        statusLabel,
                                        color = Navy,
                                        fontWeight = FontWeight.Medium,
                                        modifier =
                                                Modifier.background(Pale, RoundedCornerShape(8.dp))
                                                        .padding(
                                                                horizontal = 10.dp,
                                                                vertical = 5.dp
                                                        )
                                )
                        }
                        HorizontalDivider(color = Color(0xFFE2E8F0))
                        // visibleListingSpecs decides which specs are shown; when it returns an
                        // empty list both the heading and the grid are skipped, so no heading
                        // appears without content.
                        val specs = visibleListingSpecs(car)
                        if (specs.isNotEmpty()) {
                                Text(
                                        "مشخصات خودرو",
                                        color = Navy,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold
                                )
                                ListingSpecGrid(specs)
                        }
                        // Country comes before city, joined with the Arabic comma "، "; with
                        // country "X" and a city that fails listingHasValue, the text is just "X".
                        val locationText =
                                listOf(car.country, car.city)
                                        .filter { listingHasValue(it) }
                                        .joinToString("، ")
                        // When neither country nor city has a value the join is empty and the
                        // location heading is not drawn either.
                        if (locationText.isNotBlank()) {
                                Text(
                                        "موقعیت خودرو",
                                        color = Navy,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                )
                                Text(locationText, color = Ink, fontSize = 15.sp)
                        }
                        // The social bar is only offered on published listings. Its login callback
                        // closes the detail and switches to tab 4, its comments callback stores
                        // the car in commentsCar, and its favourite callback hands every
                        // favourite-related state holder plus the car to toggleListingFavorite.
                        // isFavorite is read from the favoriteIds set rather than from the
                        // favorites list, and busy mirrors favoriteBusy.
                        if (car.listingStatus == "published") {
                                NativeSocialBar(
                                        state = social,
                                        car = car,
                                        session = session.value,
                                        onLogin = {
                                                selected.value = null
                                                tab.intValue = 4
                                        },
                                        onCommentsClick = { commentsCar.value = car },
                                        onFavoriteClick = {
                                                toggleListingFavorite(
                                                        scope,
                                                        favoriteBusy,
                                                        session,
                                                        selected,
                                                        tab,
                                                        favoriteIds,
                                                        sessionRecovery,
                                                        api,
                                                        context,
                                                        favoritesLoading,
                                                        favoritesError,
                                                        favorites,
                                                        car
                                                )
                                        },
                                        isFavorite = car.id in favoriteIds.value,
                                        busy = favoriteBusy.value
                                )
                        }
                        // The divider sits inside the condition, so a listing with a blank
                        // description shows no extra divider before the owner section.
                        if (car.description.isNotBlank()) {
                                HorizontalDivider(color = Color(0xFFE2E8F0))
                                Text("توضیحات", color = Navy, fontWeight = FontWeight.Bold)
                                Text(
                                        car.description,
                                        color = Ink,
                                        fontSize = 15.sp,
                                        lineHeight = 24.sp
                                )
                        }
                        // This column holds only owner controls; for a viewer who does not own the
                        // car it stays empty, while the divider above it is still drawn.
                        HorizontalDivider(color = Color(0xFFE2E8F0))
                        Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                        ) {
                                // First-time draft: owned by the signed-in user, status "draft",
                                // no review yet and not yet submitted. Only this combination shows
                                // the plain edit and submit buttons.
                                if (car.userId == session.value?.userId &&
                                                car.listingStatus == "draft" &&
                                                car.review == null &&
                                                !car.submitted
                                ) {
                                        // Editing stores the car in editing, closes the detail and
                                        // switches to tab 2, so the editor opens on this listing.
                                        Button(
                                                onClick = {
                                                        editing.value = car
                                                        selected.value = null
                                                        tab.intValue = 2
                                                },
                                                modifier = Modifier.fillMaxWidth()
                                        ) { Text("ویرایش آگهی") }
                                        // Submitting makes no request here: it stores the pair
                                        // (car, "submit") in ownerActionConfirm and closes the
                                        // detail, leaving confirmation and the call to whoever
                                        // reads that state. The button stays disabled while the
                                        // car has no image paths.
                                        Button(
                                                onClick = {
                                                        ownerActionConfirm.value = car to "submit"
                                                        selected.value = null
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                                enabled = car.imagePaths.isNotEmpty()
                                        ) { Text("ارسال برای بررسی مدیر") }
                                }
                                // Owner block evaluated separately from the one above, so a
                                // first-time draft shows its edit and submit buttons and also the
                                // cancel button further down.
                                if (car.userId == session.value?.userId) {
                                        if (car.listingStatus == "draft") {
                                                // Copying car.review into a local val lets Kotlin
                                                // smart-cast it to non-null once review?.state
                                                // matches. The review.reason and review.deleteAfter
                                                // accesses inside the branch depend on that.
                                                val review = car.review
                                                // Returned-for-revision drafts show the reason, an
                                                // optional deadline line, a re-edit button and
                                                // either the resubmit control or an expiry notice.
                                                if (review?.state == "needs_revision") {
                                                            Text(
                                                                    "علت بازگشت: ${review.reason}",
                                                                    color = Navy
                                                            )
                                                            // When deleteAfter is null no deadline line is drawn
                                                            // at all. Otherwise revisionDeadlineMillis turns it
                                                            // into epoch milliseconds, or null, which falls to
                                                            // the raw-text branch.
                                                            review.deleteAfter?.let {
                                                                val deadlineMillis =
                                                                        revisionDeadlineMillis(it)
                                                                if (deadlineMillis != null) {
                                                                        // The remaining milliseconds divided by one day are
                                                                        // rounded up. A deadline 36 hours ahead gives 1.5,
                                                                        // shown as 2 days; 30 minutes ahead gives about
                                                                        // 0.02, shown as 1 day; one hour past gives about
                                                                        // -0.04, whose ceiling is -0.0 and toInt 0, which
                                                                        // counts as expired.
                                                                        val remainingDays =
                                                                                ceil(
                                                                                                (deadlineMillis -
                                                                                                        System.currentTimeMillis()) /
                                                                                                        86_400_000.0
                                                                                        )
                                                                                        .toInt()
                                                                        // Text and colour share the same remainingDays > 0
                                                                        // test: positive shows the remaining count in Navy,
                                                                        // zero or negative shows the expiry message in the
                                                                        // theme's error colour.
                                                                        Text(
                                                                                text =
                                                                                        if (remainingDays >
                                                                                                        0
                                                                                        )
                                                                                                "مهلت اصلاح: $remainingDays روز باقی مانده"
                                                                                        else
                                                                                                "مهلت اصلاح به پایان رسیده؛ ارسال مجدد ممکن نیست.",
                                                                                color =
                                                                                        if (remainingDays >
                                                                                                        0
                                                                                        )
                                                                                                Navy
                                                                                        else
                                                                                                MaterialTheme
                                                                                                        .colorScheme
                                                                                                        .error,
                                                                                fontSize = 12.sp
                                                                        )
                                                                } else {
                                                                        // When revisionDeadlineMillis yields null for the
                                                                        // value, deleteAfter is shown unchanged after the
                                                                        // label, with no countdown or colour change.
                                                                        Text(
                                                                                "آخرین مهلت اصلاح: $it",
                                                                                fontSize = 12.sp
                                                                        )
                                                                }
                                                            }
                                                            // Re-editing is offered whether or not the deadline
                                                            // has passed; it sets the same editing, selected and
                                                            // tab state as the first-time edit button.
                                                            OutlinedButton(
                                                                    onClick = {
                                                                            editing.value = car
                                                                            selected.value = null
                                                                            tab.intValue = 2
                                                                    },
                                                                    Modifier.fillMaxWidth()
                                                            ) { Text("اصلاح دوباره") }
                                                            // The deadline is recomputed from
                                                            // review.deleteAfter, which may be null here,
                                                            // independently of the display above. Resubmission
                                                            // is offered only while the result is non-null and
                                                            // still in the future; a null result takes the else
                                                            // branch.
                                                            val deadlineMillis =
                                                                    revisionDeadlineMillis(
                                                                            review.deleteAfter
                                                                    )
                                                            if (deadlineMillis !=
                                                                            null &&
                                                                            deadlineMillis >
                                                                                    System
                                                                                            .currentTimeMillis()
                                                            ) {
                                                                    // Resubmitting also requires at least one saved
                                                                    // image. Without one, a hint in the error colour
                                                                    // replaces the button, matching the disabled state
                                                                    // of the first-time submit button.
                                                                    if (car.imagePaths.isNotEmpty()
                                                                    ) {
                                                                            // Resubmit works like submit: it stores (car,
                                                                            // "resubmit") in ownerActionConfirm and closes the
                                                                            // detail, without sending anything itself.
                                                                            TextButton(
                                                                                    onClick = {
                                                                                            ownerActionConfirm
                                                                                                    .value =
                                                                                                    car to
                                                                                                            "resubmit"
                                                                                            selected
                                                                                                    .value =
                                                                                                    null
                                                                                    }
                                                                            ) {
                                                                                    Text(
                                                                                            "ارسال مجدد برای بررسی"
                                                                                    )
                                                                            }
                                                                    } else {
                                                                            Text(
                                                                                    "برای ارسال مجدد، ابتدا دست‌کم یک عکس خودرو ذخیره کن.",
                                                                                    color =
                                                                                            MaterialTheme
                                                                                                    .colorScheme
                                                                                                    .error,
                                                                                    fontSize = 12.sp
                                                                            )
                                                                    }
                                                            } else {
                                                                    // Deadline passed or unknown: only a notice in the
                                                                    // error colour is shown here, and the re-edit button
                                                                    // above is the only action left in this branch.
                                                                    Text(
                                                                            "مهلت تمام شده؛ آگهی و تصاویر آن در صف حذف خودکار هستند.",
                                                                            color =
                                                                                    MaterialTheme
                                                                                            .colorScheme
                                                                                            .error,
                                                                            fontSize = 12.sp
                                                                    )
                                                            }
                                                }

                                                // Shown for a draft whose review is in state
                                                // "resubmitted", or one that was submitted before
                                                // any review existed. Both cases tell the owner the
                                                // listing is waiting for an admin. review and
                                                // car.review hold the same value here.
                                                if (review?.state == "resubmitted" ||
                                                                (car.review == null && car.submitted)
                                                )
                                                        Text(
                                                                "آگهی برای بررسی مدیر ارسال شده است.",
                                                                color = Navy,
                                                                fontSize = 13.sp
                                                        )
                                        }
                                        // Renewal is offered to the owner only for published or
                                        // archived listings, as a (car, "renew") confirmation
                                        // request.
                                        if (car.listingStatus == "published" ||
                                                        car.listingStatus == "archived"
                                        )
                                                OutlinedButton(
                                                        onClick = {
                                                                ownerActionConfirm.value =
                                                                        car to "renew"
                                                                selected.value = null
                                                        },
                                                        Modifier.fillMaxWidth()
                                                ) { Text("تمدید آگهی") }
                                        // Cancel is offered for draft, published and archived
                                        // listings; an owner's listing in any other status gets
                                        // neither renew nor cancel. Like the other owner actions,
                                        // it only records (car, "cancel") in ownerActionConfirm
                                        // and closes the detail.
                                        if (car.listingStatus in
                                                        listOf("draft", "published", "archived")
                                        )
                                                OutlinedButton(
                                                        onClick = {
                                                                ownerActionConfirm.value =
                                                                        car to "cancel"
                                                                selected.value = null
                                                        },
                                                        Modifier.fillMaxWidth()
                                                ) { Text("انصراف و حذف پاک‌نویس") }
                                }
                        }
                }

                // The bottom bar exists only for published listings. navigationBarsPadding keeps
                // its buttons clear of the system navigation bar, and the white background
                // separates it from the scrolled content.
                if (car.listingStatus == "published") {
                        HorizontalDivider(color = ListingLine)
                        Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start,
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .background(Color.White)
                                                .navigationBarsPadding()
                                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                                // The contact toggle appears when the seller has a phone, or when
                                // a signed-in viewer who is not the owner could use chat. With no
                                // phone, a signed-out or owning viewer gets no toggle, so nothing
                                // below can expand.
                                if (car.sellerPhone.isNotBlank() ||
                                                (session.value != null &&
                                                        car.userId != session.value?.userId)
                                ) {
                                        // The button only flips contactExpanded;
                                        // ContactButtonLabel reads the same state, so the label
                                        // follows the toggle.
                                        Button(
                                                onClick = {
                                                        contactExpanded.value =
                                                                !contactExpanded.value
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                                content = {
                                                        Icon(
                                                                Icons.Default.Phone,
                                                                contentDescription = null,
                                                                modifier = Modifier.size(18.dp)
                                                        )
                                                        Spacer(Modifier.size(8.dp))
                                                        ContactButtonLabel(contactExpanded)
                                                }
                                        )
                                }
                                // Call and SMS need both an expanded panel and a non-blank seller
                                // phone; expanding with no phone shows only the chat action below.
                                if (contactExpanded.value && car.sellerPhone.isNotBlank())
                                        Row(
                                                Modifier.fillMaxWidth(),
                                                Arrangement.spacedBy(8.dp),
                                                Alignment.Top
                                        ) {
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in; it does not place the call, so no call
                                                // permission is involved.
                                                ListingAction(
                                                        label = "تماس",
                                                        icon = Icons.Default.Phone,
                                                        filled = true,
                                                        modifier = Modifier.weight(1f),
                                                        onClick = {
                                                                try {
                                                                        // Keeps only digits and '+', so "+1 (555) 010"
                                                                        // becomes "+1555010" before it goes into the tel:
                                                                        // URI.
                                                                        val destination =
                                                                                car.sellerPhone.filter {
                                                                                        it.isDigit() ||
                                                                                                it ==
                                                                                                        '+'
                                                                                }
                                                                        // startActivity throws ActivityNotFoundException
                                                                        // when no app handles the dial intent; the catch
                                                                        // turns that into a short toast instead of a crash.
                                                                        localContext
                                                                                .startActivity(
                                                                                        Intent(
                                                                                                Intent.ACTION_DIAL,
                                                                                                Uri.parse(
                                                                                                        "tel:$destination"
                                                                                                )
                                                                                        )
                                                                                )
                                                                } catch (e: ActivityNotFoundException) {
                                                                        Toast.makeText(
                                                                                        localContext,
                                                                                        "برنامه تماس روی دستگاه موجود نیست.",
                                                                                        Toast.LENGTH_SHORT
                                                                                )
                                                                                .show()
                                                                }
                                                        }
                                                )
                                                // SMS uses the same digit-and-plus filter, computed
                                                // before the try block. ACTION_SENDTO with an smsto:
                                                // URI targets messaging apps, and the sms_body extra
                                                // pre-fills a greeting that names the listing title.
                                                ListingAction(
                                                        label = "پیامک",
                                                        icon = Icons.Default.Email,
                                                        modifier = Modifier.weight(1f),
                                                        onClick = {
                                                                val destination =
                                                                        car.sellerPhone.filter {
                                                                                it.isDigit() ||
                                                                                        it ==
                                                                                                '+'
                                                                        }
                                                                try {
                                                                        localContext
                                                                                .startActivity(
                                                                                        Intent(
                                                                                                        Intent.ACTION_SENDTO,
                                                                                                        Uri.parse(
                                                                                                                "smsto:$destination"
                                                                                                        )
                                                                                                )
                                                                                                .putExtra(
                                                                                                        "sms_body",
                                                                                                        "سلام، درباره آگهی ${car.title} در پلاک پیام می‌دهم."
                                                                                                )
                                                                                )
                                                                } catch (e: ActivityNotFoundException) {
                                                                        // Same fallback as the call action: a missing
                                                                        // messaging app produces a toast.
                                                                        Toast.makeText(
                                                                                        localContext,
                                                                                        "برنامه پیامک روی دستگاه موجود نیست.",
                                                                                        Toast.LENGTH_SHORT
                                                                                )
                                                                                .show()
                                                                }
                                                        }
                                                )
                                        }
                                // Chat needs an expanded panel and a signed-in viewer who is not
                                // the seller. The phone number plays no part, so chat can appear
                                // next to or instead of call and SMS.
                                if (contactExpanded.value &&
                                                session.value != null &&
                                                car.userId != session.value?.userId
                                )
                                        // filled is true only when the seller has no phone, so
                                        // chat takes the filled style when it is the only contact
                                        // option. The click stores a ChatTarget of listing id,
                                        // seller id and title, then closes the detail.
                                        ListingAction(
                                                label = "چت پلاک",
                                                icon = Icons.Default.Chat,
                                                filled = car.sellerPhone.isBlank(),
                                                modifier = Modifier.fillMaxWidth(),
                                                onClick = {
                                                        chatTarget.value =
                                                                ChatTarget(
                                                                        car.id,
                                                                        car.userId,
                                                                        car.title
                                                                )
                                                        selected.value = null
                                                }
                                        )
                                // Share and report split the row through weight(1f); when report
                                // is hidden, share takes the full width.
                                Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                ) {
                                        // Builds the share message as separate lines: title,
                                        // vehicle line, year, mileage, price, location, id and a
                                        // share link carrying the URL-encoded listing id.
                                        ListingAction(
                                                label = "اشتراک‌گذاری",
                                                icon = Icons.Default.Share,
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                        val shareText =
                                                                listOf(
                                                                                car.title,
                                                                                listOf(
                                                                                                car.make,
                                                                                                car.model,
                                                                                                car.trim
                                                                                        )
                                                                                        .filter {
                                                                                                // Reuses the vehicle-title rule: only make, model
                                                                                                // and trim that pass listingHasValue are joined, so
                                                                                                // the line can be empty.
                                                                                                listingHasValue(it)
                                                                                        }
                                                                                        .joinToString(
                                                                                                " "
                                                                                        ),
                                                                                "سال ساخت: ${car.year}",
                                                                                car.mileageKm?.let {
                                                                                        "کارکرد: ${listingMileageLabel(it)}"
                                                                                }
                                                                                        ?: "",
                                                                                "قیمت: ${car.priceLabel()}",
                                                                                "موقعیت: ${car.city}، ${car.country}",
                                                                                "شناسه آگهی: ${car.id}",
                                                                                "پلاک: https://carmarket.example/?listing=${Uri.encode(car.id)}&src=share"
                                                                        )
                                                                        .filter {
                                                                                // Blank lines are dropped before joining with
                                                                                // newlines. With mileageKm null and no usable make,
                                                                                // model or trim, those two lines disappear. The
                                                                                // year, price, location and id lines keep their
                                                                                // label text, so they remain even when their values
                                                                                // are empty.
                                                                                it.isNotBlank()
                                                                        }
                                                                        .joinToString("\n")
                                                        try {
                                                                // createChooser wraps the send intent so the user
                                                                // picks a target app; the start is still wrapped,
                                                                // and a toast replaces the crash when nothing can
                                                                // handle it.
                                                                localContext.startActivity(
                                                                        Intent.createChooser(
                                                                                Intent(
                                                                                                Intent.ACTION_SEND
                                                                                        )
                                                                                        .apply {
                                                                                                // The plain-text type and EXTRA_TEXT are the
                                                                                                // standard ACTION_SEND fields that text-sharing
                                                                                                // targets read.
                                                                                                type =
                                                                                                        "text/plain"
                                                                                                putExtra(
                                                                                                        Intent.EXTRA_TEXT,
                                                                                                        shareText
                                                                                                )
                                                                                        },
                                                                                "اشتراک‌گذاری آگهی"
                                                                        )
                                                                )
                                                        } catch (e: ActivityNotFoundException) {
                                                                Toast.makeText(
                                                                                localContext,
                                                                                "برنامه‌ای برای اشتراک‌گذاری موجود نیست.",
                                                                                Toast.LENGTH_SHORT
                                                                        )
                                                                        .show()
                                                        }
                                                }
                                        )
                                        // Reporting is offered only to a signed-in viewer who is
                                        // not the owner. It stores the car in reporting and closes
                                        // the detail, leaving the report flow to the caller.
                                        if (session.value != null &&
                                                        car.userId != session.value?.userId
                                        ) {
                                                ListingAction(
                                                        label = "گزارش",
                                                        icon = Icons.Default.Flag,
                                                        modifier = Modifier.weight(1f),
                                                        onClick = {
                                                                reporting.value = car
                                                                selected.value = null
                                                        }
                                                )
                                        }
                                }
                        }
                }
        }
}
