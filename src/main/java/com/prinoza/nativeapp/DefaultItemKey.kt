package com.prinoza.nativeapp

// Default lazy list item key: none.
object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Always returns null, so the lazy list keys items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
