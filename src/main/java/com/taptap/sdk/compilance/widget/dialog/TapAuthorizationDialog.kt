/*
 * Offers quick authorization with the current login, an optional manual-entry button and a close
 * button, and reports each outcome through a ComplianceAuthorizationCallback set by newInstance.
 * Quick authorization takes TapTapLogin's current AccessToken, or first runs TapTapLogin.authorize
 * when there is none or the stored flag is set, then passes the token to
 * IdentityVerifyApi.getTokenWithTapToken. A success or waiting state dismisses the dialog and
 * calls onRealNameSuccess or goToUnderReview. Any other state, a failed login or a failed request
 * shows a toast and keeps the dialog open. Both flags reach onCreateDialog through the arguments
 * Bundle that newInstance writes.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.VERIFY_STATE_SUCCESS
import com.taptap.sdk.compilance.bean.VERIFY_STATE_WAITING
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.extensions.fixHoloThemeIssue
import com.taptap.sdk.compilance.extensions.hideNavBar
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapLogin

/**
 * Quick authorization with the current login, manual entry when the config enables it, and close.
 */
@Suppress("DEPRECATION")
internal class TapAuthorizationDialog : DialogFragment() {

    private var callback: ComplianceAuthorizationCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments read as an empty Bundle, so both flags default to false: there is no
        // manual button, and an existing token is used as it is.
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.compliance_auth_title)
            .setMessage(R.string.compliance_auth_message)
            .setPositiveButton(R.string.compliance_auth_quick, null)
            .setNegativeButton(R.string.compliance_close, null)
        // Without this flag no neutral button is configured, so the manual route cannot be reached
        // from this dialog.
        if (args.getBoolean(BundleKey.KEY_USE_MANUAL)) {
            builder.setNeutralButton(R.string.compliance_auth_manual, null)
        }
        val dialog = builder.create()
        // Listeners are set on show, so a failed authorization keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // The value stored under KEY_IS_TAP_USER is the isTapTokenInvalid flag that
                // newInstance writes there, read fresh on each click.
                quickAuthorize(args.getBoolean(BundleKey.KEY_IS_TAP_USER))
            }
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
                // Manual entry is handed to the callback after dismissing, and this dialog never
                // opens the manual form itself.
                dismiss()
                callback?.goToRealNameManual(true)
            }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                dismiss()
                callback?.onCloseRealName()
            }
        }
        dialog.fixHoloThemeIssue()
        dialog.window?.hideNavBar()
        return dialog
    }

    /**
     * isCancelable keeps its default here, so a back press or an outside touch cancels the dialog
     * and reports onCancel, which is distinct from the close button's onCloseRealName.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel()
    }

    private fun quickAuthorize(isTapTokenInvalid: Boolean) {
        val current = TapTapLogin.currentAccessToken
        // An invalid login token is authorized again first.
        if (current != null && !isTapTokenInvalid) {
            verify(current)
        } else {
            TapTapLogin.authorize(object : TapTapCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) = verify(result)

                // A failed login shows the same toast as a failed verification, and the dialog
                // stays open for another quick attempt.
                override fun onFail(exception: TapTapException) = showFailure()
            })
        }
    }

    private fun verify(token: AccessToken) {
        IdentityVerifyApi.getTokenWithTapToken(token, object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                // Unlike RealNameVerifyDialog, a waiting state goes to the callback's
                // goToUnderReview rather than straight to TapComplianceInternal.
                when (result.verifyState) {
                    VERIFY_STATE_SUCCESS -> {
                        dismiss()
                        callback?.onRealNameSuccess(result)
                    }
                    VERIFY_STATE_WAITING -> {
                        dismiss()
                        callback?.goToUnderReview()
                    }
                    else -> showFailure()
                }
            }

            override fun onFail(exception: TapTapException) = showFailure()
        })
    }

    private fun showFailure() {
        activity?.let { ComplianceUIHelper.showToast(it, R.string.compliance_auth_failed) }
    }

    companion object {
        /**
         * Both booleans are stored in arguments for onCreateDialog to read, while the callback is
         * held only in the field.
         */
        fun newInstance(
            isTapTokenInvalid: Boolean,
            isManuallyEnable: Boolean,
            callback: ComplianceAuthorizationCallback,
        ) = TapAuthorizationDialog().apply {
            arguments = Bundle().apply {
                putBoolean(BundleKey.KEY_IS_TAP_USER, isTapTokenInvalid)
                putBoolean(BundleKey.KEY_USE_MANUAL, isManuallyEnable)
            }
            this.callback = callback
        }
    }
}
