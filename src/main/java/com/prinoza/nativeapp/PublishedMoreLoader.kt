/*
 * Fetches the next page of public listings for either the home tab (0) or the search tab, and
 * appends it to that tab's list. The constructor captures the request parameters at launch: search
 * text, offset, filters, tab and home generation. After the network call, `load` compares those
 * parameters with live state. A page that no longer matches what the user sees is discarded. A
 * failure shows a toast only if that tab and filter set are still on screen.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PublishedMoreLoader(
    private val api: PelakApi,
    private val requestedSearch: String,
    private val offset: Int,
    private val requestedFilters: ListingFilters,
    private val requestedTab: Int,
    private val requestedHomeGeneration: Int,
    private val context: Context,
    private val moreLoading: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val publicFilters: MutableState<ListingFilters>,
    private val homeRequestGeneration: MutableIntState,
    private val homeFromCache: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val cars: MutableState<List<Car>>,
    private val homeHasMore: MutableState<Boolean>,
    private val searched: MutableState<List<Car>>,
    private val searchHasMore: MutableState<Boolean>
) {
    suspend fun load() {
        moreLoading.value = true
        try {
            val more = api.published(requestedSearch, offset = offset, filters = requestedFilters)
            // The page counts only if the tab and filters are unchanged. For home, the generation
            // must still match, and the feed must not be showing cached data or reloading. For
            // search, the query text must be unchanged.
            val stillCurrent = tab.intValue == requestedTab &&
                publicFilters.value == requestedFilters &&
                if (requestedTab == 0) requestedHomeGeneration == homeRequestGeneration.intValue && !homeFromCache.value && !loading.value
                else search.value == requestedSearch
            if (stillCurrent) {
                if (requestedTab == 0) {
                    // Merges by id, keeping earlier entries first.
                    cars.value = (cars.value + more).distinctBy { it.id }
                    // Exactly 100 new items keeps further paging enabled.
                    homeHasMore.value = more.size == 100
                } else {
                    searched.value = (searched.value + more).distinctBy { it.id }
                    searchHasMore.value = more.size == 100
                }
            }
        } catch (_: Exception) {
            // On failure, the home tab is checked only by tab and filters, while the search tab
            // also requires the same query.
            if (tab.intValue == requestedTab && publicFilters.value == requestedFilters && (requestedTab == 0 || search.value == requestedSearch)) {
                Toast.makeText(context, "دریافت آگهی‌های بیشتر ناموفق بود؛ دوباره تلاش کن.", Toast.LENGTH_SHORT).show()
            }
        } finally {
            moreLoading.value = false
        }
    }
}
