package com.taptap.sdk.compilance.internal

/**
 * Attach lifecycle states. Detached is -1, kept apart from the two non-negative states.
 */
private const val ATTACH_STATE_ATTACHING = 0
private const val ATTACH_STATE_ATTACHED = 1
private const val ATTACH_STATE_DETACHED = -1
internal const val UNLIMITED_AGE_VALUE = -1 // 特殊值 -1，表示没有年龄限制
