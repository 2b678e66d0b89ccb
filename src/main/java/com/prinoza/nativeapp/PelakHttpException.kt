/*
 * Exception that carries an HTTP status code and includes it in its message.
 */
package com.prinoza.nativeapp

class PelakHttpException(
    val status: Int,
) : IllegalStateException("خطای سرور ($status)")
