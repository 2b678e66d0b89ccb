/*
 * Shows a price field with a decimal keyboard and grouping inside the price listing guide, writing
 * only normalized prices into the shared price state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class DraftPriceItem (
    val price: MutableState<String>,
) {
@Composable
operator fun invoke(item: LazyItemScope) {
ListingGuide(R.string.listing_guide_price) {
NativeField("قیمت به تومان", price.value, KeyboardType.Decimal, ListingPriceGrouping, remember(price) {
{ raw: String ->
// Input that doesn't normalize to a price is ignored
normalizeListingPrice(raw)?.let {
    price.value = it
}
// Makes the lambda return Unit rather than the Unit? of the safe call.
Unit
} })
}
}
}
