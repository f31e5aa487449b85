/*
 * Shows a non-cancelable form for a name and an id-card number, sends the trimmed pair to
 * IdentityVerifyApi.requestIdentityVerifyInfoManually and routes the verify state that comes back.
 * A success dismisses the dialog and hands the state to the RealNameVerifyCallback. A waiting
 * state dismisses it and asks TapComplianceInternal for the under-review dialog. Any other state,
 * or a failed request, shows a toast and leaves the form open for another try. The callback lives
 * only in a field that newInstance sets, so the dialog has to be built through that factory for
 * close and result to reach anyone.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.RealNameVerifyCallback
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.VERIFY_STATE_SUCCESS
import com.taptap.sdk.compilance.bean.VERIFY_STATE_WAITING
import com.taptap.sdk.compilance.callback.TapTapCallback
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.extensions.TapTapException
import com.taptap.sdk.compilance.extensions.fixHoloThemeIssue
import com.taptap.sdk.compilance.extensions.hideNavBar
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.widget.ComplianceUIHelper

/**
 * Manual real-name entry: name and id card, submit and close.
 */
@Suppress("DEPRECATION")
internal class RealNameVerifyDialog : DialogFragment() {

    private var callback: RealNameVerifyCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity.layoutInflater.inflate(R.layout.compliance_dialog_real_name, null)
        // Back presses and outside touches do nothing, so the only ways out are the close button
        // and a verify result.
        isCancelable = false
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.compliance_auth_title)
            .setView(view)
            .setPositiveButton(R.string.compliance_submit, null)
            .setNegativeButton(R.string.compliance_close, null)
            .create()
        // Listeners are set on show, so a refused entry keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Both fields are read and trimmed at click time, so surrounding spaces never
                // reach the request. An empty field is still sent, and the answer decides whether
                // the form stays open.
                submit(
                    view.requireViewById<EditText>(R.id.compliance_name).text.toString().trim(),
                    view.requireViewById<EditText>(R.id.compliance_id_card).text.toString().trim()
                )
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

    private fun submit(name: String, idCard: String) {
        IdentityVerifyApi.requestIdentityVerifyInfoManually(name, idCard, object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                // Of the verify states, only success and waiting close the form; every other value
                // falls to showFailure and keeps the entered text for editing.
                when (result.verifyState) {
                    VERIFY_STATE_SUCCESS -> {
                        dismiss()
                        callback?.onRealNameResult(result)
                    }
                    VERIFY_STATE_WAITING -> {
                        dismiss()
                        TapComplianceInternal.showUnderReviewDialog(activity)
                    }
                    else -> showFailure()
                }
            }

            override fun onFail(exception: TapTapException) = showFailure()
        })
    }

    private fun showFailure() {
        // activity is null once the fragment is detached, so an answer that arrives after that
        // shows no toast.
        activity?.let { ComplianceUIHelper.showToast(it, R.string.compliance_verify_failed) }
    }

    companion object {
        /**
         * The user id goes into the arguments Bundle under KEY_USER_IDENTIFIER, while the callback
         * is kept only on this instance and not in the Bundle.
         */
        fun newInstance(userId: String, callback: RealNameVerifyCallback) = RealNameVerifyDialog().apply {
            arguments = Bundle().apply { putString(BundleKey.KEY_USER_IDENTIFIER, userId) }
            this.callback = callback
        }
    }
}
