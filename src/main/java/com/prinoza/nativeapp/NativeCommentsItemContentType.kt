package com.prinoza.nativeapp

// Maps a lazy list index to the content type of the item at that index
class NativeCommentsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException past the end of items, so items must be the list the lazy
     * list counts.
     */
    override fun invoke(index: Int): Any? { return contentType.invoke(items[index]) }
}
