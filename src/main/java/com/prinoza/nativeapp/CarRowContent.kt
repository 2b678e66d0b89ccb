/*
 * Renders a listing card for a Car. CarRow wraps the content in a Card that opens the listing
 * unless it is a cached preview. CarRowContent lays out either a photo pager or a placeholder
 * photo beside a column of text facts. Each pager page is drawn by CarRowPhotoPage, which passes
 * the access token only when the session user owns the listing. For a published listing that is
 * not a cached preview, a footer adds a share button that sends a plain-text summary to the system
 * chooser, and an optional favourite toggle.
 */
package com.prinoza.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a ColumnScope extension it can be placed directly in the Card's column. photoCount must not
 * exceed car.imagePaths.size, because each pager page indexes that list. context is used only by
 * the share action.
 */
@Composable
internal fun ColumnScope.CarRowContent(
    car: Car,
    cachedPreview: Boolean,
    photoCount: Int,
    session: PelakSession?,
    onClick: () -> Unit,
    context: Context,
    onFavorite: (() -> Unit)?,
    favoriteBusy: Boolean,
    saved: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With zero photos no pager is created. CarPhoto instead gets a null path and a null token
        // at the same 124dp size, so rows stay aligned.
        if (photoCount > 0) {
            // pageCount is a lambda, so a changed photoCount is read on recomposition.
            val photoState = rememberPagerState(pageCount = { photoCount })
            Box(
                modifier = Modifier
                    .size(124.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Pale),
                contentAlignment = Alignment.TopStart
            ) {
                // Each page is clickable on its own, so a tap on a photo also opens the listing,
                // with the same cached-preview guard as the card.
                HorizontalPager(
                    state = photoState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    CarRowPhotoPage(
                        car = car,
                        session = session,
                        cachedPreview = cachedPreview,
                        onOpenCar = onClick,
                        page = page
                    )
                }
                // currentPage is read from the pager state, so the counter recomposes as the user
                // swipes.
                ListingPhotoCount(
                    currentPage = photoState.currentPage,
                    pageCount = photoCount,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                )
            }
        } else {
            CarPhoto(null, car.title, null, Modifier.size(124.dp))
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all the width left after the 124dp photo and the 11dp
        // spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(car.title, color = Ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Parts without a value are dropped before joining. For example, a listing with only
            // make and trim shows "make · trim".
            val details = listOf(car.make, car.model, car.trim).filter(::listingHasValue).joinToString(" · ")
            if (details.isNotBlank()) Text(details, color = Ink, fontSize = 12.sp, maxLines = 2)
            // If both parts lack a value the result is empty, and the blank check below then
            // removes it from meta.
            val location = listOf(car.country, car.city).filter(::listingHasValue).joinToString("، ")
            // Only plausible model years are shown.
            val meta = listOf(car.year.takeIf { it in 1950..2100 }?.let { "سال $it" }, location.takeIf { it.isNotBlank() }).filterNotNull().joinToString(" • ")
            if (meta.isNotBlank()) Text(meta, color = ListingMuted, fontSize = 12.sp, maxLines = 2)
            // The price line needs a negotiable or set price and also a label with a value. A
            // listing with no price that is not negotiable shows no price line.
            if ((car.priceNegotiable || listingHasValue(car.price)) && listingHasValue(car.priceLabel())) Text(listingDisplayNumber(car.priceLabel()), color = Navy, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            // The mileage line is skipped only when mileage is null; a value of zero is still
            // shown.
            car.mileageKm?.let { value -> Text("کارکرد ${listingMileageLabel(value)}", color = ListingMuted, fontSize = 12.sp) }
            // Status codes not listed here map to an empty string, which hides the chip on the
            // next line.
            val status = when (car.vehicleStatus) { "ready" -> "آماده تحویل"; "in_transit" -> "در مسیر"; "customs" -> "گمرک"; "abroad" -> "خارج از کشور"; else -> "" }
            if (status.isNotBlank()) Text(status, color = Navy, fontSize = 11.sp, modifier = Modifier.background(ListingTint, RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 4.dp))
            listingPublicationLabel(car)?.let { Text(it, color = ListingMuted, fontSize = 11.sp, lineHeight = 17.sp) }
            // An unpublished listing shows an owner-facing status built from listingStatus, the
            // review state and whether it was submitted.
            if (car.listingStatus != "published") Text(ownerListingStatusLabel(car.listingStatus, car.review?.state, car.submitted), color = Navy, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
    if (car.listingStatus == "published" && !cachedPreview) {
        HorizontalDivider(color = ListingLine)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The share body puts title, details, year, mileage, price, location, id and a link on
            // separate lines. Blank entries, such as a missing mileage, are filtered out. The id
            // is URI-encoded before it is placed in the link's query.
            TextButton(
                onClick = {
                    val mileage = car.mileageKm?.let { "کارکرد: ${listingMileageLabel(it)}" }.orEmpty()
                    val body = listOf(
                        car.title,
                        listOf(car.make, car.model, car.trim).filter(::listingHasValue).joinToString(" "),
                        "سال ساخت: ${car.year}",
                        mileage,
                        "قیمت: ${car.priceLabel()}", "موقعیت: ${car.city}، ${car.country}",
                        "شناسه آگهی: ${car.id}", "https://listings.example/?listing=${Uri.encode(car.id)}&src=share"
                    ).filter(String::isNotBlank).joinToString("\n")
                    try {
                        // createChooser always shows a picker rather than using a default app. If
                        // no activity can handle the intent, the resulting
                        // ActivityNotFoundException is caught below.
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, body)
                                },
                                "اشتراک‌گذاری آگهی"
                            )
                        )
                    } catch (_: ActivityNotFoundException) {
                        // When no app can take the share, a short toast is shown instead of
                        // letting the exception propagate.
                        Toast.makeText(context, "برنامه اشتراک‌گذاری پیدا نشد.", Toast.LENGTH_SHORT).show()
                    }
                },
                contentPadding = PaddingValues(0.dp)
            ) { ShareLabel() }
            // The favourite button appears only when a handler is supplied. It is disabled while
            // favoriteBusy is set, so a pending toggle cannot be sent a second time.
            onFavorite?.let {
                TextButton(onClick = it, enabled = !favoriteBusy) {
                    FavoriteLabel(saved)
                }
            }
        }
    }
}

/**
 * A compact listing row: photo pager, details and, for a published listing, share and favourite.
 * A cached preview does not open.
 */
@Composable
internal fun CarRow(
    car: Car,
    session: PelakSession?,
    cachedPreview: Boolean,
    saved: Boolean,
    favoriteBusy: Boolean,
    onFavorite: (() -> Unit)?,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // The testTag embeds the listing id, so each row can be found on its own in UI tests.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("car-row-${car.id}").clickable(enabled = !cachedPreview, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, ListingLine)
    ) {
        // The photo count comes from imagePaths, which keeps it consistent with the page indexing
        // in CarRowPhotoPage.
        CarRowContent(car, cachedPreview, car.imagePaths.size, session, onClick, context, onFavorite, favoriteBusy, saved)
    }
}

/** One page of a row's photo pager; the owner's token signs photos of an own listing. */
@Composable
internal fun CarRowPhotoPage(car: Car, session: PelakSession?, cachedPreview: Boolean, onOpenCar: () -> Unit, page: Int) {
    // page indexes imagePaths directly. The token is passed only when the session's userId equals
    // the listing's userId; when signed out, or when another user owns the listing, it is null.
    CarPhoto(
        car.imagePaths[page],
        car.title,
        session?.takeIf { it.userId == car.userId }?.accessToken,
        Modifier.fillMaxSize().clickable(enabled = !cachedPreview, onClick = onOpenCar)
    )
}

@Composable
internal fun ShareLabel() {
    // The glyph, spacer and text are emitted into the caller's content lambda, so the TextButton
    // lays them out in a row.
    PelakGlyph("share", Navy, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("اشتراک‌گذاری", color = Navy, fontSize = 13.sp)
}

@Composable
internal fun FavoriteLabel(saved: Boolean) {
    // saved is passed to the glyph so it can reflect the saved state. The text next to it switches
    // between the remove wording and the add wording.
    PelakGlyph("bookmark", Navy, Modifier.size(18.dp), saved)
    Spacer(Modifier.width(6.dp))
    Text(if (saved) "حذف نشان" else "نشان", color = Navy, fontSize = 13.sp)
}
