/*
 * Puts a comma every three digits in the integer part of the field text and leaves the fraction
 * alone. The offset mapping converts the cursor between the raw and the shown text.
 */
package com.prinoza.nativeapp

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders the price separators while preserving cursor positions. The transformation is
 * display-only.
 */
object ListingPriceGrouping : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val decimal = text.text.indexOf('.')
        val integerLength = if (decimal >= 0) decimal else text.length
        // Raw indices that get a comma before them; for "1234567" they are 1 and 4, giving
        // "1,234,567".
        val separators = (1 until integerLength).filter { (integerLength - it) % 3 == 0 }

        val formatted = buildString {
            text.forEachIndexed { index, value ->
                if (index in separators) append(',')
                append(value)
            }
        }
        // Shown position of each comma: its raw index plus the commas before it, so 1 and 5 in
        // that example.
        val transformed = separators.mapIndexed { visibleBefore, original -> original + visibleBefore }

        return TransformedText(
            text = AnnotatedString(formatted),
            offsetMapping = object : OffsetMapping {
                override fun originalToTransformed(offset: Int) =
                    offset + separators.count { it < offset }

                // Shown offset 6 in "1,234,567" has both commas before it, so it maps to raw
                // offset 4.
                override fun transformedToOriginal(offset: Int) =
                    offset - transformed.count { it < offset }
            },
        )
    }
}
