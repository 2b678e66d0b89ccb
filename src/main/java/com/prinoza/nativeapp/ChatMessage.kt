/*
 * Carries one message sent between two users about a listing.
 */
package com.prinoza.nativeapp

data class ChatMessage(
    val id: String,
    val listingId: String,
    val senderId: String,
    val recipientId: String,
    val body: String,
    val createdAt: String,
)
