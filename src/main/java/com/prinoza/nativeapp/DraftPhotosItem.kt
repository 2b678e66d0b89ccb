/*
 * Shows the photo guide text and a photo editor over shared states for the photo list and an error
 * map keyed by photo id; edits flow back through one callback that updates both.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DraftPhotosItem (
    val session: PelakSession,
    val photos: MutableState<List<DraftPhoto>>,
    val photoErrors: MutableState<Map<String, String>>,
    val working: MutableState<Boolean>,
) {
@Composable
operator fun invoke(item: LazyItemScope) {
ListingGuideText(R.string.listing_guide_photos)
// The editor is enabled only while working is false, and the remembered callback is rebuilt only
// when either state object changes.
DraftPhotoEditor(photos.value, photoErrors.value, session.accessToken, !working.value, remember(photos, photoErrors) {
{ nextPhotos: List<DraftPhoto> ->
photos.value = nextPhotos
// Keep only the errors of photos that are still in the list
photoErrors.value = photoErrors.value.filterKeys { id -> nextPhotos.any { photo -> photo.id == id } }
}
})
}
}
