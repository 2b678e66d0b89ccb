/*
 * Maps a list index to that item's content type through the supplied function.
 */
package com.prinoza.nativeapp

class RadarAlertContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
