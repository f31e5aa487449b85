/*
 * Keeps at most one loading dialog and posts toasts to the main looper, so showToast may be called
 * from any thread.
 */
package com.taptap.sdk.compilance.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * The loading view shown while startup fetches its config, and toasts from any thread.
 */
internal object ComplianceUIHelper {

    /**
     * Held weakly so a forgotten loading dialog does not keep its activity reachable.
     */
    private var loading: WeakReference<Dialog>? = null

    fun showLoading(activity: Activity) {
        // Any previous loading dialog is dismissed first, so only one is ever tracked.
        dismissLoading()
        loading = WeakReference(Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            // It cannot be cancelled by the player, so it stays until dismissLoading is called.
            setCancelable(false)
            show()
        })
    }

    fun dismissLoading() {
        loading?.get()?.takeIf { it.isShowing }?.dismiss()
        loading = null
    }

    fun showToast(context: Context, resId: Int) {
        // A new main-looper handler is made on each call; the toast shows once the main thread
        // runs the post.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
        }
    }
}
