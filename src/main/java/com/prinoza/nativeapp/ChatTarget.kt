/*
 * Bundles a listing id, peer id and title into one immutable value.
 */
package com.prinoza.nativeapp

internal data class ChatTarget(
    val listingId: String,
    val peerId: String,
    val title: String,
)
