/*
 * Maps a list index to the content type computed for that item.
 */
package com.prinoza.nativeapp

class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
