@file:JvmName("TimingModelKt")

package com.taptap.sdk.compilance.model

internal const val MESSAGE_COUNT_TIME = 0
internal const val MESSAGE_COUNT_DOWN = 1
internal const val MESSAGE_CHILD_TIME_RUN_OUT = 3
internal const val MESSAGE_EXIT = 5
internal const val MESSAGE_UPLOAD_FAILED = 6
/**
 * One countdown tick, matching the single unit countDown subtracts.
 */
internal const val COUNT_DOWN_PERIOD = 1000L

const val HEARTBEAT_INTERVAL = 120
