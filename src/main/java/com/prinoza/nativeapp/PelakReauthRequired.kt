/*
 * An IllegalStateException subtype with a fixed message, so callers can catch this case by its
 * type.
 */
package com.prinoza.nativeapp

class PelakReauthRequired : IllegalStateException("اعتبار ورود پایان یافته؛ ورود دوباره لازم است.")
