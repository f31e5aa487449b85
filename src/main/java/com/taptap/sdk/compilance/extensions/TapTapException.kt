/*
 * An open, message-carrying error type that extends Throwable rather than Exception.
 */
package com.taptap.sdk.compilance.extensions

open class TapTapException(message: String) : Throwable(message)
