/*
 * Renders a discover feed: a panel loads up to 100 published listings, filters them in memory by
 * the chosen tab and shows each one as a card with a photo pager, price, details and an action
 * row. NativeDiscoverPanel owns the loading, error, filter and retry state. It passes that state
 * to NativeDiscoverPanelContent, which reads it and writes filter and retry back, so the filtered list is
 * recomputed or the fetch runs again. Cards hand favorites, sign-in, comments and opening to
 * callbacks, but handle sharing themselves through the system chooser. PelakGlyph draws the icons
 * from path data on a 24-unit grid, and PelakFeedAction wraps one glyph in an accessible clickable
 * row.
 */
package com.prinoza.nativeapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/**
 * Keys are the kind names PelakGlyph accepts, and any other kind makes its requireNotNull throw.
 * Each value is vector path data laid out on a 24x24 grid.
 */
private val feedGlyphs = mapOf(
    "like" to "M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1.1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21l8.8-8.6a5.5 5.5 0 0 0 0-7.8Z",
    "dislike" to "M7 3v12m0-12H3v12h4m0-12h11a2 2 0 0 1 2 2l-1 8a2 2 0 0 1-2 2h-4l1 5a2 2 0 0 1-3 1l-4-6",
    "comments" to "M21 11.5a9 9 0 0 1-9 9c-1.8 0-3.5-.5-5-1.5l-4 1 1-4a9 9 0 1 1 17-4.5Z",
    "share" to "M22 2 7 11l-5-2 20-7ZM22 2l-7 20-4-10M11 12l11-10",
    "bookmark" to "M6 3h12v18l-6-4-6 4z",
    "listings" to "M3 16v-4l2-5h14l2 5v4M3 12h18M5 16v3m14-3v3M7 14h.01M17 14h.01",
    "discover" to "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0ZM16 8l-2 6-6 2 2-6Z",
    "post" to "M12 5v14M5 12h14M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0Z",
    "account" to "M15.5 8a3.5 3.5 0 1 1-7 0 3.5 3.5 0 0 1 7 0ZM5 21v-2a7 7 0 0 1 14 0v2",
)

/**
 * Draws the filter tabs and the status line above the list. It writes filter and retry straight
 * into the panel's state holders, so a tap recomposes the panel without any callback.
 */
@Composable
private fun DiscoverControls(
    visible: List<Car>,
    filter: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<Boolean>,
    retry: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each label's index is the filter value. 0 shows every listing, 1 only listings with
            // photos and 2 only listings whose vehicleStatus is "ready", matching the when in
            // NativeDiscoverPanel.
            val labels = listOf("حراج جدید", "با عکس", "آماده تحویل")
            labels.forEachIndexed { index, label ->
                val selected = filter.intValue == index
                // A click stores the index in the shared state, and the panel's remember, keyed on
                // filter.intValue, then rebuilds the visible list.
                OutlinedButton(
                    onClick = { filter.intValue = index },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (selected) Navy else Color.White,
                        contentColor = if (selected) Color.White else Navy,
                    ),
                    modifier = Modifier.weight(1f),
                ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        // Loading is checked before error and empty. Each fetch clears error before it starts, so
        // a retry shows the spinner instead of the old error message.
        if (loading.value) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp)); Text("در حال دریافت آگهی‌ها", color = ListingMuted)
            }
        } else if (error.value) {
            // Raising retry changes the LaunchedEffect key, which cancels any running load and
            // starts a new fetch.
            ListingPanelError("بارگذاری حراج انجام نشد.") { retry.intValue += 1 }
        } else if (visible.isEmpty()) {
            // Reached only when loading has finished without an error and the current filter
            // leaves no listings.
            EmptyPanel("", "", visible = false)
        }
    }
}

/**
 * Looks up the car at index and binds every callback to that car, because NativeFeedCard's
 * callbacks take no arguments.
 */
@Composable
private fun LazyItemScope.NativeDiscoverPanelItem(
    visible: List<Car>,
    index: Int,
    session: PelakSession?,
    favoriteIds: Set<String>,
    cached: Boolean,
    onFavorite: (Car) -> Unit,
    social: NativeSocialState,
    onLogin: () -> Unit,
    onComments: (Car) -> Unit,
    onOpen: (Car) -> Unit,
) {
    val car = visible[index]
    NativeFeedCard(
        car = car,
        session = session,
        cached = cached,
        saved = car.id in favoriteIds,
        favoriteBusy = false,
        onFavorite = FavoriteClick(onFavorite, car),
        social = social,
        onLogin = onLogin,
        onComments = CommentsClick(onComments, car),
        onOpen = OpenClick(onOpen, car),
    )
}

/**
 * Listing card for the feed. Navigation, favorites, comments and sign-in are
 * delegated to the caller through the callbacks.
 */
@Composable
fun NativeFeedCard(
    car: Car,
    session: PelakSession?,
    cached: Boolean,
    saved: Boolean,
    favoriteBusy: Boolean,
    onFavorite: (() -> Unit)?,
    social: NativeSocialState?,
    onLogin: () -> Unit,
    onComments: () -> Unit,
    onOpen: () -> Unit,
) {
    // The context is captured for both the share chooser and the fallback toast.
    val context = LocalContext.current
    val navy = Color(0xFF10233F)
    val muted = Color(0xFF52647A)
    // Keyed on car and context, so the same lambda instance is reused across recompositions and is
    // rebuilt only when the listing or context changes. Both social bar variants receive it.
    val onShare = remember(car, context) {
        {
            try {
                // Uri.encode escapes the id, so characters such as & or = in an id cannot split
                // the query string.
                val url = "https://listings.example/?listing=${Uri.encode(car.id)}&src=share"
                // If no activity can take the chooser, startActivity throws
                // ActivityNotFoundException, which is caught so the card shows a toast instead of
                // crashing.
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "${car.title}\n$url")
                    },
                    "اشتراک\u200cگذاری آگهی",
                ))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "برنامه اشتراک\u200cگذاری پیدا نشد.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // The tag carries the listing id, so UI tests can target one specific card.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("feed-card-${car.id}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, ListingLine),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(car.title, color = navy, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Skip the make/model line when it would only repeat the title.
            val makeModel = listOf(car.make, car.model, car.trim)
                .filter(::listingHasValue).joinToString(" · ")
            // Parts that fail listingHasValue are dropped before the join, so make A and model B
            // give "A · B". That line is hidden only when the title is exactly "A · B", or when
            // every part was dropped.
            if (makeModel.isNotBlank() && makeModel != car.title)
                Text(makeModel, color = muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // photoCount sets both the box's aspect ratio and the pager's page count.
        val photoCount = car.imagePaths.size
        // With photos the box is 4:3, and without photos it is a wider 2:1 placeholder. At 360dp
        // width that is 270dp against 180dp of height.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (photoCount > 0) 4f / 3f else 2f)
                .background(Color(0xFFEDF1F5)),
        ) {
            if (photoCount > 0) {
                // The pager state is remembered, so the swiped page survives recomposition while
                // the card stays composed.
                val pagerState = rememberPagerState { photoCount }
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    ListingPhotoPage(car, cached, onOpen, page)
                }
                // Placed after the pager in the Box, so it draws on top, and it recomposes as
                // currentPage changes during swipes.
                ListingPhotoCount(
                    currentPage = pagerState.currentPage,
                    pageCount = photoCount,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                )
            } else CarPhoto(null, car.title, null, Modifier.fillMaxSize())
        }
        HorizontalDivider()
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both conditions must hold. With no price value and no negotiable flag, the price
            // line is hidden even when priceLabel() has text.
            val showFinalPrice = (car.priceNegotiable || listingHasValue(car.price)) &&
                listingHasValue(car.priceLabel())
            if (showFinalPrice) Text(
                listingDisplayNumber(car.priceLabel()), color = navy,
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            // listOfNotNull drops missing pieces, and a year outside 1950..2100 is dropped too.
            // For example, year 2019, no mileage, city X and a blank country give "2019 · X".
            val details = listOfNotNull(
                car.year.takeIf { it in 1950..2100 }?.toString(),
                car.mileageKm?.let(::listingMileageLabel),
                listOf(car.city, car.country).filter(::listingHasValue).joinToString("، ")
                    .takeIf(String::isNotBlank),
            ).joinToString(" · ")
            if (details.isNotBlank()) Text(details, color = muted,
                fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Unknown statuses map to an empty string, so the badge below is skipped for them.
            val statusLabel = when(car.vehicleStatus) {
                "ready" -> "آماده تحویل"
                "in_transit" -> "در مسیر"
                "customs" -> "گمرک"
                "abroad" -> "خارج از کشور"
                else -> ""
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (statusLabel.isNotBlank()) Text(statusLabel,
                    Modifier.background(ListingTint, RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = navy, fontSize = 11.sp)
                // The weighted spacer pushes the publication label to the end edge of the row.
                Spacer(Modifier.weight(1f))
                listingPublicationLabel(car)?.let {
                    Text(it, color = muted, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // When cached is true, this button and the whole social section are left out, but
            // photo pages still receive onOpen.
            if (!cached) TextButton(
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .testTag("open-listing-${car.id}"),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.textButtonColors(containerColor = Color(0xFFEDF2F7),
                    contentColor = navy),
            ) { Text("مشاهده مشخصات کامل", fontWeight = FontWeight.Bold, maxLines = 1) }
        }
        if (!cached) {
            HorizontalDivider(Modifier.padding(horizontal = 10.dp), color = ListingLine)
            // NativeSocialBar gets the full social state and session. The fallback row gets only
            // share and favorite.
            if (social != null) NativeSocialBar(state = social, car = car, session = session,
                onLogin = onLogin, onCommentsClick = onComments, onShare = onShare,
                onFavoriteClick = onFavorite, isFavorite = saved, busy = favoriteBusy)
            else {
                // Only this row is laid out left-to-right.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) { NativeFallbackSocialBar(onShare, onFavorite, saved, favoriteBusy) }
            }
        }
    }
}

@Composable
fun NativeDiscoverPanel(
    api: PelakApi,
    session: PelakSession?,
    social: NativeSocialState,
    favoriteIds: Set<String>,
    cached: Boolean,
    onFavorite: (Car) -> Unit,
    onLogin: () -> Unit,
    onComments: (Car) -> Unit,
    onOpen: (Car) -> Unit,
) {
    // These holders live only while the panel is composed, so leaving and re-entering it starts a
    // fresh fetch with the default filter.
    val cars = remember { mutableStateOf(emptyList<Car>()) }
    val filter = remember { mutableIntStateOf(0) }
    val retry = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf(false) }
    // Keyed on retry, so it runs on first composition and again after each increment, and every
    // new run cancels the one before it.
    LaunchedEffect(retry.intValue) {
        loading.value = true; error.value = false
        // CancellationException is rethrown, so a run cancelled by a retry or by leaving
        // composition is not shown as an error. Other failures set error and keep the previous
        // list, and finally clears loading in every case.
        try { cars.value = api.published(limit = 100) }
        catch (cause: CancellationException) { throw cause }
        catch (_: Exception) { error.value = true }
        finally { loading.value = false }
    }
    // Filtering reruns only when the fetched list or the filter changes, not on every
    // recomposition.
    val visible = remember(cars.value, filter.intValue) {
        when (filter.intValue) {
            1 -> cars.value.filter { it.imagePaths.isNotEmpty() }
            2 -> cars.value.filter { it.vehicleStatus == "ready" }
            else -> cars.value
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed key keeps the controls as a stable first item while the listing items below
        // them change.
        item("discover-controls") {
            NativeDiscoverPanelContent(
                visible = visible,
                mode = filter,
                loading = loading,
                error = error,
                revision = retry,
            )
        }
        // LazyColumn keys must be unique, so repeated ids are dropped and the first one kept. For
        // example, ids a, b, a become a, b.
        val distinctVisible = visible.distinctBy(Car::id)
        items(distinctVisible.size, key = { distinctVisible[it].id }) { index ->
            NativeDiscoverPanelItem(
                visible = distinctVisible,
                index = index,
                session = session,
                favoriteIds = favoriteIds,
                cached = cached,
                onFavorite = onFavorite,
                social = social,
                onLogin = onLogin,
                onComments = onComments,
                onOpen = onOpen,
            )
        }
    }
}

// Renders the count with Extended Arabic-Indic (Persian) digits.
fun nativeSocialCount(count: Int): String = count.coerceAtLeast(0).toString().map {
    ('۰'.code + (it - '0')).toChar()
}.joinToString("")

/**
 * Parses a kind's path once and remembers it per kind. A kind missing from feedGlyphs throws
 * IllegalArgumentException at the first composition.
 */
@Composable
fun PelakGlyph(kind: String, tint: Color, modifier: Modifier = Modifier.size(24.dp), filled: Boolean = false) {
    val path = remember(kind) {
        PathParser().parsePathString(requireNotNull(feedGlyphs[kind])).toPath()
    }
    Canvas(modifier) {
        // Glyph paths are drawn on a 24x24 grid.
        scale(size.width / 24f, size.height / 24f, Offset.Zero) {
            // Only like and bookmark get a fill. The bookmark always fills with a fixed color, the
            // like fills with the tint, and the outline is then stroked over the fill.
            if (filled && (kind == "like" || kind == "bookmark"))
                drawPath(path, if (kind == "bookmark") Gold else tint)
            // The stroke width is in grid units and scales with the canvas, so a 23dp glyph gets
            // an outline of about 1.73dp.
            drawPath(path, tint, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/**
 * Icon button with an optional subtitle. Its tint reflects the enabled and selected state, and the
 * label is used as its accessibility description.
 */
@Composable
fun PelakFeedAction(
    kind: String,
    label: String,
    subtitle: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Order matters: the disabled tint wins over the selected tints, and only like and bookmark
    // get a selected color.
    val tint = when {
        !enabled -> Navy.copy(alpha = .45f)
        selected && kind == "like" -> Color(0xFFD52F50)
        selected && kind == "bookmark" -> Color(0xFFA77820)
        else -> Navy
    }
    // The minimum size keeps a 44 by 48dp touch target. Semantics expose the label and the
    // selected state, and clickable ignores taps while enabled is false.
    Row(modifier
        .heightIn(min = 48.dp).widthIn(min = 44.dp)
        .semantics(mergeDescendants = false) { contentDescription = label; this.selected = selected }
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = 3.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center) {
        // selected doubles as filled, so a selected like or bookmark is drawn filled.
        PelakGlyph(kind, tint, Modifier.size(23.dp), selected)
        // The subtitle uses the same tint as the icon, so it dims or takes the selected color
        // along with it.
        subtitle?.let {
            Spacer(Modifier.width(3.dp))
            Text(it, color = tint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** An error line with a retry button. */
@Composable
internal fun ListingPanelError(message: String, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("تلاش دوباره") }
    }
}

/** A title and a line of text for an empty list; nothing while visible is false. */
@Composable
internal fun EmptyPanel(title: String, body: String, visible: Boolean = true) {
    if (!visible) return
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Navy, fontWeight = FontWeight.Bold)
        Text(body, color = ListingMuted, fontSize = 13.sp)
    }
}

/** One page of a card's photo pager; a cached preview's photo opens nothing. */
@Composable
internal fun ListingPhotoPage(car: Car, cached: Boolean, onOpen: () -> Unit, page: Int) {
    CarPhoto(car.imagePaths[page], car.title, null,
        Modifier.fillMaxSize().clickable(enabled = !cached, onClick = onOpen))
}

/** Share and favourite for a card shown without the social state. */
@Composable
internal fun NativeFallbackSocialBar(onShare: () -> Unit, onFavorite: (() -> Unit)?, saved: Boolean, favoriteBusy: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        PelakFeedAction("share", "اشتراک‌گذاری", onClick = onShare)
        Spacer(Modifier.weight(1f))
        if (onFavorite != null) {
            PelakFeedAction("bookmark", if (saved) "حذف نشان" else "نشان", selected = saved, enabled = !favoriteBusy, onClick = onFavorite)
        }
    }
}
