package com.prinoza.nativeapp

// Default content type for lazy list items: every item gets null
object NativeCommentsNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? { return null } }
