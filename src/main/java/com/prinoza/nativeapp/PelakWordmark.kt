/*
 * Builds a wordmark from a band of the launcher icon and shows it with Fit scaling. The bitmap
 * work is remembered per Resources.
 */
package com.prinoza.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

@Composable
fun PelakWordmark(modifier: Modifier = Modifier) {
    val resources = LocalContext.current.resources
    val image = remember(resources) {
        // inScaled = false decodes at the resource's own pixel size, so the 512 check below sees
        // the real dimensions.
        val source = BitmapFactory.Options()
            .apply { inScaled = false }
            .let { BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher, it) }
        val scaled = if (source.width == 512 && source.height == 512) {
            source
        } else {
            Bitmap.createScaledBitmap(source, 512, 512, true)
        }
        // Copies the 400x72 band whose top-left is at x 56, y 256 of the 512x512 image, using a
        // row stride of 400.
        val pixels = IntArray(400 * 72)
        scaled.getPixels(
            pixels,
            0,
            400,
            56,
            256,
            400,
            72
        )
        // Turn the red channel into alpha, keeping the colour of each pixel.
        val top = 48
        val span = 132
        for (index in pixels.indices) {
            val pixel = pixels[index]
            // Red 48 or less gives 0 after clamping, and red 180 or more gives 255. Red 114 gives
            // 66*255/132 = 127.
            val alpha = (((pixel ushr 16) and 0xff) - top) * 0xff / span
            pixels[index] = (pixel and 0x00ffffff) or (alpha.coerceIn(0, 0xff) shl 24)
        }
        val crop = Bitmap.createBitmap(
            pixels,
            400,
            72,
            Bitmap.Config.ARGB_8888
        )
        // The crop owns a copy of its pixels, so both source bitmaps can be freed. scaled is
        // recycled only when it is a separate bitmap.
        if (scaled !== source) scaled.recycle()
        source.recycle()
        crop.asImageBitmap()
    }
    Image(
        bitmap = image,
        contentDescription = "PELAK",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}
