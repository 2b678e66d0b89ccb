/*
 * Draws one row of social actions for a car: like, dislike, comments, an optional share and an
 * optional bookmark. Counts come from the stats JSON, and each count shows a dash while stats is
 * null. A like or dislike tap goes to nativeSocialBarVote with +1 or -1, along with the shared
 * busy, error and scope. Comments, share and bookmark only call their callbacks.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun NativeSocialBarContent(
    stats: JSONObject?,
    state: NativeSocialState,
    session: PelakSession?,
    onLogin: () -> Unit,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    car: Car,
    error: MutableState<Boolean>,
    onComments: () -> Unit,
    onShare: (() -> Unit)?,
    onFavorite: (() -> Unit)?,
    saved: Boolean,
    favoriteBusy: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Owners cannot vote on their own car; guests may tap to be sent to login. Like and dislike
        // share this rule, so both vote actions switch on and off together.
        val voteEnabled = state.enabled && !busy.value && (session == null || (stats != null && !stats.optBoolean("is_owner")))
        // A my_vote of 1 selects like and -1 selects dislike. Any other value, or null stats,
        // leaves both unselected. With weight 1f, like, dislike and comments split the width
        // equally.
        PelakFeedAction("like", "لایک", stats?.let { nativeSocialCount(it.optInt("likes")) } ?: "–", stats != null && stats.optInt("my_vote") == 1, voteEnabled, Modifier.weight(1f)) {
            nativeSocialBarVote(session, onLogin, stats, scope, busy, state, car, error, 1)
        }
        PelakFeedAction("dislike", "دیسلایک", stats?.let { nativeSocialCount(it.optInt("dislikes")) } ?: "–", stats != null && stats.optInt("my_vote") == -1, voteEnabled, Modifier.weight(1f)) {
            nativeSocialBarVote(session, onLogin, stats, scope, busy, state, car, error, -1)
        }
        // Comments has no enabled flag, so it stays tappable while a vote is busy or stats is
        // null.
        PelakFeedAction("comments", "دیدگاه‌ها", stats?.let { nativeSocialCount(it.optInt("comments")) } ?: "–", modifier = Modifier.weight(1f), onClick = onComments)
        if (onShare != null) {
            PelakFeedAction("share", "اشتراک‌گذاری", onClick = onShare)
        }
        // The 0.3f spacer takes a small share of the leftover width, which pushes the bookmark
        // toward the end of the row.
        Spacer(Modifier.weight(0.3f))
        if (onFavorite != null) {
            // Only favoriteBusy disables the bookmark. Its label and selected state follow saved.
            PelakFeedAction("bookmark", if (saved) "حذف نشان" else "نشان", selected = saved, enabled = !favoriteBusy, onClick = onFavorite)
        }
    }
}
