/*
 * Builds a re-sign-in screen with a title, a note, a close button and PelakAuthPanel prefilled
 * with the session's email. When the panel returns a session for the same user, it is stored
 * through saveSession, then reauthUser is cleared and showReauth is set to false; any other result
 * makes the callback throw.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReauthContent(
    showReauth: MutableState<Boolean>,
    api: PelakApi,
    session: PelakSession,
    store: PelakSessionStore,
    sessionState: MutableState<PelakSession?>,
    reauthUser: MutableState<String?>
) {
    // weight(1f) on the panel's Box gives it whatever height is left after the two texts and the
    // close button.
    Column(Modifier.fillMaxSize().padding(10.dp)) {
        Text("برای ادامه، دوباره وارد همین حساب شو.", Modifier.padding(8.dp), style = MaterialTheme.typography.titleMedium)
        Text("اطلاعات و پیش‌نویس‌های ذخیره‌شده حذف نمی‌شوند.", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
        // Closing only hides the screen; reauthUser and the stored session stay unchanged.
        TextButton(onClick = { showReauth.value = false }) { Text("بستن") }
        // Only a renewal of the same account that is still signed in is accepted.
        Box(Modifier.weight(1f)) { PelakAuthPanel(api, { renewed -> if (renewed.userId == session.userId && sessionState.value?.userId == session.userId) { saveSession(store, sessionState, renewed); reauthUser.value = null; showReauth.value = false } else error("different account") }, session.email) }
    }
}
