/*
 * Gives null as the content type for any value it receives.
 */
package com.prinoza.nativeapp

object RadarPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
