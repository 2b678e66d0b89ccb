/*
 * Saves the trimmed display name, refreshes the avatar state and sets a result message.
 * Cancellation is rethrown, and busy is cleared on every path.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun nativeSocialProfileSave(
    api: PelakApi,
    session: PelakSession,
    name: MutableState<String>,
    canUpload: MutableState<Boolean>,
    avatar: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        api.social("save_profile", JSONObject().put("display_name", name.value.trim()), session)
        // If this throws, the failure message shows even though the name was already saved.
        refreshAvatar(api, session, canUpload, avatar)
        message.value = "نام نمایشی ذخیره شد."
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        message.value = "ذخیره نام ناموفق بود."
    } finally {
        busy.value = false
    }
}
