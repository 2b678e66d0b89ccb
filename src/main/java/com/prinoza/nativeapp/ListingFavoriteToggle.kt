/*
 * Packages the state holders and services needed to toggle a listing's favorite status into a
 * single `(Car) -> Unit` function object, so the UI can pass it as a plain callback. Each call
 * hands every captured reference, plus the tapped car, to `toggleListingFavorite`, which does the
 * actual work.
 */
package com.prinoza.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor stores the `MutableState` holders themselves rather than their values, so each
 * invocation reads the state as it is at tap time.
 */
internal class ListingFavoriteToggle(
    private val scope: CoroutineScope,
    private val favoriteBusy: MutableState<Boolean>,
    private val session: MutableState<PelakSession?>,
    private val selected: MutableState<Car?>,
    private val tab: MutableIntState,
    private val favoriteIds: MutableState<Set<String>>,
    private val sessionRecovery: PelakSessionRecovery,
    private val api: PelakApi,
    private val context: Context,
    private val favoritesLoading: MutableState<Boolean>,
    private val favoritesError: MutableState<String?>,
    private val favorites: MutableState<List<Car>>
) : (Car) -> Unit {
    override fun invoke(car: Car) {
        // Named arguments keep this long parameter list matched by name instead of by position.
        toggleListingFavorite(
            scope = scope,
            favoriteBusy = favoriteBusy,
            session = session,
            selected = selected,
            tab = tab,
            favoriteIds = favoriteIds,
            sessionRecovery = sessionRecovery,
            api = api,
            context = context,
            favoritesLoading = favoritesLoading,
            favoritesError = favoritesError,
            favorites = favorites,
            car = car
        )
    }
}
