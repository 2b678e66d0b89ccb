package com.prinoza.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class NativeSocialState(val api: PelakApi, private val transport: suspend (String, JSONObject, PelakSession?) -> Any? = { path, body, session -> api.social(path, body, session) }) {
    var enabled by mutableStateOf(false)
    val stats = mutableStateMapOf<String, JSONObject>()
    private val slots = Semaphore(3) // ثلاثة طلبات إحصاءات كحد أقصى في آن واحد
    suspend fun call(path: String, body: JSONObject = JSONObject(), session: PelakSession? = null): Any? = transport(path, body, session)
    // Throws if the reply is not a JSON object; a missing "enabled" gives false.
    suspend fun activate() { enabled = (call("status") as JSONObject).optBoolean("enabled") }
    suspend fun refresh(id: String, session: PelakSession?) {
        if (!enabled) return
        // Acquired before try, so finally releases only a held permit, even when the call or cast
        // throws.
        slots.acquire()
        try {
            val value = call("stats", JSONObject().put("listing_id", id), session) as JSONObject
            // Replies without "likes" are not cached and leave the earlier entry.
            if (value.has("likes")) {
                // لا تتجاوز الذاكرة المؤقتة 100 إعلان
                if (stats.size >= 100 && !stats.containsKey(id)) stats.keys.firstOrNull()?.let(stats::remove)
                stats[id] = value
            }
        } finally { slots.release() }
    }
}
