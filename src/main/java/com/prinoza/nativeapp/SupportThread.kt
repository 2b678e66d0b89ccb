/*
 * Identifies one support conversation with its subject line and status text.
 */
package com.prinoza.nativeapp

data class SupportThread(val id: String, val subject: String, val status: String)
