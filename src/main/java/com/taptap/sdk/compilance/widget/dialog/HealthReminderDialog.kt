/*
 * Builds a non-cancelable alert dialog from the arguments that newInstance writes. An empty title
 * or message falls back to the texts of its type, which exist only for the under-review and
 * pay-limit types. The positive button calls the callback given to newInstance. The negative
 * button appears only when switch account was enabled at creation time, and it calls
 * switchAccount.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.constants.HealthReminderConstants
import com.taptap.sdk.compilance.extensions.fixHoloThemeIssue
import com.taptap.sdk.compilance.extensions.hideNavBar
import com.taptap.sdk.compilance.internal.TapComplianceInternal

/**
 * A health reminder of one of the HealthReminderConstants types: title, message and one button,
 * with a switch-account button while that entry is enabled.
 */
@Suppress("DEPRECATION")
internal class HealthReminderDialog : DialogFragment() {

    private var callback: HealthReminderCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        // A missing type reads as 0, which matches neither special type, so the dialog then has no
        // default texts.
        val type = args.getInt(BundleKey.KEY_LIMIT_TYPE)
        // Under review and payment limit have texts of their own when the caller gives none.
        val (defaultTitle, defaultMessage) = when (type) {
            HealthReminderConstants.TYPE_DURING_CERTIFICATION ->
                R.string.compliance_under_review_title to R.string.compliance_under_review_message
            HealthReminderConstants.TYPE_PAY_LIMIT ->
                R.string.compliance_pay_limit_title to R.string.compliance_pay_limit_message
            else -> null to null
        }
        // Order of choice: the caller's title, then the type's default, then an empty string.
        val title = args.getString(BundleKey.KEY_TITLE).orEmpty()
            .ifEmpty { defaultTitle?.let { getString(it) }.orEmpty() }
        val message = args.getString(BundleKey.KEY_DESCRIPTION).orEmpty()
            .ifEmpty { defaultMessage?.let { getString(it) }.orEmpty() }
        // The button label falls back to the compliance_know string when none is given.
        val button = args.getString(BundleKey.KEY_POSITIVE_BUTTON).orEmpty()
            .ifEmpty { getString(R.string.compliance_know) }
        // With this set, back presses and outside touches cannot close it; only a button does.
        isCancelable = false
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button) { _, _ -> callback?.onConfirm() }
        // The flag was read when the instance was created, so a later change to showSwitchAccount
        // does not affect this dialog.
        if (args.getBoolean(BundleKey.KEY_NEGATIVE_BUTTON)) {
            builder.setNegativeButton(R.string.compliance_switch_account) { _, _ ->
                TapComplianceInternal.switchAccount()
            }
        }
        return builder.create().apply {
            fixHoloThemeIssue()
            window?.hideNavBar()
        }
    }

    companion object {
        fun newInstance(
            type: Int,
            title: String = "",
            message: String = "",
            buttonText: String = "",
            extra: String = "",
            callback: HealthReminderCallback? = null,
        ) = HealthReminderDialog().apply {
            arguments = Bundle().apply {
                putInt(BundleKey.KEY_LIMIT_TYPE, type)
                putString(BundleKey.KEY_TITLE, title)
                // The extra text goes on a new line, for example "A" and "B" become "A\nB". With
                // an empty message and extra "B" the description is "\nB", which is not empty, so
                // the type's default message is not used.
                putString(BundleKey.KEY_DESCRIPTION, if (extra.isEmpty()) message else "$message\n$extra")
                putString(BundleKey.KEY_POSITIVE_BUTTON, buttonText)
                putBoolean(BundleKey.KEY_NEGATIVE_BUTTON, TapComplianceInternal.showSwitchAccount)
            }
            // The callback is kept in a field, not in the arguments.
            this.callback = callback
        }
    }
}
