// Stand-in for the SDK kit's extensions (outside code that can't be had here).
package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttpException
import java.util.UUID

// 401: the anti-addiction token is unknown or expired.
fun Throwable.isTokenExpired(): Boolean = this is TapHttpException.ServerError && statusCode == 401

fun Throwable.isServerError(): Boolean = this is TapHttpException.ServerError && statusCode in 500..599

fun generateSessionId(): String = UUID.randomUUID().toString()

fun Float.toPx(): Int = (this * TapTapKit.context.resources.displayMetrics.density + 0.5f).toInt()
