/*
 * Loads one batch of published listings for the current search text and filters. It holds a
 * loading flag for the duration of the call and writes the results, a has-more flag and any error
 * into shared Compose state.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class PublishedSearch(
    private val api: PelakApi,
    private val searchLoading: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val publicFilters: MutableState<ListingFilters>,
    private val searched: MutableState<List<Car>>,
    private val searchHasMore: MutableState<Boolean>,
    private val searchError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope){
                    searchLoading.value = true
                    try {
                        val result = api.published(
                            search = search.value,
                            filters = publicFilters.value,
                        )
                        // The new results replace the list rather than being appended to it, so
                        // each run starts afresh.
                        searched.value = result
                        // A full page of 100 results means more may follow.
                        searchHasMore.value = result.size == 100
                        searchError.value = null
                    } catch (_: Exception) {
                        // When the call fails, the earlier results in searched and the has-more
                        // flag keep their previous values.
                        searchError.value = "جست‌وجو ناموفق بود."
                    } finally {
                        // This runs in finally, so a failed search also clears the loading flag.
                        searchLoading.value = false
                    }
                }
}
