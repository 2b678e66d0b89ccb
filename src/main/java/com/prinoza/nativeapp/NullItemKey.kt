/*
 * Key function that ignores its item and always returns null.
 */
package com.prinoza.nativeapp

internal object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
