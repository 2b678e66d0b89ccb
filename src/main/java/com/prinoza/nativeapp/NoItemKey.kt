/*
 * Content-type function that gives every car a null content type.
 */
package com.prinoza.nativeapp

private object NoItemKey : (Car) -> Any? {
    override fun invoke(item: Car): Any? = null
}
