/*
 * Shows an editor for up to eight draft photos: the photos arrive as an immutable list, and every
 * add, replace, remove or rotate is reported as a whole new list through onChange. Two
 * activity-result launchers bring in images. The multi-picker appends to the list, and the
 * document picker swaps one entry. The entry being swapped is remembered in replacementTargetId
 * between the launch and the result. Each tile renders a local uri through AsyncImage with
 * rotation, or a stored path through CarPhoto with the jwt. Tapping a tile opens a full-size
 * preview dialog.
 */
package com.prinoza.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage

@Composable
fun DraftPhotoEditor(
    photos: List<DraftPhoto>,
    errors: Map<String, String>,
    jwt: String,
    enabled: Boolean,
    onChange: (List<DraftPhoto>) -> Unit,
) {
    val context = LocalContext.current
    // Saveable so the target id outlives activity recreation while the document picker is in
    // front; otherwise the result could not find which photo to replace.
    var replacementTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: the open preview and the overflow notice are dropped if the activity is
    // recreated.
    var preview by remember { mutableStateOf<DraftPhoto?>(null) }
    var notice by remember { mutableStateOf("") }

    // Keeps read access to a picked photo; failures are ignored.
    fun retain(uri: Uri) {
        // Some picker uris cannot be persisted and this call throws for them; runCatching swallows
        // that, so the photo is still added, with only whatever temporary access the picker
        // granted.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // The picker itself allows eight images, but the slot count below is what enforces the
    // eight-photo total across repeated picks.
    val addLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8),
    ) { uris ->
        val uniqueUris = uris.distinct().filterNot { uri -> photos.any { photo -> photo.uri == uri } }
        // Example: with 6 photos and 4 new unique picks, availableSlots is 2, two uris are
        // accepted and the notice reports 2 not added. Uris already in the list or repeated in the
        // pick are removed before counting.
        val availableSlots = (8 - photos.size).coerceAtLeast(0)
        val accepted = uniqueUris.take(availableSlots)
        // Only accepted uris get a permission request, so rejected overflow picks are never
        // retained.
        accepted.forEach { uri -> retain(uri) }
        onChange(photos + accepted.map { uri -> DraftPhoto(uri = uri) })
        notice = if (uniqueUris.size > availableSlots) {
            "حداکثر ۸ عکس؛ ${uniqueUris.size - availableSlots} عکس اضافه نشد. برای تغییر انتخاب، حذف یا جایگزینی را بزن."
        } else {
            ""
        }
    }
    // OpenDocument returns a single uri, or null when cancelled.
    val replaceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val targetId = replacementTargetId
        // Cleared before the null check so a cancelled pick leaves no stale target for a later
        // result.
        replacementTargetId = null
        if (uri != null && targetId != null) {
            retain(uri)
            // The matching entry becomes a fresh DraftPhoto built from the uri alone, so its path
            // and rotation are not carried over and its id is whatever the constructor supplies,
            // not targetId; list position is kept.
            onChange(photos.map { photo ->
                if (photo.id == targetId) DraftPhoto(uri = uri) else photo
            })
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Unicode isolate marks keep the two counts in left-to-right order inside the
        // right-to-left sentence.
        Text("عکس‌ها: \u2066${photos.size}\u2069 از \u20668\u2069")
        // Disabled at eight photos; the launcher callback still clips if a pick would overshoot.
        OutlinedButton(
            onClick = {
                addLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            enabled = enabled && photos.size < 8,
        ) { Text("انتخاب گالری جدید") }
        if (notice.isNotBlank()) Text(notice, style = MaterialTheme.typography.bodySmall)

        // Two tiles per row: 5 photos give rows of 2, 2 and 1.
        photos.chunked(2).forEach { rowPhotos ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id ties each tile's remembered decode state to its photo, not its
                // position, when entries are removed.
                rowPhotos.forEach { photo ->
                    key(photo.id) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Keyed on the uri, so a replaced image starts with no failure flag
                            // until the new load reports.
                            val decodeFailed = remember(photo.uri) { mutableStateOf(false) }
                            Box(
                                modifier = Modifier
                                    .height(112.dp)
                                    .fillMaxWidth()
                                    .clickable { preview = photo },
                                contentAlignment = Alignment.Center,
                            ) {
                                // A local uri is drawn directly with its rotation applied
                                // visually; otherwise the stored path and jwt go to CarPhoto.
                                if (photo.uri != null) {
                                    AsyncImage(
                                        model = photo.uri,
                                        contentDescription = "پیش‌نمایش عکس",
                                        contentScale = ContentScale.Fit,
                                        onSuccess = { decodeFailed.value = false },
                                        onError = { decodeFailed.value = true },
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .graphicsLayer { rotationZ = photo.rotation.toFloat() },
                                    )
                                    if (decodeFailed.value) {
                                        Text("پیش‌نمایش در دسترس نیست", style = MaterialTheme.typography.bodySmall)
                                    }
                                } else {
                                    CarPhoto(photo.path, "عکس ذخیره‌شده", jwt, Modifier.fillMaxSize())
                                }
                            }
                            // A server or validation error for this id wins over the default
                            // labels. After that, a stored path shows as uploaded, a failed decode
                            // asks for review or replacement, and anything else shows as ready to
                            // upload.
                            Text(
                                errors[photo.id] ?: when {
                                    photo.path != null -> "بارگذاری‌شده"
                                    decodeFailed.value -> "عکس نیاز به بررسی یا جایگزینی دارد"
                                    else -> "آماده\u0654 بارگذاری"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row {
                                TextButton(
                                    onClick = { onChange(photos.filterNot { it.id == photo.id }) },
                                    enabled = enabled,
                                ) { Text("حذف") }
                                // The target id must be set before launching so the result
                                // callback knows which entry to swap.
                                TextButton(
                                    onClick = {
                                        replacementTargetId = photo.id
                                        replaceLauncher.launch(arrayOf("image/*"))
                                    },
                                    enabled = enabled,
                                ) { Text("جایگزینی") }
                            }
                            // Rotation is offered only for local photos not yet stored, since
                            // stored ones are drawn by CarPhoto without a rotation value.
                            if (photo.uri != null && photo.path == null) {
                                TextButton(
                                    onClick = {
                                        onChange(photos.map { current ->
                                            if (current.id == photo.id) {
                                                // Steps by 90 degrees and wraps: 270 becomes 360 %
                                                // 360 = 0.
                                                current.copy(rotation = (current.rotation + 90) % 360)
                                            } else {
                                                current
                                            }
                                        })
                                    },
                                    enabled = enabled,
                                ) { Text("چرخش بدون تغییر منبع") }
                            }
                        }
                    }
                }
                // A lone tile in the last row gets an equal-weight spacer so it stays half width.
                if (rowPhotos.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The dialog shows the photo object captured at tap time, so edits made to the list after
        // the tap are not reflected until the preview is reopened.
        preview?.let { selected ->
            Dialog(onDismissRequest = { preview = null }) {
                Surface {
                    Column(Modifier.padding(12.dp)) {
                        if (selected.uri != null) {
                            AsyncImage(
                                model = selected.uri,
                                contentDescription = "پیش‌نمایش",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(380.dp)
                                    .graphicsLayer { rotationZ = selected.rotation.toFloat() },
                            )
                        } else {
                            // Stored photos in the preview use Fit scaling like local ones, at the
                            // same 380dp height.
                            CarPhoto(selected.path, "پیش‌نمایش", jwt, Modifier.fillMaxWidth().height(380.dp), ContentScale.Fit)
                        }
                        TextButton(onClick = { preview = null }) { Text("بستن") }
                    }
                }
            }
        }
        // Nothing in this composable saves data; it only reports new lists through onChange.
        Text(
            "تغییرات عکس‌ها هنگام ذخیره یا ارسال آگهی ثبت می‌شوند.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
