/*
 * Keeps an on-disk snapshot of published listing cards. write serializes up to 100 cards with a
 * save timestamp into one JSON file in the cache directory. read rebuilds Car objects from that
 * file only while the timestamp is within the TTL, and returns null on any failure. Both run on
 * the IO dispatcher and take one lock shared by every instance, so reads and writes run one at a
 * time.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 30 × 60,000 = 1,800,000 ms, so read ignores a snapshot older than 30 minutes.
 */
const val HOME_CACHE_TTL_MS = 30 * 60_000L
/**
 * Applied both when writing and when reading, so a file with more entries still yields at most 100
 * cards.
 */
const val HOME_CACHE_LIMIT = 100

internal class PelakHomeCache(context: Context) {
    /**
     * AtomicFile writes the new content separately and swaps it in on finishWrite, so a failed
     * write leaves the previous snapshot in place.
     */
    private val file = AtomicFile(File(context.cacheDir, "public_home_cards_v1.json"))

    // Returns null when the cache is oversized, stale or unreadable.
    suspend fun read(): List<Car>? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            runCatching {
                // A base file over 1 MiB is rejected before it is loaded into memory. A missing
                // file has length 0 and then fails in readFully, which getOrNull turns into null.
                if (file.baseFile.length() > 1024 * 1024) return@withContext null
                val payload = JSONObject(String(file.readFully(), Charsets.UTF_8))
                val savedAt = payload.optLong("savedAt")
                // optLong gives 0 when savedAt is missing, and homeCacheFresh treats 0 as stale.
                if (!homeCacheFresh(savedAt, System.currentTimeMillis())) return@withContext null
                val items = payload.getJSONArray("cards")
                // Only the first 100 entries are examined, before filtering, so skipped entries
                // shrink the result rather than letting later ones in. A non-object entry throws
                // and discards the whole read.
                val cards = (0 until minOf(items.length(), HOME_CACHE_LIMIT)).mapNotNull { index ->
                    val item = items.getJSONObject(index)
                    if (item.optString("id").isBlank() || item.optString("listingStatus") != "published") {
                        null
                    } else {
                        // Fields the cache never stores (userId, description, sellerPhone) come
                        // back empty. currency defaults to IRR, and the single stored imagePath
                        // becomes a one-item imagePaths list, or an empty list when blank.
                        Car(
                            id = item.getString("id"),
                            userId = "",
                            title = item.optString("title"),
                            make = item.optString("make"),
                            model = item.optString("model"),
                            trim = item.optString("trim"),
                            year = item.optInt("year"),
                            mileageKm = if (item.isNull("mileageKm")) null else item.optInt("mileageKm"),
                            price = if (item.isNull("price")) null else item.optString("price"),
                            priceNegotiable = item.optBoolean("priceNegotiable"),
                            currency = item.optString("currency", "IRR"),
                            country = item.optString("country"),
                            city = item.optString("city"),
                            description = "",
                            vehicleStatus = item.optString("vehicleStatus"),
                            listingStatus = "published",
                            imagePaths = listOfNotNull(item.optString("imagePath").takeIf(String::isNotBlank)),
                            sellerPhone = "",
                            publishedAt = item.optString("publishedAt").takeIf(String::isNotBlank),
                        )
                    }
                }
                // Keeps the first card for each repeated id.
                cards.distinctBy(Car::id)
            }.getOrNull()
        }
    }

    suspend fun write(cars: List<Car>): Unit = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val items = JSONArray()
            // Deduplicating before take means repeated ids use none of the 100 slots. Text fields
            // are cut to fixed lengths to bound the file size.
            cars.asSequence()
                .filter { it.listingStatus == "published" && it.id.isNotBlank() }
                .distinctBy(Car::id)
                .take(HOME_CACHE_LIMIT)
                .forEach { car ->
                    items.put(
                        JSONObject()
                            .put("id", car.id)
                            .put("title", car.title.take(240))
                            .put("make", car.make.take(100))
                            .put("model", car.model.take(100))
                            .put("trim", car.trim.take(100))
                            .put("year", car.year)
                            .put("mileageKm", car.mileageKm ?: JSONObject.NULL)
                            .put("price", car.price ?: JSONObject.NULL)
                            .put("priceNegotiable", car.priceNegotiable)
                            .put("currency", car.currency)
                            .put("country", car.country.take(100))
                            .put("city", car.city.take(100))
                            .put("vehicleStatus", car.vehicleStatus)
                            .put("listingStatus", "published")
                            .put("imagePath", car.imagePath.orEmpty().take(500))
                            .put("publishedAt", car.publishedAt.orEmpty()),
                    )
                }
            // Null mileage and price are written as JSON null so that read's isNull checks restore
            // them. A null publishedAt is stored as an empty string, which read turns back into
            // null.
            val bytes = JSONObject()
                .put("savedAt", System.currentTimeMillis())
                .put("cards", items)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // An oversized payload is dropped without touching the file, so the old snapshot
            // stays. This matches the 1 MiB limit that read enforces.
            if (bytes.size > 1024 * 1024) return@withContext
            // Any write error is swallowed here, so callers never see I/O failures from write.
            runCatching {
                val stream = file.startWrite()
                try {
                    stream.write(bytes)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    // failWrite discards the partial output so the previous file stays intact. The
                    // error is rethrown only to end the runCatching block.
                    file.failWrite(stream)
                    throw error
                }
            }
        }
    }

    private companion object {
        /**
         * Because it lives in the companion, every PelakHomeCache instance shares it, even
         * instances built from different Contexts.
         */
        val lock = Any()
    }
}

/**
 * With the 1,800,000 ms TTL, savedAt 5,000 and now 1,805,000 is fresh, but now 1,805,001 is stale.
 * A savedAt of 0 (missing) or a now earlier than savedAt (clock moved back) is also stale.
 */
internal fun homeCacheFresh(savedAt: Long, now: Long): Boolean =
    savedAt > 0 && now >= savedAt && now - savedAt <= HOME_CACHE_TTL_MS
