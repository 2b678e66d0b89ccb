/*
 * Appends the next page of the signed-in user's own listings to `mine`. `load` performs the page
 * read through `PelakSessionRecovery.read` for the active user. `minePageLoader` supplies that
 * read and uses the current list length as the offset. `moreLoading` stays true for the whole call
 * and is cleared in `finally`, even on failure.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState

internal class MineMoreLoader(
    private val recovery: PelakSessionRecovery,
    private val active: PelakSession,
    private val moreLoading: MutableState<Boolean>,
    private val api: PelakApi,
    private val mine: MutableState<List<Car>>,
    private val session: MutableState<PelakSession?>,
    private val hasMore: MutableState<Boolean>,
    private val moreError: MutableState<String?>
) {
    suspend fun load() {
        moreLoading.value = true
        try {
            val more = recovery.read(active.userId, minePageLoader(api, mine))
            // If the user signed out or switched accounts while the request was in flight, the
            // page is dropped rather than mixed into another user's list.
            if (session.value?.userId == active.userId) {
                // `distinctBy` keeps the first occurrence, so listings that shifted between pages
                // are not duplicated: [a,b] + [b,c] gives [a,b,c].
                mine.value = (mine.value + more).distinctBy { it.id }
                // A full page of 100 suggests more may follow, while 37 items ends paging.
                hasMore.value = more.size == 100
                moreError.value = null
            }
        } catch (_: Exception) {
            moreError.value = "دریافت آگهی‌های بیشتر ناموفق بود؛ دوباره تلاش کن."
        } finally {
            moreLoading.value = false
        }
    }
}

/** Reads the page of my listings that follows the ones already shown. */
internal fun minePageLoader(api: PelakApi, mine: MutableState<List<Car>>): suspend (PelakSession) -> List<Car> =
    { api.mine(it, offset = mine.value.size) }
