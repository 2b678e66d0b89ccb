/*
 * Maps a list index to its car's key; out-of-range indexes throw.
 */
package com.prinoza.nativeapp

internal class ItemKeyLookup(
    private val key: (Car) -> Any,
    private val items: List<Car>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
