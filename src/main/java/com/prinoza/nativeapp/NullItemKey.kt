package com.prinoza.nativeapp

/**
 * Key function that ignores its argument and always returns null.
 */
internal object NullItemKey : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
