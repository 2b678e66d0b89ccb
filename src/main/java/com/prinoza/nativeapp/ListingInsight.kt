/*
 * Holds one listing's view, favorite, buyer and message counts, plus per-channel counters that
 * default to zero.
 */
package com.prinoza.nativeapp

data class ListingInsight(val id: String, val title: String, val status: String, val total: Long, val today: Long, val week: Long, val favorites: Long, val buyers: Long, val messages: Long, val webIr: Long = 0, val webCom: Long = 0, val iosPwa: Long = 0, val android: Long = 0, val otherPwa: Long = 0, val legacy: Long = 0, val guest: Long = 0)
