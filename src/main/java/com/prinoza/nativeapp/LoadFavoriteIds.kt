/*
 * Returns PelakApi.favoriteIds for the given session as is, possibly null.
 */
package com.prinoza.nativeapp

internal suspend fun loadFavoriteIds(api: PelakApi, session: PelakSession): Set<String>? = api.favoriteIds(session)
