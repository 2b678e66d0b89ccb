/*
 * Wraps toggleListingFavorite as a plain function of one Car. Callers pass only the car, while the
 * scope, session, selection, tab, favorite and loading states, API and context are fixed when the
 * object is constructed.
 */
package com.prinoza.nativeapp

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class ToggleListingFavorite(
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
    private val favorites: MutableState<List<Car>>,
) : (Car) -> Unit {
    /**
     * Each call forwards every captured value plus the car. Unlike the suspend blocks elsewhere,
     * invoke is not suspending, so all the actual work, including anything launched on scope,
     * happens inside toggleListingFavorite.
     */
    override fun invoke(car: Car) = toggleListingFavorite(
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
        car,
    )
}
