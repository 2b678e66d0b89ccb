/*
 * Unblocks a user on the server by block_key and sets a message on failure; busy is cleared in
 * finally.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun unblockSocialUser(
    api: PelakApi,
    row: JSONObject,
    session: PelakSession,
    blocks: MutableState<List<JSONObject>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        api.social("unblock", JSONObject().put("block_key", row.optString("block_key")), session)
        // Runs only after the server call succeeds. Every row with the same block_key is removed,
        // duplicates included.
        blocks.value = blocks.value.filter { it.optString("block_key") != row.optString("block_key") }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = "رفع مسدودیت ناموفق بود."
    } finally {
        busy.value = false
    }
}
