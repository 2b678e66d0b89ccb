/*
 * Brand, model and trim autocomplete fields, backed by a bundled JSON vehicle catalog.
 * parseBrandCatalog turns the catalog into VehicleBrand entries holding normalized brand and
 * vehicle terms. matchingBrands scores each entry against the typed text through rankBrand.
 * VehicleBrandField loads the catalog once per asset manager and offers up to six brand names
 * while it has focus. VehicleDetailField reads the raw JSON again whenever make or model changes,
 * and lists either that make's model names or the chosen model's trims. All matching compares
 * vehicleSearchKey forms, so case, spacing, punctuation and kaf/yeh variants never block a match.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Lowercases, unifies Arabic/Persian kaf and yeh, maps any digit to its ASCII form
// and drops everything that is not a letter or digit.
internal fun vehicleSearchKey(value: String): String = buildString {
    for (character in value.lowercase()) {
        val normalized = when (character) {
            'ك' -> 'ک'
            'ي', 'ى' -> 'ی'
            else -> character.digitToIntOrNull()?.digitToChar() ?: character
        }
        // Spaces are dropped too, so "Peugeot 206" becomes "peugeot206" and the query "206" can
        // still find it by substring.
        if (normalized.isLetterOrDigit()) append(normalized)
    }
}

internal fun matchingBrands(input: String, catalog: List<VehicleBrand>): List<String> {
    val query = vehicleSearchKey(input)
    // A query made only of spaces or punctuation normalizes to empty and yields nothing; otherwise
    // every term would contain it and every brand would match.
    if (query.isEmpty()) return emptyList()
    // Each brand keeps the best tier it reaches. sortedBy is stable, so brands of equal rank stay
    // in catalog order before take(6) cuts the list. For example, "پژ" against the brand term
    // "پژو" gets rank 1 via startsWith.
    return catalog
        .map { brand -> brand.name to rankBrand(query, brand) }
        .filter { (_, rank) -> rank < 5 }
        .sortedBy { (_, rank) -> rank }
        .map { (name, _) -> name }
        .take(6)
}

// Lower rank means a better match; 5 means no match.
private fun rankBrand(query: String, brand: VehicleBrand): Int = when {
    brand.brandTerms.any { it == query } -> 0
    brand.brandTerms.any { it.startsWith(query) } -> 1
    brand.brandTerms.any { it.contains(query) } -> 2
    brand.vehicleTerms.any { it == query } -> 3
    // The two-character minimum stops a single letter from matching inside nearly every model or
    // trim name.
    query.length >= 2 && brand.vehicleTerms.any { it.contains(query) } -> 4
    else -> 5
}

/**
 * Any missing key or wrong JSON type makes getString or getJSONArray throw, so one malformed entry
 * fails the whole parse.
 */
internal fun parseBrandCatalog(body: String): List<VehicleBrand> {
    val brandsArray = JSONArray(body)
    return List(brandsArray.length()) { index ->
        val brandObject = brandsArray.getJSONObject(index)
        val brandName = brandObject.getString("name")
        val brandAlias = brandObject.getString("aliases")
        val modelsArray = brandObject.getJSONArray("models")
        val vehicleNames = buildList {
            for (modelIndex in 0 until modelsArray.length()) {
                val modelObject = modelsArray.getJSONObject(modelIndex)
                val modelName = modelObject.getString("name")
                val modelAlias = modelObject.getString("aliases")
                add(modelName)
                add(modelAlias)
                add("$brandName $modelName")
                // The aliases field is one space-separated string, so each alias is also paired
                // with the model name; "KIA Rio" can then be found under an alias as well.
                brandAlias.split(" ").filter(String::isNotBlank).forEach { alias ->
                    add("$alias $modelName")
                }
                val trimsArray = modelObject.getJSONArray("trims")
                for (trimIndex in 0 until trimsArray.length()) {
                    add(trimsArray.getString(trimIndex))
                }
            }
        }
        // brandTerms holds the name, the whole alias string and each alias separately. Pieces that
        // normalize to empty are removed, and repeats are kept since rankBrand only asks whether
        // any term matches.
        VehicleBrand(
            name = brandName,
            brandTerms = (listOf(brandName, brandAlias) + brandAlias.split(" "))
                .map(::vehicleSearchKey)
                .filter { it.isNotEmpty() },
            vehicleTerms = vehicleNames
                .map(::vehicleSearchKey)
                .filter { it.isNotEmpty() }
                .distinct(),
        )
    }
}

@Composable
fun VehicleBrandField(value: String, label: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    val assets = context.assets
    val focusManager = LocalFocusManager.current
    val focused = remember { mutableStateOf(false) }
    // The catalog starts empty, so no suggestions appear until the asset has been read and parsed
    // off the main thread.
    val catalog by produceState(initialValue = emptyList<VehicleBrand>(), key1 = assets) {
        this.value = withContext(Dispatchers.IO) {
            assets.open("pelak-vehicle-catalog.json").bufferedReader().use { reader ->
                parseBrandCatalog(reader.readText())
            }
        }
    }
    // Recomputed only when text, catalog or focus changes. The current text is removed from the
    // list, so once a suggestion is chosen it no longer lists itself.
    val suggestions = remember(value, catalog, focused.value) {
        if (focused.value) matchingBrands(value, catalog).filterNot { it == value } else emptyList()
    }

    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused.value = it.isFocused },
        )
        if (suggestions.isNotEmpty()) {
            Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
                Column {
                    suggestions.forEach { suggestion ->
                        Text(
                            suggestion,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onChange(suggestion)
                                    // Clearing focus sets focused to false through onFocusChanged,
                                    // which empties suggestions and closes the list.
                                    focusManager.clearFocus()
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun VehicleDetailField(
    value: String,
    make: String,
    model: String?,
    label: String,
    onChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val assets = context.assets
    // With model null it yields the make's model names; otherwise it yields the trims of the model
    // whose normalized name matches. An unknown make or model gives an empty list, which hides the
    // toggle button.
    val options by produceState(emptyList<String>(), make, model) {
        this.value = withContext(Dispatchers.IO) {
            val brands = assets.open("pelak-vehicle-catalog.json").bufferedReader()
                .use { JSONArray(it.readText()) }
            val brand = (0 until brands.length())
                .map(brands::getJSONObject)
                .firstOrNull { vehicleSearchKey(it.getString("name")) == vehicleSearchKey(make) }
                ?: return@withContext emptyList()
            val models = brand.getJSONArray("models")
            if (model == null) {
                List(models.length()) { models.getJSONObject(it).getString("name") }
            } else {
                (0 until models.length())
                    .map(models::getJSONObject)
                    .firstOrNull { vehicleSearchKey(it.getString("name")) == vehicleSearchKey(model) }
                    ?.getJSONArray("trims")
                    ?.let { trims -> List(trims.length()) { index -> trims.getString(index) } }
                    ?: emptyList()
            }
        }
    }
    // Keyed on make and model, so a changed parent selection starts collapsed; typing in the field
    // reopens it.
    val expanded = remember(make, model) { mutableStateOf(false) }
    Column {
        OutlinedTextField(
            value = value,
            onValueChange = {
                expanded.value = true
                onChange(it)
            },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (options.isNotEmpty()) {
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(if (expanded.value) "بستن فهرست" else "انتخاب از فهرست")
            }
        }
        if (expanded.value) {
            // A blank value shows every option, and so does text that normalizes to empty, because
            // every key contains the empty string.
            val shown = options.filter { value.isBlank() || vehicleSearchKey(it).contains(vehicleSearchKey(value)) }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                items(shown.size) { index ->
                    val option = shown[index]
                    Text(
                        option,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Picking an option writes it through onChange and collapses the
                                // list; it reopens on the next edit or toggle.
                                onChange(option)
                                expanded.value = false
                            }
                            .padding(12.dp),
                    )
                }
            }
        }
    }
}
