package com.prinoza.nativeapp

/**
 * Attachments default to empty, so text-only messages can omit them. id and isUnread are what the
 * read / archive buttons need.
 */
data class SupportMessage(val mine: Boolean, val body: String, val attachments: List<String> = emptyList(), val id: String = "", val isUnread: Boolean = false)
