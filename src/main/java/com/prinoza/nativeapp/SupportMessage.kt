package com.prinoza.nativeapp

/**
 * Attachments default to empty, so text-only messages can omit them.
 */
data class SupportMessage(val mine: Boolean, val body: String, val attachments: List<String> = emptyList())
