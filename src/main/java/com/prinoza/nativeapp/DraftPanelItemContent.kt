/*
 * Draws the back and next buttons of a three-step listing draft form, where step 0 covers vehicle
 * details, step 1 covers price, location and contact, and step 2 is the last. The shared state
 * objects come from the caller, so writes to `step` and `info` here drive whatever else reads
 * them. Moving forward validates the current step first, writes a message into `info` and advances
 * only when that message is blank. Both buttons are disabled while `working` is true.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * Holds references to the form's shared state instead of copies, so every click reads the latest
 * values.
 */
internal class DraftPanelItemContent(
    private val step: MutableIntState,
    private val year: MutableState<String>,
    private val price: MutableState<String>,
    private val title: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val mileage: MutableState<String>,
    private val engineCc: MutableState<String>,
    private val powerHp: MutableState<String>,
    private val negotiable: MutableState<Boolean>,
    private val country: MutableState<String>,
    private val city: MutableState<String>,
    private val normalizedPhone: String?,
    private val focusManager: FocusManager,
    private val working: MutableState<Boolean>,
    private val info: MutableState<String>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Back is drawn only above step 0 and next only below step
                                        // 2, so clicks alone keep `step` within 0..2.
                                        if (step.intValue > 0) OutlinedButton(
                                            onClick = {
                                                step.intValue = step.intValue - 1
                                            },
                                            enabled = !working.value,
                                            content = { Text("مرحله قبل") }
                                        )
                                        // The message is rebuilt on every click, so a passing step
                                        // replaces an earlier error with "".
                                        if (step.intValue < 2) Button(
                                            onClick = {
                                                // Validate the current step; advance only when no message is set
                                                val parsedYear = year.value.toIntOrNull()
                                                val parsedPrice = price.value.toBigDecimalOrNull()
                                                info.value = when {
                                                    // Year must parse and fall in 1950..2100 inclusive,
                                                    // so "1949" or "20x0" fails. Mileage is optional:
                                                    // blank passes, but "12a" fails because it is
                                                    // non-blank yet not an Int.
                                                    step.intValue == 0 && (
                                                        title.value.isBlank() ||
                                                            make.value.isBlank() ||
                                                            model.value.isBlank() ||
                                                            parsedYear == null ||
                                                            parsedYear !in 1950..2100 ||
                                                            mileage.value.isNotBlank() && mileage.value.toIntOrNull() == null
                                                        ) -> "عنوان، برند، مدل و سال ساخت معتبر را وارد کن."
                                                    // This runs only when the required-fields check
                                                    // above passed, since `when` stops at the first true
                                                    // branch.
                                                    step.intValue == 0 && !validVehicleNumbers(
                                                        engineCc.value,
                                                        powerHp.value
                                                    ) -> "حجم و قدرت موتور را به صورت عدد معتبر وارد کن."
                                                    // For a fixed price the limit check comes before the
                                                    // missing-fields check, so an over-limit price shows
                                                    // the limit message even when country or city is
                                                    // also blank. A negotiable listing skips both price
                                                    // checks.
                                                    step.intValue == 1 && !negotiable.value &&
                                                        listingPriceExceedsStorage(parsedPrice) ->
                                                        ListingPriceLimitMessage
                                                    // A fixed price must parse and be above zero, so "0"
                                                    // or "abc" is rejected. Checking `normalizedPhone`
                                                    // for null means any phone text that did not
                                                    // normalize blocks this step.
                                                    step.intValue == 1 && (
                                                        country.value.isBlank() ||
                                                            city.value.isBlank() ||
                                                            normalizedPhone == null ||
                                                            (!negotiable.value &&
                                                                (parsedPrice == null || parsedPrice <= BigDecimal.ZERO))
                                                        ) -> "کشور، شهر، شماره تماس معتبر و قیمت را وارد کن."
                                                    else -> ""
                                                }
                                                if (info.value.isBlank()) {
                                                    // Focus is cleared before the step changes, so no
                                                    // field on the old step keeps the keyboard focus.
                                                    focusManager.clearFocus()
                                                    step.intValue = step.intValue + 1
                                                }
                                            },
                                            enabled = !working.value,
                                            content = { Text("مرحله بعد") }
                                        )
                                    }
                                }
}
