/*
 * Pieces shared by the feed card, the listing row and the detail view: the photo with its signed
 * URL, the gallery and its full-screen viewer, small buttons and labels, and the listing text
 * helpers, favourite toggling and the refresh of my listings.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Signs photo paths for CarPhoto; the signed URLs are shared through PelakApi.photoUrls. */
private val photoSigner by lazy { PelakApi() }

/**
 * A stored car photo: a URL signed earlier shows at once, otherwise one is signed with jwt (the
 * owner's token for an unpublished listing). A null path draws the no-photo placeholder.
 */
@Composable
internal fun CarPhoto(
    path: String?,
    contentDescription: String,
    jwt: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    Box(if (path == null) modifier.background(ListingTint) else modifier, contentAlignment = Alignment.Center) {
        if (path == null) {
            PelakGlyph("listings", ListingMuted, Modifier.size(44.dp))
            return@Box
        }
        val url by produceState(PelakApi.photoUrls[photoCacheKey(path, jwt)]?.url, path, jwt) {
            value = photoSigner.signedPhoto(path, jwt)
        }
        url?.let { AsyncImage(it, contentDescription, Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}

/** "2/5" over a photo pager. */
@Composable
internal fun ListingPhotoCount(currentPage: Int, pageCount: Int, modifier: Modifier = Modifier) {
    Text(
        listingDisplayNumber("${currentPage + 1}/$pageCount"),
        modifier.background(Color.Black.copy(alpha = .55f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
    )
}

/** The detail's photo pager; tapping a photo hands its index to onOpen. */
@Composable
internal fun ListingGallery(paths: List<String>, title: String, jwt: String?, onOpen: (Int) -> Unit) {
    if (paths.isEmpty()) {
        CarPhoto(null, title, null, Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(12.dp)))
        return
    }
    val pagerState = rememberPagerState { paths.size }
    Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)).background(Pale)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            CarPhoto(paths[page], title, jwt, Modifier.fillMaxSize().clickable { onOpen(page) })
        }
        ListingPhotoCount(pagerState.currentPage, paths.size, Modifier.align(Alignment.BottomEnd).padding(8.dp))
    }
}

/**
 * A listing's photos full screen, from index: pinch to zoom, drag to pan, swipe to page
 * (ListingPhotoGestureHandler). Pass the owner's token as jwt for an unpublished listing.
 */
@Composable
internal fun ListingPhotoViewer(car: Car, index: Int, jwt: String? = null, onClose: () -> Unit) {
    val page = remember(car.id) { mutableIntStateOf(index.coerceIn(0, (car.imagePaths.size - 1).coerceAtLeast(0))) }
    val scale = remember(car.id) { mutableStateOf(1f) }
    val offset = remember(car.id) { mutableStateOf(Offset.Zero) }
    // Each page starts unzoomed.
    LaunchedEffect(page.intValue) { scale.value = 1f; offset.value = Offset.Zero }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            val width = constraints.maxWidth.toFloat()
            val height = constraints.maxHeight.toFloat()
            val handler = remember(car.id, width, height) {
                ListingPhotoGestureHandler(width, height, car, scale, offset, page)
            }
            CarPhoto(
                car.imagePaths.getOrNull(page.intValue), car.title, jwt,
                Modifier.fillMaxSize().pointerInput(handler, handler).graphicsLayer {
                    scaleX = scale.value; scaleY = scale.value
                    translationX = offset.value.x; translationY = offset.value.y
                },
                ContentScale.Fit,
            )
            if (car.imagePaths.size > 1) ListingPhotoCount(
                page.intValue, car.imagePaths.size, Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
            Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) { ListingClose(onClose, true) }
        }
    }
}

/** A close button; light draws it white for a dark background. */
@Composable
internal fun ListingClose(onClose: () -> Unit, light: Boolean) {
    IconButton(onClick = onClose) {
        Icon(Icons.Default.Close, contentDescription = "بستن", tint = if (light) Color.White else Navy)
    }
}

/** An icon button of the detail's contact bar; filled for the main action. */
@Composable
internal fun ListingAction(
    label: String,
    icon: ImageVector,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val content: @Composable RowScope.() -> Unit = {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1)
    }
    if (filled) Button(onClick = onClick, modifier = modifier, content = content)
    else OutlinedButton(onClick = onClick, modifier = modifier, content = content)
}

/** Label and value cells, two to a row. */
@Composable
internal fun ListingSpecGrid(specs: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        specs.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f).background(Pale, RoundedCornerShape(10.dp)).padding(10.dp)) {
                        Text(label, color = ListingMuted, fontSize = 12.sp)
                        Text(value, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** The message of an empty list. */
@Composable
internal fun EmptyText(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = ListingMuted, textAlign = TextAlign.Center)
}

/** False for null, blank and the placeholders stored for a missing value. */
internal fun listingHasValue(value: String?): Boolean =
    !value.isNullOrBlank() && value.trim() !in setOf("null", "-", "نامشخص", "قیمت نامشخص")

/** Writes ASCII digits as Persian ones. */
internal fun listingDisplayNumber(text: String): String =
    text.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

internal fun listingMileageLabel(km: Int): String =
    listingDisplayNumber(NumberFormat.getNumberInstance(Locale("fa", "IR")).format(km)) + " کیلومتر"

/** How long ago the listing was published; null without a readable publication time. */
internal fun listingPublicationLabel(car: Car): String? {
    val published = listingTimeMillis(car.publishedAt) ?: return null
    val days = ((System.currentTimeMillis() - published) / 86_400_000L).coerceAtLeast(0)
    return when (days) {
        0L -> "انتشار: امروز"
        1L -> "انتشار: دیروز"
        else -> "انتشار: ${listingDisplayNumber(days.toString())} روز پیش"
    }
}

/** The owner's view of a listing's state, from its status, review state and submitted flag. */
internal fun ownerListingStatusLabel(status: String, reviewState: String?, submitted: Boolean): String = when (status) {
    "published" -> "منتشرشده"
    "archived" -> "بایگانی‌شده"
    "draft" -> when {
        reviewState == "needs_revision" -> "نیازمند اصلاح"
        reviewState == "rejected" -> "ردشده"
        reviewState != null || submitted -> "در انتظار بررسی مدیر"
        else -> "پیش‌نویس"
    }
    else -> status
}

/** Year, mileage and the condition rows that hold a known value. */
internal fun visibleListingSpecs(car: Car): List<Pair<String, String>> = listOfNotNull(
    car.year.takeIf { it in 1950..2100 }?.let { "سال ساخت" to it.toString() },
    car.mileageKm?.let { "کارکرد" to listingMileageLabel(it) },
) + car.condition.rows().filter { it.second != "نامشخص" }

/** The revision deadline (a timestamp such as 2025-01-31T12:00:00+00:00) in epoch ms, or null. */
internal fun revisionDeadlineMillis(deleteAfter: String?): Long? = listingTimeMillis(deleteAfter)

/** Reads the backend's ISO timestamps (date, optional time, fraction and zone; no zone is UTC). */
private fun listingTimeMillis(raw: String?): Long? {
    val match = Regex("""(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}:\d{2}(?::\d{2})?)(\.\d+)?)?(Z|[+-]\d{2}(?::?\d{2})?)?""")
        .matchEntire(raw?.trim() ?: return null) ?: return null
    val (date, time, fraction, zone) = match.destructured
    val clock = when (time.length) { 0 -> "00:00:00"; 5 -> "$time:00"; else -> time }
    val offset = when {
        zone.isEmpty() || zone == "Z" -> "+00:00"
        zone.length == 3 -> "$zone:00"
        zone.length == 5 -> zone.take(3) + ":" + zone.drop(3)
        else -> zone
    }
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { isLenient = false }
    val whole = runCatching { format.parse("${date}T$clock$offset") }.getOrNull() ?: return null
    return whole.time + (fraction.drop(1).take(3).padEnd(3, '0').toLongOrNull() ?: 0L)
}

/**
 * Saves or unsaves car for the signed-in user; a guest is sent to sign-in (tab 4). The ids and the
 * favourites list follow a successful change; a failure shows a toast.
 */
internal fun toggleListingFavorite(
    scope: CoroutineScope,
    favoriteBusy: MutableState<Boolean>,
    session: MutableState<PelakSession?>,
    selected: MutableState<Car?>,
    tab: MutableIntState,
    favoriteIds: MutableState<Set<String>>,
    sessionRecovery: PelakSessionRecovery,
    api: PelakApi,
    context: Context,
    favoritesLoading: MutableState<Boolean>,
    favoritesError: MutableState<String?>,
    favorites: MutableState<List<Car>>,
    car: Car,
) {
    val active = session.value ?: run {
        selected.value = null
        tab.intValue = 4
        return
    }
    if (favoriteBusy.value) return
    val saved = car.id !in favoriteIds.value
    favoriteBusy.value = true
    scope.launch {
        try {
            sessionRecovery.mutate(active.userId) { api.setFavorite(saved, it, car.id) }
            // Dropped if the user changed meanwhile.
            if (session.value?.userId == active.userId) {
                favoriteIds.value = if (saved) favoriteIds.value + car.id else favoriteIds.value - car.id
                // A favourites load still running brings the list itself and leaves out what was unsaved meanwhile.
                if (!favoritesLoading.value) {
                    val others = favorites.value.filterNot { it.id == car.id }
                    favorites.value = if (saved) listOf(car) + others else others
                }
                favoritesError.value = null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Toast.makeText(context, "نشان کردن آگهی انجام نشد؛ دوباره تلاش کن.", Toast.LENGTH_SHORT).show()
        } finally {
            favoriteBusy.value = false
        }
    }
}

/** Reloads the first page of my listings (MineFirstPageLoader) for active, in scope. */
internal fun refreshMine(
    scope: CoroutineScope,
    sessionRecovery: PelakSessionRecovery,
    mineLoading: MutableState<Boolean>,
    api: PelakApi,
    session: MutableState<PelakSession?>,
    mine: MutableState<List<Car>>,
    mineHasMore: MutableState<Boolean>,
    mineError: MutableState<String?>,
    mineMoreError: MutableState<String?>,
    active: PelakSession,
) {
    scope.launch {
        mineLoading.value = true
        try {
            val first = sessionRecovery.read(active.userId) { MineFirstPageLoader(api).load(it) }
            // A page fetched for an account that is no longer signed in is dropped.
            if (session.value?.userId == active.userId) {
                mine.value = first
                // A full page of 100 means more listings may follow.
                mineHasMore.value = first.size == 100
                mineError.value = null
                mineMoreError.value = null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            mineError.value = "دریافت آگهی‌های من ناموفق بود؛ دوباره تلاش کن."
        } finally {
            mineLoading.value = false
        }
    }
}
