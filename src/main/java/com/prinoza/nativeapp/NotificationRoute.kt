/*
 * Bundles a notification's kind, source identifier and event value.
 */
package com.prinoza.nativeapp

data class NotificationRoute(val kind: String, val sourceId: String, val event: Long)
