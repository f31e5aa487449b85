package com.taptap.sdk.compilance

/**
 * Called when the reminder dialog's button is pressed.
 */
interface HealthReminderCallback {
    fun onConfirm()
}
