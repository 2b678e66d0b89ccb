/*
 * Builds the lazy-list item lambda that draws the car at a given index, padded horizontally, as
 * either a full feed card or a compact row. Whether a car shows as a favorite is decided by its id
 * being in favoriteIds.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun listingItemContent(
    items: List<Car>,
    fullWidth: Boolean,
    session: PelakSession?,
    cachedPreview: Boolean,
    favoriteIds: Set<String>,
    favoriteBusy: Boolean,
    onFavorite: ((Car) -> Unit)?,
    social: NativeSocialState,
    onSocialLogin: () -> Unit,
    onComments: (Car) -> Unit,
    onSelect: (Car) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val car = items[index]
    Box(Modifier.padding(horizontal = 10.dp)) {
        // A null onFavorite passes no favorite action to either card; otherwise the action is
        // bound to this car, so the card's callback takes no arguments.
        if (fullWidth) {
            NativeFeedCard(car, session, cachedPreview, car.id in favoriteIds, favoriteBusy, onFavorite?.let { favoriteAction -> { favoriteAction(car) } }, social, onSocialLogin, { onComments(car) }) { onSelect(car) }
        } else {
            // The compact row gets no social state, login or comments callbacks.
            CarRow(car, session, cachedPreview, car.id in favoriteIds, favoriteBusy, onFavorite?.let { favoriteAction -> { favoriteAction(car) } }) { onSelect(car) }
        }
    }
}
