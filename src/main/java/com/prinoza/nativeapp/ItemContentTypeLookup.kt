/*
 * Maps a list index to its car's content type via the supplied function.
 */
package com.prinoza.nativeapp

private class ItemContentTypeLookup(
    private val contentType: (Car) -> Any?,
    private val items: List<Car>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
