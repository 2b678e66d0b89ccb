package com.prinoza.nativeapp

// Default lazy list item content type: none.
object DefaultContentType : Function1<Any?, Nothing?> {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
