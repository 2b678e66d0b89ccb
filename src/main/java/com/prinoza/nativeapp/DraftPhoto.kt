/*
 * One draft photo; its id defaults to a new random UUID and its rotation to zero.
 */
package com.prinoza.nativeapp

import android.net.Uri
import java.util.UUID

data class DraftPhoto(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri? = null,
    val path: String? = null,
    val rotation: Int = 0,
)
